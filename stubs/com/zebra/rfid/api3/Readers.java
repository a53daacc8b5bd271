// Stands in for the Zebra RFID API3 reader list (com.zebra.rfid.api3.Readers, obfuscated names): no reader here, so the list is empty.
package com.zebra.rfid.api3;

import java.util.ArrayList;

public class Readers {

	// The available readers: none.
	public ArrayList<bn> a() {
		return new ArrayList<>();
	}
}
