package kd.pmgt.pmbs.servicehelper;

import java.math.BigDecimal;
import java.util.function.BiFunction;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * Calls the enterprise budget service (BgControlService) for a project's budget.
 */
public class BudgetCtrlHelper {

    private static final Log logger = LogFactory.getLog(BudgetCtrlHelper.class);

    /**
     * Project approvals: budgetcontrolmode and the realbudgetentry rows of the project's real budget.
     */
    public static final String PROAPPROVAL_FORMID = "pmas_projectapproval";

    /**
     * The project's audited approval, or null when there is none.
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        return BusinessDataServiceHelper.loadSingle(PROAPPROVAL_FORMID, "id,budgetcontrolmode,realbudgetentry",
            new QFilter[] {projectFilter, statusFilter});
    }

    /**
     * 预算扣减: the bill holds its amount under operate, an occupy or an execution. With
     * throwOnRefusal a refusal throws a KDBizException, else it is only logged.
     */
    public static void requestBudget(DynamicObject bill, String entity, String operate, boolean throwOnRefusal,
        String msg) {
        invoke(bill, entity, operate, throwOnRefusal, msg, BgControlService::requestBudget);
    }

    /**
     * 预算返还: the bill gives back what it holds.
     */
    public static void returnBudget(DynamicObject bill, String entity, String operate, String msg) {
        invoke(bill, entity, operate, true, msg, BgControlService::returnBudget);
    }

    /**
     * 预算关闭: the bill takes no further request.
     */
    public static void closeBudget(DynamicObject bill, String entity, String operate, String msg) {
        invoke(bill, entity, operate, true, msg, BgControlService::closeBudget);
    }

    /**
     * 调增调减: saves the approval with its real budget rows, then moves each row's item budget by the
     * row's amount: down on CLOSE, up again on UNCLOSE.
     */
    public static void invokeAdjustInterface(DynamicObject approval, BudgetCtrlEnum type) {
        SaveServiceHelper.update(new DynamicObject[] {approval});
        for (DynamicObject realEntry : approval.getDynamicObjectCollection("realbudgetentry")) {
            BigDecimal amount = realEntry.getBigDecimal("realundertakeamt");
            String refusal = BgControlService.adjustBudget(realEntry.getDynamicObject("realbudgetitem"),
                type == BudgetCtrlEnum.CLOSE ? amount.negate() : amount);
            if (refusal != null) {
                logger.error(refusal);
                throw new KDBizException(refusal);
            }
        }
    }

    /**
     * Sends the whole bill, loaded again from entity by its pk, to one call of the service.
     */
    private static void invoke(DynamicObject bill, String entity, String operate, boolean throwOnRefusal,
        String msg, BiFunction<DynamicObject, String, String> call) {
        DynamicObject wholeBill = bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entity);
        String refusal = call.apply(wholeBill, operate);
        if (refusal == null) {
            logger.info(msg + "success");
            return;
        }
        logger.error(msg + refusal);
        if (throwOnRefusal) {
            throw new KDBizException(refusal);
        }
    }
}
