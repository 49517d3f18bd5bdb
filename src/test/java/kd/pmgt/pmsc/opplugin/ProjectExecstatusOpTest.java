/*
 * Drives ProjectExecstatusOp through OperationRunner, as the host would, on data stored by the
 * example's seed, and checks three things: refusals on the bill itself, status and percent moves
 * on audit and unaudit, and what the budget service holds afterwards. Each test seeds its own
 * project and reads results back from storage or from BgControlService rather than from the bill
 * in memory. The service's maps are static and outlive a test, but they are keyed by record and
 * item pk, so each seed's records stay apart.
 */
package kd.pmgt.pmsc.opplugin;

import static kd.pmgt.pmsc.example.ProjectExecstatusExample.load;
import static kd.pmgt.pmsc.example.ProjectExecstatusExample.save;
import static kd.pmgt.pmsc.example.ProjectExecstatusExample.seed;
import static kd.pmgt.pmsc.example.ProjectExecstatusExample.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import bgcontrol.BgControlService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.OperationRunner;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.StageStatusHelper;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;

/**
 * Runs change bills through the plug-in as the host does, on the example's seeded project.
 */
class ProjectExecstatusOpTest {

    private static final String BILL_FORMID = "pmsc_projectexecstatus";

    /**
     * A new plug-in is made for each call, so no plug-in state carries from one operation to the
     * next; null means the operation went through, otherwise the cancel message comes back.
     */
    private static String run(String operationKey, DynamicObject bill) {
        return OperationRunner.run(new ProjectExecstatusOp(), operationKey, bill);
    }

    private static void runAll(DynamicObject bill, String... operationKeys) {
        for (String operationKey : operationKeys) {
            // The operation key is the assertion message, so a failure names the step that was
            // refused.
            assertNull(run(operationKey, bill), operationKey);
        }
    }

    private static DynamicObject newBill(DynamicObject project, String billno) {
        // The bill has only a billno and a project: no budget rows, stage rows or statuses. A null
        // project gives a bill that the checks below let through.
        DynamicObject bill = new DynamicObject(BILL_FORMID);
        bill.set("billno", billno);
        bill.set("project", project);
        return bill;
    }

    /**
     * Each stage record of the bill's project as "number status percent WBS-percent", in stage order.
     */
    private static List<String> stages(DynamicObject bill) {
        // For the seeded initiation stage this yields "01 10 40 40": stage number, status number
        // (10 is executing), statuspercent, then the percent of the first WBS row linked to the
        // stage record.
        return Arrays.stream(load(StageStatusHelper.PROSTATUS_FORMID, "project",
            bill.getDynamicObject("project").getPkValue()))
            .map(stage -> stage.getDynamicObject("projectstage").getString("number") + " "
                + stage.getDynamicObject("projectstatus").getString("number") + " " + stage.getBigDecimal("statuspercent")
                + " " + load(StageStatusHelper.WBS_FORMID, "prostatus", stage.getPkValue())[0].getBigDecimal("percent"))
            .collect(Collectors.toList());
    }

    private static DynamicObject project(DynamicObject bill) {
        // Loaded again by pk so assertions see the stored status and close reason, not the object
        // held on the bill.
        return BusinessDataServiceHelper.loadSingle(bill.getDynamicObject("project").getPkValue(),
            StageStatusHelper.PROJECT_FORMID);
    }

    private static DynamicObject approval(DynamicObject bill) {
        // Only an approval whose billstatus is CHECKED is found; setting billstatus to "A" makes
        // this return null.
        return BudgetCtrlHelper.getProjectApproval(bill.getDynamicObject("project"));
    }

    private static String recordFigures(Object relateBillId) {
        // The budget record is found by relatebillid, the pk of its bill as a string, and its
        // holding is read from the service, for example "1000 under submitoccupy, open" right
        // after seed.
        return BgControlService.figures(load("pmco_budgetrecord", "relatebillid", relateBillId)[0].getPkValue());
    }

    /**
     * Each real row of the approval as "amount budget-of-its-item".
     */
    private static List<String> realRows(DynamicObject bill) {
        // Right after seed this gives "600 1000" and "400 1000": each row's amount and its item's
        // budget in the service.
        return approval(bill).getDynamicObjectCollection("realbudgetentry").stream()
            .map(row -> row.getBigDecimal("realundertakeamt") + " "
                + BgControlService.budget(row.getDynamicObject("realbudgetitem").getPkValue()))
            .collect(Collectors.toList());
    }

    @Nested
    class BillChecks {

        @Test
        void saveIsRefusedWhileAnotherBillOfTheProjectIsNotAudited() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            runAll(bill, "save");
            // After save, the first bill is stored with billstatus "A", and that open bill is what
            // blocks the second bill below.
            assertEquals("A", BusinessDataServiceHelper.loadSingle(bill.getPkValue(), BILL_FORMID).getString("billstatus"));
            DynamicObject second = newBill(bill.getDynamicObject("project"), "PES-2");
            assertEquals("存在未审核的项目状态变更单，无法再次变更项目状态。", run("save", second));
            // The refused bill never gets a pk, so a refused save stores nothing.
            assertNull(second.getPkValue());
            // A bill with no project skips every check.
            runAll(newBill(null, "PES-3"), "save");
        }

        @Test
        void submitNeedsTheBalanceToEqualTheBudgetRows() {
            // 100.00 against rows of 60 and 40 passes.
            runAll(seed(BudgetCtlModeEnum.CONTROLANDOCCUPY), "save", "submit");
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            bill.set("budgetbalance", new BigDecimal("90"));
            runAll(bill, "save");
            assertEquals("总预算余额与返还余额合计不等，请调整后再提交。", run("submit", bill));
            DynamicObject noProject = newBill(null, "PES-4");
            noProject.set("budgetbalance", BigDecimal.TEN);
            // A bill without a project passes submit even with a balance of 10 and no budget rows.
            runAll(noProject, "save", "submit");
        }

        @Test
        void onlyTheNewestBillMayBeUnaudited() {
            DynamicObject older = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            runAll(older, "save", "submit", "audit");
            DynamicObject newer = newBill(older.getDynamicObject("project"), "PES-5");
            // The newer bill is on the same project and is audited after the older one, which
            // makes the older one no longer the newest.
            runAll(newer, "save", "submit", "audit");
            // The refusal is prefixed with the older bill's billno.
            assertEquals(older.getString("billno") + "：存在新的项目状态变更单，不允许反审核。", run("unaudit", older));
            runAll(newer, "unaudit");
        }
    }

    @Nested
    class Statuses {

        @Test
        void auditAppliesTheNewPercentsAndStatuses() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            runAll(bill, "save", "submit", "audit");
            // Number "30" is FINANCIAL_CLOSE, the bill's newstatus; no close reason is set for it.
            assertEquals("30", project(bill).getDynamicObject("status").getString("number"));
            assertNull(project(bill).getString("closereason"));
            // The second row has no new stage status, so its stage keeps its own.
            assertEquals(List.of("01 20 100 100", "02 10 20 20"), stages(bill));
        }

        @Test
        void unauditPutsThePreviousPercentsAndStatusesBack() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            runAll(bill, "save", "submit", "audit");
            // The implementation stage is moved to 30 outside the bill, so the unaudit below shows
            // whether that stage's status is touched.
            StageStatusHelper.changeStatus(project(bill), ProjectStageEnum.IMPLEMENTATION,
                ProjectStatusEnum.FINANCIAL_CLOSE, false);
            runAll(bill, "unaudit");
            // The project goes back to "10", the bill's prestatus; the first stage gets back 10
            // and 40, and the second gets back only its 0 percent.
            assertEquals("10", project(bill).getDynamicObject("status").getString("number"));
            // The second row has no previous stage status, so its stage is left as it is.
            assertEquals(List.of("01 10 40 40", "02 30 0 0"), stages(bill));
        }

        @Test
        void businessCloseGivesReason02() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            bill.set("newstatus", status(ProjectStatusEnum.BUSSINESS_CLOSE));
            runAll(bill, "save", "submit", "audit");
            // "02" is the close reason for a new status of business close, and unaudit clears it.
            assertEquals("02", project(bill).getString("closereason"));
            runAll(bill, "unaudit");
            assertNull(project(bill).getString("closereason"));
        }

        @Test
        void withoutApprovalAuditAndUnauditStillMoveThePercents() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            DynamicObject approval = approval(bill);
            // With billstatus "A", no audited approval exists, so no budget step can find one.
            approval.set("billstatus", "A");
            SaveServiceHelper.update(new DynamicObject[] {approval});
            // Previous percents of 1 differ from the seeded 40 and 0, so the value unaudit puts
            // back shows it came from the bill's rows.
            bill.getDynamicObjectCollection("entryentity").forEach(row -> row.set("previouspercent", BigDecimal.ONE));
            runAll(bill, "save", "submit", "audit");
            assertEquals(List.of("01 20 100 100", "02 10 20 20"), stages(bill));
            runAll(bill, "unaudit");
            assertEquals(List.of("01 10 1 1", "02 10 1 1"), stages(bill));
        }
    }

    @Nested
    class Budget {

        @Test
        void occupyModeExecutesAndClosesOnAuditAndOccupiesAgainOnUnaudit() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            String approvalId = approval(bill).getPkValue().toString();
            runAll(bill, "save", "submit", "audit");
            // Occupy mode: audit turns the approval's record from "submitoccupy, open" into
            // auditclose and closed, keeping 1000; unaudit restores the seeded state.
            assertEquals("1000 under auditclose, closed", recordFigures(approvalId));
            runAll(bill, "unaudit");
            assertEquals("1000 under submitoccupy, open", recordFigures(approvalId));
        }

        @Test
        void adjustModeReplacesTheRealRowsAndMovesTheItemBudgets() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDADJUST);
            runAll(bill, "save", "submit", "audit");
            // Adjust mode: the real rows take the bill's 60 and 40, and each item budget drops by
            // its row, 1000 - 60 = 940 and 1000 - 40 = 960; unaudit adds them back to 1000.
            assertEquals(List.of("60 940", "40 960"), realRows(bill));
            runAll(bill, "unaudit");
            assertEquals(List.of("60 1000", "40 1000"), realRows(bill));
        }

        @Test
        void twoAuditedOutBudgetBillsChooseTheValidOneInItsOwnMode() {
            // Runs once per mode of the out-budget bill, each time on a newly seeded project whose
            // approval is in occupy mode.
            for (BudgetCtlModeEnum validBillMode : BudgetCtlModeEnum.values()) {
                DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
                String approvalId = approval(bill).getPkValue().toString();
                DynamicObject validBill = null;
                // Two audited out bills are stored, isvalid "0" then "1"; validBill ends up as the
                // "1" bill, the only one given a budget record, occupying 300.
                for (String valid : new String[] {"0", "1"}) {
                    validBill = save(ProjectExecstatusOp.OUTBUDGET_FORMID, "project", bill.get("project"),
                        "sourcetype", "out", "billstatus", "C", "isvalid", valid, "budgetcontrolmode", validBillMode.getValue());
                }
                DynamicObject validRecord = save("pmco_budgetrecord", "billno", "BR-OUT",
                    "relatebillid", validBill.getPkValue().toString(), "amount", new BigDecimal(300));
                BgControlService.requestBudget(validRecord, "submitoccupy");
                runAll(bill, "save", "submit", "audit");
                // Only a valid bill in occupy mode is executed and closed; the approval's record is left.
                assertEquals(validBillMode == BudgetCtlModeEnum.CONTROLANDOCCUPY ? "300 under auditclose, closed"
                    : "300 under submitoccupy, open", recordFigures(validBill.getPkValue().toString()));
                // In both modes the approval's record stays untouched, so a valid out bill takes
                // the approval's place.
                assertEquals("1000 under submitoccupy, open", recordFigures(approvalId));
            }
        }

        @Test
        void aBillWithoutBudgetRowsLeavesTheRealRows() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDADJUST);
            bill.getDynamicObjectCollection("budgetentry").clear();
            // A balance of 0 matches the empty budget rows, so submit passes even though no rows
            // exist.
            bill.set("budgetbalance", BigDecimal.ZERO);
            runAll(bill, "save", "submit", "audit");
            // Without budget rows, adjust mode leaves the real rows at 600 and 400 and the item
            // budgets at 1000.
            assertEquals(List.of("600 1000", "400 1000"), realRows(bill));
        }

        @Test
        void aRefusalOfTheBudgetServiceFailsTheAudit() {
            DynamicObject bill = seed(BudgetCtlModeEnum.CONTROLANDOCCUPY);
            runAll(bill, "save", "submit");
            DynamicObject record = load("pmco_budgetrecord", "relatebillid", approval(bill).getPkValue().toString())[0];
            // Closing the approval's record directly in the service makes its next request
            // refused.
            BgControlService.closeBudget(record, "auditclosereturn");
            // A refusal here surfaces as a thrown KDBizException with the service's reason, not as
            // a cancel message.
            KDBizException failure = assertThrows(KDBizException.class, () -> run("audit", bill));
            assertEquals("Budget record " + record.getString("billno") + " is closed.", failure.getMessage());
        }
    }
}
