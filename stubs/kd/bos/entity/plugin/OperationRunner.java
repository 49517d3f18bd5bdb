/*
 * Stand-in for the host platform's operation service: it runs one operation on bills through a plug-in's
 * hooks, and stores the bills between the transaction's begin and end.
 */
package kd.bos.entity.plugin;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperationRunner {

    /**
     * The bill status each operation leaves: saved, submitted, audited, and saved again on unaudit.
     */
    private static final Map<String, String> BILL_STATUS = Map.of("save", "A", "submit", "B", "audit", "C",
        "unaudit", "A");

    private static long lastCreateTime;

    /**
     * Runs the operation and hands back the cancel message when the plug-in cancels it, else null. An
     * exception thrown by a hook fails the operation and reaches the caller.
     */
    public static String run(AbstractOperationServicePlugIn plugIn, String operationKey, DynamicObject... bills) {
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, bills);
        plugIn.beforeExecuteOperationTransaction(before);
        if (before.isCancel()) {
            return before.getCancelMessage();
        }
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
        for (DynamicObject bill : bills) {
            if (bill.getPkValue() == null) {
                // Strictly increasing, so that bills created in one millisecond still sort by age.
                lastCreateTime = Math.max(System.currentTimeMillis(), lastCreateTime + 1);
                bill.set("createtime", new Date(lastCreateTime));
            }
            bill.set("billstatus", BILL_STATUS.get(operationKey));
        }
        SaveServiceHelper.update(bills);
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
        return null;
    }
}
