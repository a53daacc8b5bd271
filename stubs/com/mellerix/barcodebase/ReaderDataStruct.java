// Stands in for the device's barcode reader service (com.mellerix.barcodebase): its reader data
// type, which ReaderManagerAPI only names as a field type.
package com.mellerix.barcodebase;

public class ReaderDataStruct {
}
