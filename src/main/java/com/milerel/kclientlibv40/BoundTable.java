/*
 * Holds load, dirty and visibility flags, a caption, a CellState and a DbDriver reference, plus
 * plain contact, device, label and print-status fields.
 */
package com.milerel.kclientlibv40;

public class BoundTable {
	boolean isLoaded;
	boolean isDirty;
	String caption;
	String description;
	boolean isVisible;
	CellState cellState;
	CDadosCarregados.DbDriver loadedData;

    String name;
    String address;
    String city;
    String zipCode;
    String phone;
    String email;
    String website;
    boolean isActive;

    String model;
    String serial;
    String firmware;
    String location;
    String owner;
    String notes;
    boolean isLocked;

    String code;
    String label;
    String format;
    String unit;
    int copies;
    String comment;

    int pages;
    String status;
    boolean isOnline;
    boolean isPrinting;
	
}
