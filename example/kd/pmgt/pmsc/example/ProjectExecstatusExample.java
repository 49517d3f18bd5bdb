/*
 * The start, playing the host: it seeds a project and runs one change bill that sets the project to
 * financial close through save, submit, audit and unaudit, printing what each step changed. Its one
 * argument, "occupy" (the default) or "adjust", chooses the approval's budget control mode.
 */
package kd.pmgt.pmsc.example;

import java.math.BigDecimal;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import kd.pmgt.pmsc.opplugin.ProjectExecstatusOp;

/**
 * Stores one project's statuses, stages, WBS rows, approval and budget record, then runs
 * ProjectExecstatusOp on a change bill; the plug-in's tests call seed, load, status and save too,
 * so what these store sets those tests' expected figures.
 */
public class ProjectExecstatusExample {

    public static void main(String[] args) {
        // Only an argument exactly equal to "adjust" picks CONTROLANDADJUST; no argument or any
        // other text keeps CONTROLANDOCCUPY.
        BudgetCtlModeEnum mode = args.length > 0 && "adjust".equals(args[0]) ? BudgetCtlModeEnum.CONTROLANDADJUST
            : BudgetCtlModeEnum.CONTROLANDOCCUPY;
        System.out.println("budget control mode: " + mode);
        DynamicObject bill = seed(mode);
        ProjectExecstatusOp plugIn = new ProjectExecstatusOp();
        for (String operationKey : new String[] {"save", "submit", "audit", "unaudit"}) {
            System.out.println("== " + operationKey + " ==");
            // A non-null result is a refused operation's cancel message; the loop still goes on,
            // so later keys run on whatever the refused step left.
            String cancelMessage = OperationRunner.run(plugIn, operationKey, bill);
            if (cancelMessage != null) {
                System.out.println("cancelled: " + cancelMessage);
            }
            // Loaded again by pk, so the printout shows what was stored rather than the bill's
            // in-memory project.
            print(bill.getDynamicObject("project").getPkValue());
        }
    }

    /**
     * Seeds the statuses and stages; a project executing, with a stage record and a WBS row for each
     * stage (40 and 0 percent); two budget items with a budget of 1000 each; the project's audited
     * approval in the given mode, with real rows of 600 and 400; and its budget record, occupying 1000.
     * Hands back a new change bill to financial close: budget rows of 60 and 40 against a balance of
     * 100.00, the first stage from 40 to 100 percent and to business close, the second from 0 to 20
     * percent with no status of its own.
     */
    public static DynamicObject seed(BudgetCtlModeEnum mode) {
        // Each status record is stored with its enum id as pk and its enum value as number;
        // status(...) and getEnumByValue rely on this, so the loop must run first.
        for (ProjectStatusEnum status : ProjectStatusEnum.values()) {
            save(ProjectStatusEnum.STATUS_FORMID, "id", Long.valueOf(status.getId()), "number", status.getValue());
        }
        DynamicObject executing = status(ProjectStatusEnum.EXECUTING);
        DynamicObject project = save(StageStatusHelper.PROJECT_FORMID, "number", "PRO-1", "status", executing);
        // The bill is filled but not stored; the save operation stores it. Its billno carries the
        // project's pk, so each seed gives a different billno.
        DynamicObject bill = fill(new DynamicObject("pmsc_projectexecstatus"), "billno", "PES-" + project.getPkValue(),
            "project", project, "prestatus", executing, "newstatus", status(ProjectStatusEnum.FINANCIAL_CLOSE),
            "budgetbalance", new BigDecimal("100.00"));
        ProjectStageEnum[] stages = ProjectStageEnum.values();
        // Stage 0 starts at 40 percent and goes to 100, and every later stage goes from 0 to 20.
        // The row's previouspercent equals the stored percent, so unaudit can restore the seeded
        // value.
        for (int i = 0; i < stages.length; i++) {
            DynamicObject stage = save("pmbs_projectstage", "number", stages[i].getValue());
            BigDecimal percent = new BigDecimal(i == 0 ? 40 : 0);
            DynamicObject stageStatus = save(StageStatusHelper.PROSTATUS_FORMID, "project", project,
                "projectstage", stage, "projectstatus", executing, "statuspercent", percent);
            // The WBS row points at its stage record through prostatus, the link used to find it
            // again.
            save(StageStatusHelper.WBS_FORMID, "project", project, "prostatus", stageStatus, "percent", percent);
            fill(bill.getDynamicObjectCollection("entryentity").addNew(), "projectstage", stage,
                "previouspercent", percent, "latestpercent", new BigDecimal(i == 0 ? 100 : 20));
        }
        DynamicObject firstRow = bill.getDynamicObjectCollection("entryentity").get(0);
        // Only the first row carries a previous and a new stage status; with neither, the second
        // stage keeps its own status on audit and unaudit.
        fill(firstRow, "stageprestatus", executing, "stagenewstatus", status(ProjectStatusEnum.BUSSINESS_CLOSE));

        // Marked CHECKED so getProjectApproval finds it, but stored only at the update below, once
        // both real rows are in.
        DynamicObject approval = fill(new DynamicObject(BudgetCtrlHelper.PROAPPROVAL_FORMID), "project", project,
            "billstatus", StatusEnum.CHECKED.getValue(), "budgetcontrolmode", mode.getValue());
        // The approval's real row keeps each amount whole, and the bill's budget row takes a tenth
        // by integer division: 600 / 10 = 60 and 400 / 10 = 40, summing to the 100.00 balance that
        // submit checks.
        int[] amounts = {600, 400};
        for (int i = 0; i < amounts.length; i++) {
            int amount = amounts[i];
            DynamicObject item = save("pmbs_budgetitem", "number", "ITEM-" + (i + 1));
            // The item has no budget in the service yet, so this sets it to 1000.
            BgControlService.adjustBudget(item, new BigDecimal(1000));
            fill(approval.getDynamicObjectCollection("realbudgetentry").addNew(), "realbudgetitem", item,
                "realundertakeamt", new BigDecimal(amount));
            fill(bill.getDynamicObjectCollection("budgetentry").addNew(), "budgetitem", item,
                "amount", new BigDecimal(amount / 10), "entrypronumber", "PRO-1", "entryproid", project.getPkValue());
        }
        SaveServiceHelper.update(new DynamicObject[] {approval});
        // relatebillid holds the approval's pk as a string; lookups use that same string.
        DynamicObject budgetRecord = save("pmco_budgetrecord", "billno", "BR-" + approval.getPkValue(),
            "relatebillid", approval.getPkValue().toString(), "amount", new BigDecimal(1000));
        // The record now holds 1000 under submitoccupy and is open, the state an occupy-mode audit
        // changes.
        BgControlService.requestBudget(budgetRecord, "submitoccupy");
        return bill;
    }

    /**
     * The stored objects of the entity whose property equals the value.
     */
    public static DynamicObject[] load(String entityName, String property, Object value) {
        // Only id is selected; callers that index [0] need at least one match.
        return BusinessDataServiceHelper.load(entityName, "id", new QFilter[] {new QFilter(property, "=", value)});
    }

    private static void print(Object projectId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, StageStatusHelper.PROJECT_FORMID);
        System.out.println("project: " + name(project.getDynamicObject("status")) + ", close reason "
            + project.getString("closereason"));
        // Each stage record is paired with the first WBS row pointing at it; seed makes one per
        // stage.
        for (DynamicObject stageStatus : load(StageStatusHelper.PROSTATUS_FORMID, "project", projectId)) {
            DynamicObject wbsRow = load(StageStatusHelper.WBS_FORMID, "prostatus", stageStatus.getPkValue())[0];
            System.out.println("stage " + stageStatus.getDynamicObject("projectstage").getString("number") + ": "
                + name(stageStatus.getDynamicObject("projectstatus")) + ", " + stageStatus.getBigDecimal("statuspercent")
                + "%, WBS " + wbsRow.getBigDecimal("percent") + "%");
        }
        DynamicObject approval = BudgetCtrlHelper.getProjectApproval(project);
        for (DynamicObject realEntry : approval.getDynamicObjectCollection("realbudgetentry")) {
            DynamicObject item = realEntry.getDynamicObject("realbudgetitem");
            System.out.println("approval real row: " + item.getString("number") + " " + realEntry.getBigDecimal(
                "realundertakeamt") + "; item budget in the service: " + BgControlService.budget(item.getPkValue()));
        }
        DynamicObject budgetRecord = load("pmco_budgetrecord", "relatebillid", approval.getPkValue().toString())[0];
        System.out.println("budget record in the service: " + BgControlService.figures(budgetRecord.getPkValue()));
    }

    private static String name(DynamicObject status) {
        // Maps a status record back by its number, for example "30" to FINANCIAL_CLOSE; no status
        // gives null.
        return status == null ? null : ProjectStatusEnum.getEnumByValue(status.getString("number")).name();
    }

    public static DynamicObject status(ProjectStatusEnum status) {
        return BusinessDataServiceHelper.loadSingle(status.getId(), ProjectStatusEnum.STATUS_FORMID);
    }

    public static DynamicObject save(String entityName, Object... keyValues) {
        // Stored as soon as it is filled, and the same instance is returned.
        DynamicObject object = fill(new DynamicObject(entityName), keyValues);
        SaveServiceHelper.update(new DynamicObject[] {object});
        return object;
    }

    private static DynamicObject fill(DynamicObject object, Object... keyValues) {
        // Arguments alternate name and value: ("number", "PRO-1") sets number to PRO-1. Names must
        // be strings, and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }
}
