package com.zebra.command;

/**
 * Which tags take part in an inventory round, by their SL flag (Gen2 Query Sel).
 */
public enum QuerySelect {
    /** All tags. */
    ALL("all"),
    /** Tags whose SL flag is deasserted. */
    NOT_SL("nsl"),
    /** Tags whose SL flag is asserted. */
    SL("sl");

    private final String value;

    private QuerySelect(String value) {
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
    public static QuerySelect fromString(String value) {
        for (QuerySelect item : values()) {
            if (item.value.equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

}
