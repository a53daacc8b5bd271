package com.zebra.command;

/**
 * The inventoried flag value that an inventory round selects (Gen2 Query Target).
 */
public enum QueryTarget {
    A("a"),
    B("b");

    private final String value;

    private QueryTarget(String value) {
        this.value = value;
    }

    /**
     * @return the value as written in the command
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value as the reader writes it, in any case
     * @return the constant with that value, or null if none has it
     */
    public static QueryTarget fromString(String value) {
        for (QueryTarget item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

}
