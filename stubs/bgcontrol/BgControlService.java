/*
 * Stand-in for the enterprise budget service (BgControlService), an outside server. It keeps, for each
 * budget record it is sent, the amount the record holds, under which operation, and whether it is
 * closed; and for each budget item, its budget. Each call hands back null when done, else the reason it
 * refuses.
 */
package bgcontrol;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class BgControlService {

    private static final Map<Object, Holding> RECORDS = new HashMap<>();

    private static final Map<Object, BigDecimal> ITEM_BUDGETS = new HashMap<>();

    private static final String NO_RECORD = "No budget record was sent.";

    private static class Holding {
        private BigDecimal amount = BigDecimal.ZERO;
        private String operate;
        private boolean closed;
    }

    /**
     * The record holds its amount under the operation, an occupy or an execution; a closed record
     * refuses.
     */
    public static synchronized String requestBudget(DynamicObject record, String operate) {
        if (record == null) {
            return NO_RECORD;
        }
        Holding holding = holding(record);
        if (holding.closed) {
            return "Budget record " + record.getString("billno") + " is closed.";
        }
        holding.amount = record.getBigDecimal("amount");
        holding.operate = operate;
        return null;
    }

    /**
     * The record gives back all it holds and is open again.
     */
    public static synchronized String returnBudget(DynamicObject record, String operate) {
        if (record == null) {
            return NO_RECORD;
        }
        Holding holding = holding(record);
        holding.amount = BigDecimal.ZERO;
        holding.operate = operate;
        holding.closed = false;
        return null;
    }

    /**
     * The record keeps what it holds and takes no further request.
     */
    public static synchronized String closeBudget(DynamicObject record, String operate) {
        if (record == null) {
            return NO_RECORD;
        }
        holding(record).closed = true;
        return null;
    }

    /**
     * The item's budget moves by the amount, down when it is negative.
     */
    public static synchronized String adjustBudget(DynamicObject item, BigDecimal amount) {
        if (item == null) {
            return "No budget item was sent.";
        }
        ITEM_BUDGETS.merge(item.getPkValue(), amount, BigDecimal::add);
        return null;
    }

    /**
     * What the record holds, for example "1000 under auditclose, closed".
     */
    public static synchronized String figures(Object recordId) {
        Holding holding = RECORDS.getOrDefault(recordId, new Holding());
        return holding.amount.toPlainString() + " under " + holding.operate + (holding.closed ? ", closed" : ", open");
    }

    public static synchronized BigDecimal budget(Object itemId) {
        return ITEM_BUDGETS.getOrDefault(itemId, BigDecimal.ZERO);
    }

    private static Holding holding(DynamicObject record) {
        return RECORDS.computeIfAbsent(record.getPkValue(), id -> new Holding());
    }
}
