/*
 * Ticket queue that lets threads proceed in the order they enter waitForTurn; each caller must
 * call advanceTurn when done. An interrupted waiter's ticket is recorded as abandoned, so
 * advanceTurn skips it.
 */
package com.milerel.kclientlibv40;

import java.util.HashSet;
import java.util.Set;

public class TurnGate {
	private int nextTicket;
	private int currentTurn;
	private final Set<Integer> abandonedTurns = new HashSet<>();

	public synchronized void waitForTurn() throws InterruptedException {
		int turn = nextTicket++;

		try {
			while (turn != currentTurn) {
				wait();
			}
		} catch (InterruptedException e) {
			if (turn == currentTurn) {
				advanceTurn();
			} else {
				abandonedTurns.add(turn);
			}
			throw e;
		}
	}

	public synchronized void advanceTurn() {
		currentTurn++;
		while (abandonedTurns.remove(currentTurn)) {
			currentTurn++;
		}
		notifyAll();
	}
}
