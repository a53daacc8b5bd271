// Stands in for the Honeywell AIDC SDK's barcode failure event (com.honeywell.aidc); none is ever sent here.
package com.honeywell.aidc;

public abstract class BarcodeFailureEvent {
}
