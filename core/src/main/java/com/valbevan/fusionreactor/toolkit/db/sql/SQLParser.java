package com.valbevan.fusionreactor.toolkit.db.sql;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small regex parser that finds the command and the table of an SQL or CQL statement.
 */
public class SQLParser {
    private static final String NAME = "(?:\"[^\"]+\"|`[^`]+`|\\[[^\\]]+\\]|[\\w$#@]+)";
    private static final String QUALIFIED = "(" + NAME + "(?:\\s*\\.\\s*" + NAME + ")*)";
    /** Comments and string literals, which may hold words that look like keywords. */
    private static final Pattern NOISE = Pattern.compile("--[^\\r\\n]*|//[^\\r\\n]*|/\\*.*?\\*/|'(?:[^']|'')*'", Pattern.DOTALL);
    private static final Pattern COMMAND = Pattern.compile("^[\\s(]*([A-Za-z]+)");
    private static final Pattern USE = Pattern.compile("^[\\s(]*USE\\s+" + QUALIFIED, Pattern.CASE_INSENSITIVE);
    private static final Pattern TRUNCATE = Pattern.compile("^[\\s(]*TRUNCATE\\s+(?:TABLE\\s+)?" + QUALIFIED, Pattern.CASE_INSENSITIVE);
    private static final Pattern DDL = Pattern.compile("\\b(?:TABLE|KEYSPACE|SCHEMA|DATABASE|INDEX|VIEW|TYPE|FUNCTION|AGGREGATE|TRIGGER|SEQUENCE|PROCEDURE)\\s+"
            + "(?:IF\\s+(?:NOT\\s+)?EXISTS\\s+)?" + QUALIFIED, Pattern.CASE_INSENSITIVE);
    private static final Pattern DML = Pattern.compile("\\b(?:FROM|INTO|UPDATE)\\s+" + QUALIFIED, Pattern.CASE_INSENSITIVE);

    private SQLParser() {
    }

    /**
     * @param sql              the statement
     * @param defaultTableName the table to report when the statement names none; null gives ""
     */
    public static SQLParseResult parseSql(String sql, String defaultTableName) {
        String statement = sql == null ? "" : NOISE.matcher(sql).replaceAll(" ");
        Matcher command = COMMAND.matcher(statement);
        String verb = command.find() ? command.group(1).toUpperCase(Locale.ROOT) : "";
        Pattern tablePattern;
        switch (verb) {
            case "USE":
                tablePattern = USE;
                break;
            case "TRUNCATE":
                tablePattern = TRUNCATE;
                break;
            case "CREATE":
            case "DROP":
            case "ALTER":
                tablePattern = DDL;
                break;
            default:
                tablePattern = DML;
        }
        Matcher table = tablePattern.matcher(statement);
        String tableName = table.find() ? unquote(table.group(1)) : (defaultTableName == null ? "" : defaultTableName);
        return new SQLParseResult(verb, tableName);
    }

    /** {@code "ks" . [t]} gives {@code ks.t}. */
    private static String unquote(String name) {
        return name.replaceAll("\\s*\\.\\s*", ".").replaceAll("[\"`\\[\\]]", "");
    }
}
