// Stands in for the Zebra RFID API3 event listener (com.zebra.rfid.api3.bq, obfuscated).
package com.zebra.rfid.api3;

public interface bq {
	// Tags were read.
	void a(br readEvent);

	// A status event.
	void a(bs statusEvent);
}
