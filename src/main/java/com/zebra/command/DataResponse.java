package com.zebra.command;

/**
 * A line of comma-separated values without a header, for example a tag read
 * "E28011606000020D6D36A1BA,-52,1".
 */
public class DataResponse extends Response {

    private String[] values;

    DataResponse(String[] values) {
        this.values = values;
    }

    /**
     * @return the values in the order of the line
     */
    public String[] getValues() {
        return values;
    }

}
