// Stands in for the Zebra RFID API3 read event (com.zebra.rfid.api3.br, obfuscated); none is ever sent here.
package com.zebra.rfid.api3;

public abstract class br {
}
