package com.zebra.command;

/**
 * Makes the {@link DataResponse} of a data line and hands it to the callback.
 */
class DataResponseFactory {

    /**
     * @param message data line, for example "E28011606000020D6D36A1BA,-52,1"
     * @param responseCallback receives the response; may be null
     * @return the response
     */
    static Response create(String message, ResponseCallback responseCallback) {
        DataResponse response = new DataResponse(message.split(","));
        if (responseCallback != null) {
            responseCallback.onResponse(response);
        }
        return response;
    }

}
