package com.valbevan.fusionreactor.toolkit.db.sql;

/**
 * The command and the table of one SQL or CQL statement; neither is null.
 */
public class SQLParseResult {
    private final String command;
    private final String tableName;

    public SQLParseResult(String command, String tableName) {
        this.command = command;
        this.tableName = tableName;
    }

    /** The statement's first keyword in upper case, e.g. "SELECT" or "USE"; "" for an empty statement. */
    public String getCommand() {
        return command;
    }

    /** The table (or keyspace, for USE and the DDL of a keyspace) the statement names, as written but unquoted. */
    public String getTableName() {
        return tableName;
    }
}
