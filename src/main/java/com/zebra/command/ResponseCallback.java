package com.zebra.command;

/**
 * Receives the data responses (for example tag reads) that {@link CommandCodec#parseMessage}
 * decodes.
 */
public interface ResponseCallback {

    /**
     * @param response the decoded data response
     */
    void onResponse(Response response);

}
