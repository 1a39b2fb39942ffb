/*
 * Tests how MongoUtils links a transaction to the caller's active transaction, and how it cuts
 * argument text to a limit.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.apm.transit.Transit;
import com.valbevan.apm.transit.api.hook.AgentImplementationHook;
import com.valbevan.apm.transit.txn.BaseTransaction;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MongoUtilsTest {

    @Test
    public void aTransactionIsLinkedToTheRealOneOnlyWhenItIsNotAlreadyNestedInIt() {
        AgentImplementationHook.setTransit(Transit.getInstance());
        BaseTransaction other = new BaseTransaction("Request");
        // It is closed at once, so the MongoDB call created next is the active transaction, as the
        // assertSame below checks.
        other.close();
        BaseTransaction call = new BaseTransaction("MongoDB");
        Long issuer = MongoUtils.getActiveTransactionId();
        assertSame(call, MongoUtils.getParentTransaction(issuer));
        BaseTransaction operation = new BaseTransaction("ReadOperation");
        try {
            // operation was created while call was active, so linking it to call's own id, or to a
            // null id, must add no link.
            MongoUtils.linkToRealTxnDirectly(issuer, operation);
            MongoUtils.linkToRealTxnDirectly(null, operation);
            assertEquals(Collections.emptyList(), operation.getLinks());
            // Naming other explicitly links operation to other's id, which is the only link
            // expected.
            MongoUtils.linkToRealTxnDirectly(issuer, operation, other);
            assertEquals(Collections.singletonList(other.getTransactionId()), operation.getLinks());
        } finally {
            operation.close();
            call.close();
        }
    }

    @Test
    public void argumentTextIsCutAtTheLimit() {
        assertEquals("{a=1}, null, x", MongoUtils.methodArgsToString(null, new Object[]{Collections.singletonMap("a", 1), null, "x"}, Integer.MAX_VALUE));
        // With a limit of 9, "[1, 2], " already takes 8 characters, so only the first character of
        // "tail" fits, giving "[1, 2], t".
        assertEquals("[1, 2], t", MongoUtils.methodArgsToString(null, new Object[]{Arrays.asList(1, 2), "tail"}, 9));
    }
}
