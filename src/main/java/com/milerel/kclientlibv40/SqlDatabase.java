package com.milerel.kclientlibv40;

/**
 * The name the CDadosCarregados databases (project, data, terminal) carry: a DatabaseConnection.
 */
public class SqlDatabase extends DatabaseConnection {
}
