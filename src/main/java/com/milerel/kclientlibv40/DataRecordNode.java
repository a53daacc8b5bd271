/*
 * Node holding one DataRecord and links to a left and a right child node.
 */
package com.milerel.kclientlibv40;

public class DataRecordNode {

    DataRecord	item = null;
    DataRecordNode		left = null;
    DataRecordNode		right = null;

    public DataRecordNode() {
    }
    
}
