package com.milerel.kclientlibv40;

/**
 * Binary tree node holding one DataRecord. A null child means none.
 */
public class Node2 {

    DataRecord	item = null;
    Node2		left = null;
    Node2		right = null;

    public Node2() {
    }
    
}
