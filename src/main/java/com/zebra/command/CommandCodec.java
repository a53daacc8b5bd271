package com.zebra.command;

import java.util.Locale;

public class CommandCodec {

    /**
     * Formats the command into the Command String format as a
     * <code>String</code> to be sent over the communication channel.
     * 
     * @param command Command object to be Formatted
     * @return Command String
     */
    public static String format(Command command) {
        if (command == null) {
            throw new NullPointerException(
                    "Command argument cannot be null");
        }

        // The trailing newline ends the command on the channel; encode() must not add one itself.
        return command.encode() + "\n";
    }

    /**
     * Builds a query-only request for a command's current settings. For example, if commandType
     * prints as COMMAND_SETREGULATORY in DEFAULT mode, the result is "setregulatory .noexec
     * .defaults\n".
     */
    public static String buildPrefix(CommandType commandType, CommandMode commandMode) {
        String _commandTypePrefix = "";
        if (commandType == null || commandMode == null) {
            throw new IllegalArgumentException("The argument cannot be null");
        }

        if (CommandType.NON_CONFIG == commandType) {
            throw new IllegalArgumentException("COMMAND_TYPE.NON_CONFIG is not allowed for this call");
        }
        String command = commandType.toString();
        // Keeps the text after the first underscore. With no underscore, indexOf gives -1, so the
        // whole name is kept.
        _commandTypePrefix = command.substring(command.indexOf("_") + 1);
        _commandTypePrefix = _commandTypePrefix.toLowerCase(Locale.ENGLISH);
        StringBuilder builder = new StringBuilder();
        builder.append(_commandTypePrefix + " ." + "noexec");
        if (CommandMode.DEFAULT == commandMode) {
            builder.append(" ." + "defaults");
        }
        return builder.toString() + "\n";
    }

    /**
     * Parses the raw Message String as returned over the communication
     * channel from the RFID Reader and returns a Response object. If the
     * Message String cannot be parsed, then a
     * <code> new RuntimeException()</code> is thrown.
     * 
     * @param message Message String as returned from the RFID Reader
     *        over the communication channel
     * @param responseCallback callback passed on when parsing data messages
     * @return Response Object containing the result of the operation
     *         performed
     */

    public static Response parseMessage(String message, ResponseCallback responseCallback) {

        if (ArgumentHelper.isNullOrEmpty(message)) {
            throw new IllegalArgumentException("Mesage String cannot be null");
        }
        Response response = null;
        // Any failure, including an unparseable header or an UNKNOWN type, reaches the caller as a
        // RuntimeException with the original cause.
        try {
            ParsedHeader objParsedHeader = parseHeader(message);
            switch (objParsedHeader.messageType) {

                case GET_SETTINGS:
                    Command objCommand = SettingsResponseFactory.create(objParsedHeader.commandName);
                    // The response stays null when the factory returns no command for the name.
                    if (objCommand != null) {
                        objCommand.decode(message);
                        response = objCommand;
                    }
                    break;
                case METADATA:

                    response = MetadataResponseFactory.create(objParsedHeader.commandName, message);
                    break;
                case DATA:
                    response = DataResponseFactory.create(message, responseCallback);
                    break;
                case STATUS:
                    response = StatusResponseFactory.create(message);
                    break;
                case NOTIFY:
                    response = NotificationResponseFactory.create(objParsedHeader.commandName, message);
                    break;
                case UNKNOWN:
                    throw new Exception("Incorrect Message Format");
                default:
                    break;
            }
        } catch (Exception objException) {
            throw new RuntimeException("Error in parsing", objException);
        }
        return response;
    }

    /**
     * Determines the message type and, where present, the command name from the message header.
     * 
     * @param message raw message string
     * @return the parsed header
     */
    private static ParsedHeader parseHeader(String message) {
        // The checks run in order. "Command" messages containing ".noexec" are settings replies,
        // those with more than two comma fields are metadata, and the rest are status. Then come
        // "Notification" messages, and then any other text with a comma, which counts as data.
        ParsedHeader coarserParsedHeader = new ParsedHeader();
        try {
            if (message.startsWith("Command")) {
                if (message.indexOf(".noexec") != -1) {
                    coarserParsedHeader.messageType = MessageType.GET_SETTINGS;
                    // The name is the text between the first and second colon of the first comma
                    // field, cut at the first space. For example, "Command:setattr .noexec .attnum
                    // 3,..." gives "setattr". A field without a colon throws, and parseMessage
                    // wraps the error.
                    coarserParsedHeader.commandName = message.split(",")[0].split(":")[1].split(" ")[0];
                } else if (message.split(",").length > 2) {
                    coarserParsedHeader.messageType = MessageType.METADATA;
                    coarserParsedHeader.commandName = message.split(",")[0].split(":")[1];
                } else {
                    coarserParsedHeader.messageType = MessageType.STATUS;
                    coarserParsedHeader.commandName = message.split(",")[0].split(":")[1];
                }
            } else if (message.startsWith("Notification")) {
                coarserParsedHeader.messageType = MessageType.NOTIFY;
                coarserParsedHeader.commandName = message.split(",")[0].split(":")[1];
            } else if (message.indexOf(",") != -1) {
                coarserParsedHeader.messageType = MessageType.DATA;
            } else {
                coarserParsedHeader.messageType = MessageType.UNKNOWN;
            }

        } catch (Exception objException) {
            throw objException;
        }
        return coarserParsedHeader;
    }

}
