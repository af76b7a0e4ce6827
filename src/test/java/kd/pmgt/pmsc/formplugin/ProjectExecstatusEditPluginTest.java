/*
 * Checks the edit plugin of the project status change bill. It covers a new bill's defaults, what
 * selecting a project fills in, and when a project is refused. It also covers how the chosen
 * status drives the stage grid and which statuses the new-status picker offers. Finally it covers
 * how a saved draft is rechecked and resynced on reopening, where a save happens only if a stored
 * previous percent differs.
 */
package kd.pmgt.pmsc.formplugin;

import static kd.pmgt.pmsc.example.ProjectExecstatusExample.record;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.Year;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

class ProjectExecstatusEditPluginTest extends ProjectExecstatusTestSupport {

    /**
     * The implementation stage number, used to find that stage's row and to check it.
     */
    private static final String IMPLEMENTATION = ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue();

    /**
     * A new bill defaults the year and the TEMPSAVE status and marks the page cache init, all
     * without marking the model as changed.
     */
    @Test
    void newBillDefaultsYearAndIsNotChanged() {
        FormView view = FormView.open(FORM_ID, null);

        Date year = (Date) view.getModel().getValue("year");
        // Only the year part is compared, in the system time zone.
        assertEquals(Year.now().getValue(), year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        assertEquals(StatusEnum.TEMPSAVE.getValue(), view.getModel().getValue("billstatus"));
        assertEquals("true", view.getPageCache().get("init"));
        assertFalse(view.getModel().isDataChanged());
    }

    /**
     * Selecting a project copies its status as the previous status, copies the currency, control
     * mode and apply date from its approval, and builds the stage grid from the stage progress
     * records.
     */
    @Test
    void selectProjectFillsStatusesApprovalAndStageGrid() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        stageStatus(project, IMPLEMENTATION, "40");
        stageStatus(project, "PSG01", "100");
        DynamicObject currency = record("bd_currency", "amtprecision", 2);
        approval(project, StatusEnum.CHECKED, "currencyfield", currency, "budgetcontrolmode", "control",
                "projectapplydate", new Date(0));
        FormView view = FormView.open(FORM_ID, null);
        // This usage row is added before the project is set, so the test can show that choosing a
        // project clears it.
        view.getModel().createNewEntryRow("outbudgetusedentry");

        view.getModel().setValue("project", project);

        assertEquals(ProjectStatusEnum.APPROVAL_SUCC.getValue(), number(view.getModel().getValue("prestatus")));
        assertNull(view.getModel().getValue("newstatus"));
        assertTrue(view.enabled.get("newstatus"));
        assertEquals(currency.getPkValue(), ((DynamicObject) view.getModel().getValue("currency")).getPkValue());
        assertEquals("control", view.getModel().getValue("budgetcontrolmode"));
        assertEquals(new Date(0), view.getModel().getValue("projectapplydate"));
        assertEquals(0, view.getModel().getEntryRowCount("outbudgetusedentry"));
        DynamicObjectCollection stages = view.getModel().getEntryEntity("entryentity");
        // PSG01 comes first even though the implementation stage was stored first.
        assertEquals(List.of("PSG01", IMPLEMENTATION), stages.stream()
                .map(row -> number(row.get("projectstage"))).collect(Collectors.toList()));
        // Both the previous and the latest percent start from the stored 40.
        assertEquals(new BigDecimal("40"), stages.get(1).get("previouspercent"));
        assertEquals(new BigDecimal("40"), stages.get(1).get("latestpercent"));
        assertTrue(view.tips.isEmpty());
    }

    /**
     * A TEMPSAVE change bill for the same project blocks the selection: the tip names that bill,
     * and project and prestatus stay empty.
     */
    @Test
    void selectProjectWithPendingChangeBillIsRefused() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        record(FORM_ID, "billno", "BG-001", "project", project, "billstatus", StatusEnum.TEMPSAVE.getValue());

        FormView view = openWith(project);

        assertEquals(List.of("当前项目存在未审核的项目状态变更单“BG-001”。"), view.tips);
        assertNull(view.getModel().getValue("project"));
        assertNull(view.getModel().getValue("prestatus"));
    }

    /**
     * A business-closed project gets financial close preset as its new status, with the field
     * locked.
     */
    @Test
    void businessClosedProjectPresetsAndLocksFinancialClose() {
        FormView view = openWith(project(ProjectStatusEnum.BUSSINESS_CLOSE));

        assertEquals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue(), number(view.getModel().getValue("prestatus")));
        assertEquals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue(), number(view.getModel().getValue("newstatus")));
        assertFalse(view.enabled.get("newstatus"));
    }

    /**
     * Financial close sets the implementation stage's new status and locks it. Any other status
     * clears and unlocks it, and a grid with no implementation row gets one added.
     */
    @Test
    void closeStatusGoesIntoImplementationStageAndOtherStatusClearsIt() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        stageStatus(project, IMPLEMENTATION, "40");
        approval(project, StatusEnum.CHECKED);
        FormView view = openWith(project);

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);
        assertEquals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue(), number(view.getModel().getValue("stagenewstatus", 0)));
        // Enabled state is kept per field and row, as field#row.
        assertFalse(view.enabled.get("stagenewstatus#0"));

        choose(view, ProjectStatusEnum.APPROVAL_IN);
        assertNull(view.getModel().getValue("stagenewstatus", 0));
        assertTrue(view.enabled.get("stagenewstatus#0"));

        // a grid without the implementation stage gets its row from pmas_prostatus
        view.getModel().deleteEntryData("entryentity");
        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);
        assertEquals(IMPLEMENTATION, number(view.getModel().getValue("projectstage", 0)));
        assertEquals(ProjectStatusEnum.APPROVAL_SUCC.getValue(), number(view.getModel().getValue("stageprestatus", 0)));
        assertEquals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue(), number(view.getModel().getValue("stagenewstatus", 0)));
        assertFalse(view.enabled.get("stagenewstatus#0"));
    }

    /**
     * With a TEMPSAVE approval, financial close is refused with checkReference's tip. Business
     * close is then refused because the project was not financially closed. Both choices are
     * cleared, and the tips appear in that order.
     */
    @Test
    void refusedCloseStatusesAreCleared() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        approval(project, StatusEnum.TEMPSAVE);
        FormView view = openWith(project);

        choose(view, ProjectStatusEnum.FINANCIAL_CLOSE);
        assertNull(view.getModel().getValue("newstatus"));
        choose(view, ProjectStatusEnum.BUSSINESS_CLOSE);
        assertNull(view.getModel().getValue("newstatus"));
        assertEquals(List.of("当前项目被未审核的立项审批引用，不允许财务关闭。", "必须在财务关闭的前提下，才允许业务关闭。"), view.tips);
    }

    /**
     * With no project the picker returns null and asks for one. Once a project is set,
     * APPROVAL_SUCC and APPROVAL_FAIL are never offered, and neither is the project's current
     * status.
     */
    @Test
    void newStatusListNeedsProjectAndLeavesOutApprovalResultsAndPreviousStatus() {
        FormView view = FormView.open(FORM_ID, null);
        assertNull(view.showF7("newstatus"));
        assertEquals(List.of("请先选择项目。"), view.tips);

        view.getModel().setValue("project", project(ProjectStatusEnum.APPROVAL_IN));
        assertEquals(Set.of(ProjectStatusEnum.FINANCIAL_CLOSE.getValue(), ProjectStatusEnum.BUSSINESS_CLOSE.getValue()),
                numbers(view.showF7("newstatus")));

        view.getModel().setValue("project", project(ProjectStatusEnum.FINANCIAL_CLOSE));
        assertEquals(Set.of(ProjectStatusEnum.BUSSINESS_CLOSE.getValue(), ProjectStatusEnum.APPROVAL_IN.getValue()),
                numbers(view.showF7("newstatus")));
    }

    /**
     * Reopening a draft reads the project's current status again. A business close presets and
     * locks financial close, while a financial-close status makes the bill refuse the project.
     */
    @Test
    void openDraftBillRechecksProjectStatus() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        Object billId = saveBill(project);

        project.set("prostatus", status(ProjectStatusEnum.BUSSINESS_CLOSE));
        SaveServiceHelper.save(project);
        FormView view = FormView.open(FORM_ID, billId);
        assertEquals(ProjectStatusEnum.BUSSINESS_CLOSE.getValue(), number(view.getModel().getValue("prestatus")));
        assertEquals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue(), number(view.getModel().getValue("newstatus")));
        assertFalse(view.enabled.get("newstatus"));

        project.set("prostatus", status(ProjectStatusEnum.FINANCIAL_CLOSE));
        SaveServiceHelper.save(project);
        view = FormView.open(FORM_ID, billId);
        assertEquals(List.of("当前项目已业务关闭，无法再更改其他状态。"), view.tips);
        assertNull(view.getModel().getValue("project"));
        // Clearing the project on a refusal does not mark the model as changed.
        assertFalse(view.getModel().isDataChanged());
    }

    /**
     * Reopening a draft resets each stage row's previous percent from the stored progress and
     * saves the bill only when some row differed.
     */
    @Test
    void openDraftBillResyncsPreviousPercentAndSavesOnlyWhenOneDiffered() {
        DynamicObject project = project(ProjectStatusEnum.APPROVAL_SUCC);
        DynamicObject implementation = stageStatus(project, IMPLEMENTATION, "40");
        Object billId = saveBill(project);

        // Nothing differs from the stored progress here, so this first open does not save.
        FormView.open(FORM_ID, billId);
        // the year defaulted on opening reaches the store only with a save
        assertNull(storedBill(billId).get("year"));

        // Moving 40 to 70 makes row 0 differ from its stored previous percent, which triggers the
        // save on the next open.
        implementation.set("statuspercent", new BigDecimal("70"));
        SaveServiceHelper.save(implementation);
        DynamicObject bill = storedBill(billId);
        DynamicObject closingRow = bill.getDynamicObjectCollection("entryentity").addNew();
        closingRow.set("projectstage", preset("bd_projectstage", "PSG03"));
        // A stage row with 50 but no progress record of its own must be reset to zero.
        closingRow.set("previouspercent", new BigDecimal("50"));
        SaveServiceHelper.save(bill);
        FormView.open(FORM_ID, billId);

        bill = storedBill(billId);
        assertNotNull(bill.get("year"));
        assertEquals(new BigDecimal("70"), bill.getDynamicObjectCollection("entryentity").get(0).get("previouspercent"));
        // a stage without a pmas_prostatus record counts as zero
        assertEquals(BigDecimal.ZERO, bill.getDynamicObjectCollection("entryentity").get(1).get("previouspercent"));
    }

    /** A draft bill of the project, saved without a year. */
    private static Object saveBill(DynamicObject project) {
        FormView view = openWith(project);
        // The defaulted year is cleared, so a year found in the store later shows that a save
        // happened.
        view.getModel().setValue("year", null);
        view.save();
        return view.getModel().getDataEntity().getPkValue();
    }

    private static DynamicObject storedBill(Object billId) {
        // The bill is read back from the store rather than from a view, so assertions see only
        // saved values.
        return BusinessDataServiceHelper.loadSingle(FORM_ID, new QFilter("id", "=", billId).toArray());
    }

    private static Set<String> numbers(DynamicObject[] records) {
        // A set ignores the picker's order and collapses duplicate numbers.
        return Arrays.stream(records).map(record -> record.getString("number")).collect(Collectors.toSet());
    }
}
