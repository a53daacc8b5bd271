package com.zebra.command;

/**
 * Makes the {@link NotificationResponse} of a "Notification:" message.
 */
class NotificationResponseFactory {

    static Response create(String name, String message) {
        return new NotificationResponse(name, ArgumentHelper.getFields(message));
    }

}
