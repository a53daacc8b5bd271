// Stands in for the Honeywell AIDC SDK's ScannerUnavailableException (com.honeywell.aidc).
package com.honeywell.aidc;

public class ScannerUnavailableException extends Exception {
}
