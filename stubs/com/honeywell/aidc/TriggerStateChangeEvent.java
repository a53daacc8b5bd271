// Stands in for the Honeywell AIDC SDK's trigger event (com.honeywell.aidc); none is ever sent here.
package com.honeywell.aidc;

public abstract class TriggerStateChangeEvent {

	public abstract boolean getState();
}
