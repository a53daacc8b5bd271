package com.obsatro.dataproxy;

import com.obsatro.navui.api.ApiMessage;

/**
 * Message received callback.
 */
public interface MessageListener {
    /**
     * Callback that is invoked upon receiving a message.
     *
     * @param apiMessage The received message.
     */
    void onMessage(ApiMessage apiMessage);

    /**
     * Callback that is invoked when the connection is established.
     */
    void onConnected();
}
