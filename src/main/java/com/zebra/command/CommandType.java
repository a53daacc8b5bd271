package com.zebra.command;

/**
 * The configuration commands. The command name is the text after the first underscore, in
 * lowercase.
 */
public enum CommandType {
    COMMAND_SETANTENNACONFIGURATION,
    COMMAND_SETATTR,
    COMMAND_SETDYNAMICPOWER,
    COMMAND_SETQUERYPARAMS,
    COMMAND_SETREGULATORY,
    COMMAND_SETREPORTCONFIG,
    /** A command that holds no settings. */
    NON_CONFIG
}
