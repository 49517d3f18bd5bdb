/*
 * Runs the project execution status change bill through its operations: it checks save, submit and
 * unaudit before they run, then on audit and unaudit moves budget amounts and stage progress
 * percents, and finally switches project and stage statuses. When the bill's new status is
 * financial close, control-and-occupy mode executes and closes the budget on audit, or returns and
 * reoccupies it on unaudit. Control-and-adjust mode instead copies the bill's budget entries into
 * the approval and invokes the adjust interface. Audit applies the new values and unaudit puts
 * back the previous ones, so the two paths mirror each other field for field.
 */
package kd.pmgt.pmsc.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetCtrlEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * Fields read from the bill in the later hooks are registered in onPreparePropertys, so a field
 * newly read there should be added to that list as well.
 */
public class ProjectExecstatusOp extends AbstractOperationServicePlugIn {

    /**
     * Used by the two budget helpers to log a failure before it is rethrown as a KDBizException.
     */
    private static final Log logger = LogFactory.getLog(ProjectExecstatusOp.class);

    /**
     * Key of the budget control mode on the project approval and on budget bills. getBillObj also
     * selects it so that the two budget helpers can read it from either kind of object.
     */
    public static final String BUDGET_CONTROL_MODE = "budgetcontrolmode";

    /**
     * Entity id of the budget bills that getBillObj counts and loads when choosing which object
     * drives the budget calls.
     */
    public static final String OUTBUDGET_FORMID = "pmas_outbudget";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Header fields: the project, its new and previous status, and the bill status.
        e.getFieldKeys().add("newstatus");
        e.getFieldKeys().add("prestatus");
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("pmsc_projectexecstatus");
        e.getFieldKeys().add("billstatus");

        // Entry fields: entryentity rows carry a stage, its previous and new status and percents;
        // budgetentry rows carry the item, amount, org, project number and id, and period that
        // returnBudget copies.
        e.getFieldKeys().add("budgetpronumber");
        e.getFieldKeys().add("budgetproname");
        e.getFieldKeys().add("budgetpro");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("projectstage");
        e.getFieldKeys().add("stageprestatus");
        e.getFieldKeys().add("stagenewstatus");
        e.getFieldKeys().add("previouspercent");
        e.getFieldKeys().add("latestpercent");
        e.getFieldKeys().add("budgetentry");
        e.getFieldKeys().add("budgetout");
        e.getFieldKeys().add("budgetitem");
        e.getFieldKeys().add("amount");
        e.getFieldKeys().add("budgetbalance");
        e.getFieldKeys().add("undertakeorg");
        e.getFieldKeys().add("entrypronumber");
        e.getFieldKeys().add("entryproid");
        e.getFieldKeys().add("undertakeperiod");
        e.getFieldKeys().add("returnbalance");
        e.getFieldKeys().add("budgetsplitentry");
        e.getFieldKeys().add("splitremindamt");


    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Only save, submit and unaudit are checked. The method returns right after any cancel, so
        // the first offending bill stops the whole batch.
        switch (operationKey) {
            case "save":
            case "submit":
                for (DynamicObject object : dataEntities) {
                    // 项目
                    DynamicObject project = (DynamicObject) object.get("project");
                    // A bill without a project skips every check below, including the submit
                    // balance check.
                    if (project != null) {
                        QFilter filter = new QFilter("project", "=", project.getPkValue());
                        // Returns every change bill of the same project, including this bill once
                        // saved; the id comparison below leaves it out.
                        DynamicObjectCollection execStatus = QueryServiceHelper.query("pmsc_projectexecstatus",
                                "id,billno,billstatus", new QFilter[] {filter});
                        if (!execStatus.isEmpty()) {
                            // 是否存在有未审核的单据
                            for (DynamicObject status : execStatus) {
                                // Any other bill of this project whose status is not checked
                                // blocks the operation. This keeps at most one unchecked change
                                // bill per project.
                                if (!StringUtils.equals(status.getString("billstatus"), StatusEnum.CHECKED.getValue())
                                    && !status.get("id").equals(object.getPkValue())) {
                                    e.setCancelMessage(ResManager.loadKDString(
                                        "存在未审核的项目状态变更单，无法再次变更项目状态。",
                                        "ProjectExecstatusOp_8",
                                        "pmgt-pmsc-opplugin"));
                                    e.setCancel(true);
                                    return;
                                }
                            }
                        }

                        // Submit also needs budgetbalance to equal the sum of the budgetentry
                        // amounts. compareTo ignores scale, so 100.00 against rows of 60 and 40
                        // passes, while 60 and 30 cancels. With no rows the sum is zero.
                        if (StringUtils.equals("submit", operationKey)) {
                            BigDecimal budgetBalance = object.getBigDecimal("budgetbalance");
                            BigDecimal entriesBalance = object.getDynamicObjectCollection("budgetentry").stream().map(
                                actualBudgetEntry -> actualBudgetEntry.getBigDecimal("amount")).reduce(BigDecimal::add)
                                .orElse(BigDecimal.ZERO);
                            if (budgetBalance.compareTo(entriesBalance) != 0) {
                                e.setCancelMessage(ResManager.loadKDString("总预算余额与返还余额合计不等，请调整后再提交。",
                                    "ProjectExecstatusOp_9",
                                    "pmgt-pmsc-opplugin"));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                break;
            // Unaudit is allowed only on the project's newest change bill. Bills load newest first
            // by createtime, and if the first one is not this bill the operation is cancelled,
            // with this bill's number in the message.
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    DynamicObject project = (DynamicObject) object.get("project");
                    QFilter filter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObject[] dynamicObjects =
                        BusinessDataServiceHelper.load("pmsc_projectexecstatus", "id", new QFilter[] {filter},
                            "createtime desc");
                    if (dynamicObjects.length > 0) {
                        if (!object.getPkValue().equals(dynamicObjects[0].getPkValue())) {
                            e.setCancelMessage(String.format(ResManager.loadKDString(
                                "%s：存在新的项目状态变更单，不允许反审核。", "ProjectExecstatusOp_10",
                                "pmgt-pmsc-opplugin"), object.getString("billno")));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Audit and unaudit share one shape: a budget step when the new status is financial close,
        // then a write of the stage percents. They differ only in which budget call runs and which
        // percent is written.
        switch (operationKey) {
            case "audit":
                for (DynamicObject dataEntity : dataEntities) {
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    // 项目关闭时回收项目预算控制数
                    DynamicObject newStatusObj = dataEntity.getDynamicObject("newstatus");
                    // The new status is matched against financial close by its pk as a string. Any
                    // other status skips the budget step.
                    if (null != newStatusObj && ProjectStatusEnum.FINANCIAL_CLOSE.getId()
                        .equals(newStatusObj.getPkValue().toString())) {
                        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                        // With no project approval only the budget step is skipped; the stage
                        // percents below are still updated.
                        if (projectApproval != null) {
                            String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                            // Control-and-occupy works on the object chosen by getBillObj.
                            // Control-and-adjust passes CLOSE to returnBudget. Any other mode changes
                            // no budget.
                            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                                DynamicObject billObj = getBillObj(projectApproval, project);
                                newExecuteOccupyAmount(billObj, "audit");
                            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                                returnBudget(dataEntity, BudgetCtrlEnum.CLOSE);
                            }
                        }
                    }
                    // Each stage row's status record is found by project plus stage and given the
                    // row's latestpercent. updateWbsSchedule sees the new percent before the
                    // records are saved together below.
                    QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObjectCollection projectStatusEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    if (projectStatusEntry != null && !projectStatusEntry.isEmpty()) {
                        List<DynamicObject> projectStageStatusList = new ArrayList<>();
                        for (DynamicObject projectStatus : projectStatusEntry) {
                            DynamicObject projectStage = projectStatus.getDynamicObject("projectstage");
                            QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
                            // Only these two properties are loaded, so the record saved below
                            // carries just the percent change.
                            String selectProperties = String.join(",", "projectstatus", "statuspercent"); // pmas_prostatus
                            DynamicObject projectStageStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties,
                                new QFilter[] {projectFilter, projectStageFilter});
                            projectStageStatus.set("statuspercent", projectStatus.getBigDecimal("latestpercent"));
                            projectStageStatusList.add(projectStageStatus);
                            StageStatusHelper.updateWbsSchedule(project, projectStageStatus);
                        }
                        if (!projectStageStatusList.isEmpty()) {
                            // Only one save runs per bill, covering all its stage rows, after
                            // every WBS schedule update.
                            SaveServiceHelper.update(projectStageStatusList.toArray(new DynamicObject[0]));
                        }
                    }
                }
                break;
            case "unaudit":
                // As in audit, a missing approval skips only the budget step; the stage percents
                // are still restored.
                for (DynamicObject dataEntity : dataEntities) {
                    DynamicObject project = dataEntity.getDynamicObject("project");
                    // 反审核项目关闭时恢复项目预算控制数
                    DynamicObject newStatusObj = dataEntity.getDynamicObject("newstatus");
                    if (null != newStatusObj && ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(newStatusObj.getPkValue().toString())) {
                        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
                        if (projectApproval != null) {
                            String budgetControlMode = projectApproval.getString(BUDGET_CONTROL_MODE);
                            if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
                                DynamicObject billObj = getBillObj(projectApproval, project);
                                // Undoes the audit's execute-and-close on the same chosen object,
                                // so each step of the budget record is reversed.
                                newReoccupyAmount(billObj, "unaudit");
                            } else if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDADJUST.getValue())) {
                                // UNCLOSE sends the same copied entries to the adjust interface in
                                // the reverse direction.
                                returnBudget(dataEntity, BudgetCtrlEnum.UNCLOSE);
                            }
                        }
                    }
                    QFilter projectFilter = new QFilter("project.id", "=", project.getPkValue());
                    DynamicObjectCollection projectStatusEntry = dataEntity.getDynamicObjectCollection("entryentity");
                    if (projectStatusEntry != null && !projectStatusEntry.isEmpty()) {
                        List<DynamicObject> projectStageStatusList = new ArrayList<>();
                        for (DynamicObject projectStatus : projectStatusEntry) {
                            DynamicObject projectStage = projectStatus.getDynamicObject("projectstage");
                            QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
                            String selectProperties = String.join(",", "projectstatus", "statuspercent"); // pmas_prostatus
                            DynamicObject projectStageStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties,
                                    new QFilter[] {projectFilter, projectStageFilter});
                            // Puts back previouspercent, the value the stage had before the bill
                            // was audited.
                            projectStageStatus.set("statuspercent", projectStatus.getBigDecimal("previouspercent"));
                            projectStageStatusList.add(projectStageStatus);
                            StageStatusHelper.updateWbsSchedule(project, projectStageStatus);
                        }
                        if (!projectStageStatusList.isEmpty()) {
                            SaveServiceHelper.update(projectStageStatusList.toArray(new DynamicObject[0]));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the object whose pk links the budget record. If at most one OUT-type budget bill
     * with bill status C exists for the project, the approval itself is used. Otherwise the budget
     * bill of that type with isvalid "1" is loaded. For example, two such bills load the valid
     * one, while zero or one fall back to the approval.
     */
    private DynamicObject getBillObj(final DynamicObject projectApproval, final DynamicObject project) {
        DynamicObject billObj = null;
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        QFilter budgetTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
        DynamicObject[] proBudgets = BusinessDataServiceHelper.load(OUTBUDGET_FORMID, "id",
            new QFilter[] {proFilter, statusFilter, budgetTypeFilter});
        if (proBudgets.length <= 1) {
            billObj = projectApproval;
        } else {
            QFilter validFilter = new QFilter("isvalid", "=", "1");
            billObj = BusinessDataServiceHelper.loadSingle(OUTBUDGET_FORMID, "id, budgetcontrolmode",
                new QFilter[] {proFilter, validFilter, budgetTypeFilter});
        }
        return billObj;
    }

    /**
     * Reverses a close on unaudit. It finds the budget record whose relatebillid is the chosen
     * object's pk, returns it under unauditclose, then requests it again under submitoccupy with
     * the flag true. It does nothing unless the chosen object itself is in control-and-occupy
     * mode. A budget bill from getBillObj can have a mode other than the approval's that the
     * caller tested.
     */
    private void newReoccupyAmount(final DynamicObject billObj, final String operate) {
        String budgetControlMode = billObj.getString(BUDGET_CONTROL_MODE);
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                // Each log message takes the operation key as its first argument and the action
                // name as its second, and is handed to the helper call.
                String msg1 = String.format(ResManager.loadKDString(
                    "项目状态变更单“%1$s”操作，调用企业绩效云“预算返还接口“BgControlService.returnBudget”，返还操作“%2$s”：",
                    "ProjectExecstatusOp_19",
                    "pmgt-pmsc-opplugin"),
                    operate, "unauditclose");
                // relatebillid is compared with the pk as a string.
                QFilter qFilter = new QFilter("relatebillid", "=", billObj.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno",
                    new QFilter[] {qFilter});
                BudgetCtrlHelper.returnBudget(newBudgetRecord, "pmco_budgetrecord", "unauditclose", msg1);
                String msg2 = String.format(ResManager.loadKDString(
                    "项目状态变更单“%1$s”操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作“%2$s”：",
                    "ProjectExecstatusOp_20",
                    "pmgt-pmsc-opplugin"),
                    operate, "submitoccupy");
                // The reoccupy runs only after the return succeeds; if the return throws, nothing
                // is requested again.
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "submitoccupy", true, msg2);
            } catch (Exception e) {
                // Any failure in either call is logged and rethrown with the original message,
                // which fails the operation.
                String msg3 = String.format(ResManager.loadKDString(
                    "项目状态变更单\"%1$s\"操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做占用，占用操作“%2$s”：异常。",
                    "ProjectExecstatusOp_21",
                    "pmgt-pmsc-opplugin"),
                    operate, "submitoccupy");
                logger.error(msg3);
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }

        }
    }

    /**
     * Audit counterpart of newReoccupyAmount. It requests the linked budget record under
     * auditclose, then closes it under auditclosereturn, and does nothing unless the chosen object
     * is in control-and-occupy mode.
     */
    private void newExecuteOccupyAmount(final DynamicObject billObj, final String operate) {
        String budgetControlMode = billObj.getString(BUDGET_CONTROL_MODE);
        // 控制并占用模式下，审核关闭时执行占用预算后关闭预算
        if (StringUtils.equals(budgetControlMode, BudgetCtlModeEnum.CONTROLANDOCCUPY.getValue())) {
            try {
                String msg1 = String.format(ResManager.loadKDString(
                    "项目状态变更单“%1$s”操作，调用企业绩效云“预算扣减接口“BgControlService.requestBudget”做执行，执行操作“%2$s”：",
                    "ProjectExecstatusOp_13",
                    "pmgt-pmsc-opplugin"),
                    operate, "auditclose");
                QFilter qFilter = new QFilter("relatebillid", "=", billObj.getPkValue().toString());
                DynamicObject newBudgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord", "id, billno",
                    new QFilter[] {qFilter});
                BudgetCtrlHelper.requestBudget(newBudgetRecord, "pmco_budgetrecord", "auditclose", true, msg1);
                String msg2 = String.format(ResManager.loadKDString(
                    "项目状态变更单“%1$s”操作，调用企业绩效云“预算关闭接口“BgControlService.closeBudget”，关闭操作“%2$s”：",
                    "ProjectExecstatusOp_14",
                    "pmgt-pmsc-opplugin"),
                    operate,
                    "auditclosereturn");
                BudgetCtrlHelper.closeBudget(newBudgetRecord, "pmco_budgetrecord", "auditclosereturn", msg2);
            } catch (Exception e) {
                // The failure is logged and rethrown with only the original message.
                logger.error(e.getMessage());
                throw new KDBizException(e.getMessage());
            }

        }

    }

    // 将状态变更单的预算明细写入真实预算明细，并调用调增调减接口
    private void returnBudget(DynamicObject dataEntity, BudgetCtrlEnum type) {
        // The approval is fetched again here; the rows below are written onto this object before
        // the adjust call receives it.
        DynamicObject project = dataEntity.getDynamicObject("project");
        DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
        // Reloads the full bill by pk, so the copied entries are the stored ones and not the
        // operation's in-memory copy.
        dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmsc_projectexecstatus");
        DynamicObjectCollection currentBudgetEntries = new DynamicObjectCollection();
        if (type == BudgetCtrlEnum.CLOSE) {
            currentBudgetEntries = dataEntity.getDynamicObjectCollection("budgetentry");
        }
        // UNCLOSE loads the same bill a second time; either way the stored budgetentry rows are
        // used.
        if (type == BudgetCtrlEnum.UNCLOSE) {
            DynamicObject projectExecInfo = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                "pmsc_projectexecstatus");
            currentBudgetEntries = projectExecInfo.getDynamicObjectCollection("budgetentry");
        }
        // With no budget entries the approval's real entries stay as they are and the adjust
        // interface is not called.
        if (currentBudgetEntries.isEmpty()) {
            return;
        }
        // 清空所有真实预算明细
        DynamicObjectCollection budgetOutEntries = projectApproval.getDynamicObjectCollection("realbudgetentry");
        // The real entries are replaced, not merged: three budget rows leave exactly three real
        // rows.
        budgetOutEntries.clear();
        // 处理预算明细写入投资审批单真实预算明细中
        for (DynamicObject currentEntry : currentBudgetEntries) {
            DynamicObject entry = budgetOutEntries.addNew();
            entry.set("realbudgetitem", currentEntry.getDynamicObject("budgetitem"));
            entry.set("realundertakeamt", currentEntry.getBigDecimal("amount"));
            entry.set("realundertakeorg", currentEntry.getDynamicObject("undertakeorg"));
            entry.set("realpronumber", currentEntry.getString("entrypronumber"));
            entry.set("realproid", currentEntry.getLong("entryproid"));
            entry.set("realundertakeperiod", currentEntry.getDate("undertakeperiod"));
        }
        // 调用调增调减接口
        BudgetCtrlHelper.invokeAdjustInterface(projectApproval, type);
    }

    /**
     * 操作完成事务后
     *
     * @param e 事件源对象
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            // Project status changes here come after the budget and percent work of the earlier
            // hook.
            case "audit":
                for (DynamicObject object : dataEntities) {
                    Object proId = ((DynamicObject) object.get("project")).getPkValue();
                    // The project is loaded again by pk so the status helpers get the full record,
                    // not the bill's reference.
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
                    // 项目状态更新
                    if (object.get("newstatus") != null) {
                        DynamicObject newStatus = (DynamicObject) object.get("newstatus");
                        // 如果操作引起的项目状态为关闭，则转换为对应原因
                        String reason = null;
                        // Only the business close status, matched by number, passes reason "02";
                        // every other status passes null.
                        if (StringUtils.equals(newStatus.getString("number"), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
                            reason = "02";
                        }
                        StageStatusHelper.changeProStatus(project, newStatus, reason);
                    }

                    // 节点信息更新
                    DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject projectStage = entry.getDynamicObject("projectstage");
                            DynamicObject newStatus = entry.getDynamicObject("stagenewstatus");
                            // Rows without a new stage status are skipped. The stage and status
                            // enums are looked up from the two numbers.
                            if (newStatus != null) {
                                StageStatusHelper.changeStatus(project,
                                    ProjectStageEnum.getEnumByValue(projectStage.getString("number")),
                                    ProjectStatusEnum.getEnumByValue(newStatus.getString("number")), false);
                            }
                        }
                    }

                }
                break;
            case "unaudit":
                for (DynamicObject object : dataEntities) {
                    Object proId = ((DynamicObject) object.get("project")).getPkValue();
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(proId, "bd_project");
                    // 项目状态更新
                    if (object.get("newstatus") != null) {
                        DynamicObject preStatus = (DynamicObject) object.get("prestatus");
                        StageStatusHelper.changeProStatus(project, preStatus, null);
                    }

                    // 节点信息更新
                    DynamicObjectCollection entryEntity = object.getDynamicObjectCollection("entryentity");
                    if (entryEntity != null && !entryEntity.isEmpty()) {
                        for (DynamicObject entry : entryEntity) {
                            DynamicObject projectStage = entry.getDynamicObject("projectstage");
                            DynamicObject preStatus = entry.getDynamicObject("stageprestatus");
                            // Rows without a previous stage status are skipped, so stages the
                            // audit did not change stay as they are.
                            if (preStatus != null) {
                                StageStatusHelper.changeStatus(project,
                                    ProjectStageEnum.getEnumByValue(projectStage.getString("number")),
                                    ProjectStatusEnum.getEnumByValue(preStatus.getString("number")), false);
                            }
                        }
                    }

                }
                break;
            default:
                break;
        }
    }
}
