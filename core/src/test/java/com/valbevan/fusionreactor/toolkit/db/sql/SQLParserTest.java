/*
 * Checks the command and table that SQLParser.parseSql finds across several statement forms.
 */
package com.valbevan.fusionreactor.toolkit.db.sql;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SQLParserTest {

    static void assertParsed(String command, String table, String statement) {
        SQLParseResult result = SQLParser.parseSql(statement, null);
        // Command and table are joined into one string so a mismatch shows both, with the
        // statement as the message.
        assertEquals(statement, command + " " + table, result.getCommand() + " " + result.getTableName());
    }

    @Test
    public void findsTheCommandAndTheTable() {
        assertParsed("USE", "shop", "USE \"shop\";");
        // The leading comment and the string literal both contain from, and the table sits in a
        // subquery; the expected command is upper case though the text is lower.
        assertParsed("SELECT", "shop.users", "/* from a */ select * from (select id from shop.users) u where name = 'from x'");
        assertParsed("INSERT", "users", "INSERT INTO users (id) VALUES (?)");
        assertParsed("CREATE", "shop.users", "CREATE TABLE IF NOT EXISTS shop.users (id int PRIMARY KEY)");
        assertParsed("TRUNCATE", "users", "TRUNCATE TABLE users");
        // An empty statement is expected to give an empty command and table.
        assertParsed("", "", "");
    }
}
