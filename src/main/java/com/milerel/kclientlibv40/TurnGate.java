package com.milerel.kclientlibv40;

/**
 * Ticket lock: callers pass in the order they called waitForTurn, and each must call advanceTurn
 * when done.
 */
public class TurnGate {
	private int nextTicket;
	private int currentTurn;

	public synchronized void waitForTurn() throws InterruptedException {
		int turn = nextTicket++;

		while (turn != currentTurn) {
			wait();
		}
	}

	public synchronized void advanceTurn() {
		currentTurn++;
		notifyAll();
	}
}
