// Stands in for the Datalogic decode API's read listener (com.datalogic.decode).
package com.datalogic.decode;

public interface ReadListener {
	void onRead(DecodeResult result);
}
