package com.zebra.command;

import java.util.Locale;

/**
 * Makes the command that a settings reply describes, for the reply to decode.
 */
class SettingsResponseFactory {

    /**
     * @param commandName the command name from the reply header, for example "setattr"
     * @return a new command of that name, or null if no command has it
     */
    static Command create(String commandName) {
        switch (commandName.toLowerCase(Locale.ENGLISH)) {
            case "setantennaconfiguration":
                return new AntennaConfigCommand();
            case "setattr":
                return new AttributeCommand();
            case "setdynamicpower":
                return new DynamicPowerCommand();
            case "setqueryparams":
                return new QueryParamsCommand();
            case "setregulatory":
                return new RegulatoryCommand();
            case "setreportconfig":
                return new ReportConfigCommand();
            default:
                return null;
        }
    }

}
