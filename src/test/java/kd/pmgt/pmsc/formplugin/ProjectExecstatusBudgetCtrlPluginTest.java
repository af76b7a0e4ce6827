/*
 * Checks how the status change bill fills its budget panels when financial close is chosen: usage
 * rows, remaining amounts and rates, totals, the return balance and the split grid. Each test
 * stores fixture records with record and addRow, sets a new status on the bill and asserts on the
 * model. The cases are a budget-controlled approval (usage from control records), a split keyed by
 * description, an approval without control (usage from performed amounts at currency precision),
 * and a project with no approval at all.
 */
package kd.pmgt.pmsc.formplugin;

import static kd.pmgt.pmsc.example.ProjectExecstatusExample.record;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

class ProjectExecstatusBudgetCtrlPluginTest extends ProjectExecstatusTestSupport {

    /**
     * The OUT code is kept as a constant because most fixtures set it as their budget or source
     * type.
     */
    private static final String OUT = BudgetSourceTypeEnum.OUT.getValue();

    /**
     * Under budget control, usage comes from the total and year control records, and the split
     * weights year usage by each filing row's share.
     */
    @Test
    void financialCloseWithControlBillWeightsYearUsageBySplitShare() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        approval(project, StatusEnum.CHECKED, "budgetcontrolmode", "control", "proyearbudgetamt", amount("1000"),
                "projcetbugamt", amount("5000"), "splittype", SplitTypeEnum.TOTALAMTSPLIT.getValue());
        DynamicObject item = record("bd_budgetitem", "name", "设备费");
        // parent 0 on this perform record is what appears as pid 0 on its usage row.
        DynamicObject perform = record("pmas_projectbudgetperform", "name", "设备采购", "parent", 0L);
        DynamicObject other = record("pmas_projectbudgetperform", "name", "差旅");
        DynamicObject totalCtrl = record("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", OUT,
                "tbudgetamt", amount("3000"));
        addRow(totalCtrl, "tbudgetctrldetail", "budget", perform, "budgetitem", item, "budgetamt", amount("1000"),
                "usageamt", amount("250"));
        // A second control row with budget 0 covers the zero-budget case: its remaining rate stays
        // null rather than being divided by zero.
        addRow(totalCtrl, "tbudgetctrldetail", "budget", other, "budgetitem", record("bd_budgetitem"),
                "budgetamt", amount("0"), "usageamt", amount("0"));
        DynamicObject yearCtrl = record("pmas_ybudgetctrl", "yproject", project, "ybudgettype", OUT, "yyear", new Date(),
                "ybudgetamt", amount("800"));
        addRow(yearCtrl, "ybudgetctrldetail", "budget", perform, "budgetamt", amount("800"), "usageamt", amount("500"));
        DynamicObject filing = record("pmco_budgetrecord", "project", project, "isvalid", "1");
        // Filing rows of 300 and 700 out of 1000 take shares of 0.3 and 0.7 of the year usage of
        // 500, which gives 150 and 350.
        addRow(filing, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", "A", "realundertakeamt", amount("300"));
        addRow(filing, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", "B", "realundertakeamt", amount("700"));
        FormView view = openWith(project);

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);

        DynamicObject used = view.getModel().getEntryRowEntity("outbudgetusedentry", 0);
        assertEquals(perform.getPkValue(), used.getPkValue());
        assertEquals(0L, used.get("pid"));
        // Remaining is 1000 - 250 = 750, and the rate 750 / 1000 keeps ten decimal places. The
        // scale matters because BigDecimal equals compares scale as well as value.
        assertEquals(amount("750"), used.get("outremainamt"));
        assertEquals(new BigDecimal("0.7500000000"), used.get("outremainrate"));
        // yearmainamt is the year control's 800 less its usage of 500.
        assertEquals(amount("300"), used.get("yearmainamt"));
        assertNull(view.getModel().getValue("outremainrate", 1));
        // 3000 is the total control's tbudgetamt, and 800 comes from the year control.
        assertEquals(amount("3000"), view.getModel().getValue("prooutbudgetsumamt"));
        assertEquals(amount("800"), view.getModel().getValue("outamount"));
        // 1000 - 800 + 300
        assertEquals(amount("500"), view.getModel().getValue("returnbalance"));
        assertEquals(List.of("150.0000000000", "350.0000000000"), splitUsed(view));
        // The usage tree grid is left expanded.
        assertFalse(view.<TreeEntryGrid>getControl("outbudgetusedentry").getCollapse());
        // The first client call sets the split period mask. A total-amount split shows years only,
        // while the multiamtsplit case in the next test gets YYYY-MM.
        assertArrayEquals(new Object[] { "splitundertakeperiod", "mask", "YYYY" }, (Object[]) view.clientCalls.get(0)[2]);

        // without control the split is not built
        view.getModel().setValue("budgetcontrolmode", BudgetCtlModeEnum.NOTCONTROL.getValue());
        // A status other than financial close empties the usage grid and outamount, so the next
        // choice starts from a cleared bill.
        choose(view, ProjectStatusEnum.APPROVAL_IN);
        assertEquals(0, view.getModel().getEntryRowCount("outbudgetusedentry"));
        assertNull(view.getModel().getValue("outamount"));
        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);
        // The two usage rows come back, but in no-control mode the split grid stays empty.
        assertEquals(2, view.getModel().getEntryRowCount("outbudgetusedentry"));
        assertEquals(0, view.getModel().getEntryRowCount("budgetsplitentry"));
    }

    /**
     * With multiamtsplit, year usage goes to filing rows whose item and description match the
     * perform record. Row A matches perform A and takes all 60; row B matches nothing and gets 0.
     */
    @Test
    void splitByDescriptionKeysUsageByItemAndDescription() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        approval(project, StatusEnum.CHECKED, "budgetcontrolmode", "control", "splittype", "multiamtsplit");
        DynamicObject item = record("bd_budgetitem");
        DynamicObject perform = record("pmas_projectbudgetperform", "name", "A");
        DynamicObject totalCtrl = record("pmas_totalbudgetctrl", "tproject", project, "tbudgettype", OUT);
        addRow(totalCtrl, "tbudgetctrldetail", "budget", perform, "budgetitem", item, "budgetamt", amount("100"));
        DynamicObject yearCtrl = record("pmas_ybudgetctrl", "yproject", project, "ybudgettype", OUT, "yyear", new Date());
        addRow(yearCtrl, "ybudgetctrldetail", "budget", perform, "budgetamt", amount("100"), "usageamt", amount("60"));
        DynamicObject filing = record("pmco_budgetrecord", "project", project, "isvalid", "1");
        addRow(filing, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", "A", "realundertakeamt", amount("10"));
        addRow(filing, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", "B", "realundertakeamt", amount("10"));
        FormView view = openWith(project);

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);

        assertEquals(List.of("60.0000000000", "0.0000000000"), splitUsed(view));
        assertArrayEquals(new Object[] { "splitundertakeperiod", "mask", "YYYY-MM" }, (Object[]) view.clientCalls.get(0)[2]);
    }

    /**
     * Without budget control, usage comes from OUT-source budget perform records. The split
     * spreads the performed amount over the matching out-budget rows, rounded to the currency's
     * two decimals.
     */
    @Test
    void financialCloseWithoutControlBillSplitsPerformedAmountAtCurrencyPrecision() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        approval(project, StatusEnum.CHECKED, "currencyfield", record("bd_currency", "amtprecision", 2),
                "proyearbudgetamt", amount("1000"), "projcetbugamt", amount("5000"), "splittype", "multiamtsplit");
        DynamicObject item = record("bd_budgetitem");
        record("pmas_projectbudgetperform", "project", project, "sourcetype", OUT, "name", "设备采购",
                "budgetitem", item, "budgetamount", amount("300"), "performamt", amount("100"));
        // a top-level item that no split row describes
        record("pmas_projectbudgetperform", "project", project, "sourcetype", OUT, "name", "差旅",
                "budgetitem", item, "budgetamount", amount("50"), "performamt", amount("20"));
        // The TOTAL-source budget supplies the 2000 shown in prooutbudgetsumamt, while
        // projcetbugamt 5000 is copied from the approval.
        record("pmas_totalbudget", "project", project, "isvalid", "1", "sourcetype",
                BudgetSourceTypeEnum.TOTAL.getValue(), "totalamount", amount("2000"));
        DynamicObject outBudget = record("pmas_outbudget", "project", project, "isvalid", "1", "sourcetype", OUT,
                "year", new Date(), "totalamount", amount("800"));
        // Three equal rows of 100 each make the rounding remainder visible in the split; 33.33 +
        // 33.33 + 33.34 adds back to exactly 100.00.
        for (int i = 0; i < 3; i++) {
            addRow(outBudget, "realbudgetentry", "realbudgetitem", item, "realprobudgetname", "设备采购",
                    "realundertakeamt", amount("100"));
        }
        FormView view = openWith(project);

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);

        // Remaining on the first usage row is its budget of 300 less the 100 performed.
        assertEquals(amount("200"), view.getModel().getValue("outremainamt", 0));
        assertEquals(amount("5000"), view.getModel().getValue("projcetbugamt"));
        assertEquals(amount("2000"), view.getModel().getValue("prooutbudgetsumamt"));
        assertEquals("multiamtsplit", view.getModel().getValue("splittype"));
        assertEquals(amount("200"), view.getModel().getValue("returnbalance"));
        // 100 x 100 / 300 = 33.33 each; the 0.01 left over goes on the last of the equal rows,
        // and 差旅 writes no row of 设备采购
        assertEquals(List.of("33.33", "33.33", "33.34"), splitUsed(view));
    }

    /**
     * With no approval, checkReference finds nothing unchecked, so no tip appears; the budget
     * panels are hidden instead of filled.
     */
    @Test
    void financialCloseWithoutApprovalHidesBudgetPanels() {
        FormView view = openWith(project(ProjectStatusEnum.APPROVAL_SUCC));

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);

        assertFalse(view.visible.get("budgetsplitpanel"));
        assertFalse(view.visible.get("outbudgetpanel"));
        assertTrue(view.tips.isEmpty());
    }

    /**
     * The scale follows the string, so amount("750") is equal only to a value of scale 0 under
     * BigDecimal equals.
     */
    private static BigDecimal amount(String value) {
        return new BigDecimal(value);
    }

    private static void addRow(DynamicObject record, String entry, Object... values) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        // The whole record is saved after each added row, so every row is stored before the bill
        // reads it.
        SaveServiceHelper.save(record);
    }

    private static List<String> splitUsed(FormView view) {
        // toPlainString keeps the scale the plugin produced, so the expected strings carry its
        // exact decimals: ten places under control, currency precision without it.
        return view.getModel().getEntryEntity("budgetsplitentry").stream()
                .map(row -> row.getBigDecimal("splitusedamt").toPlainString()).collect(Collectors.toList());
    }
}
