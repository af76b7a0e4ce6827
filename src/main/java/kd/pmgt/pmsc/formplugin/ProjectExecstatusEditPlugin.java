/*
 * Drives the edit form of a project status change bill. When a project is chosen, it rejects
 * projects that already have another unchecked bill, copies the project's current status into
 * prestatus, presets or unlocks newstatus, takes currency and budget control mode from the project
 * approval, and rebuilds the stage entry from the project's pmas_prostatus records. Choosing a
 * financial or business close in newstatus validates the choice and mirrors it onto the
 * implementation-stage row, adding that row if it is missing; choosing any other value undoes the
 * mirror. beforeF7Select narrows the newstatus choices, beforeBindData defaults the year, and
 * afterBindData re-applies the status presets for temp-saved bills and refreshes each stage's
 * previous percent.
 */
package kd.pmgt.pmsc.formplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmas.business.helper.ProjectExecstatusHelper;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

/**
 * 项目状态定义变更单编辑插件
 *
 */
public class ProjectExecstatusEditPlugin extends AbstractPmscBillPlugin implements BeforeF7SelectListener {


    /**
     * Entity key of the status base data. It is used to load the financial-close status by number
     * and to build the newstatus picker filter.
     */
    private static final String PROSTATUS_FORM_KEY = "bd_projectstatus";
    private static final String NUMBER = "number";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "project":
                changeProject(changeData);
                break;
            case "newstatus":
                changeNewStatus(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Runs three checks in order. A failed reference check clears a financial close. A business
     * close is cleared unless prestatus is financial close. Any close status is then mirrored to
     * the implementation-stage rows. Example: prestatus financial close, user picks business
     * close, so the second check passes and every implementation-stage row gets stagenewstatus set
     * to business close and locked.
     */
    private void changeNewStatus(ChangeData changeData) {
        DynamicObject newValue = (DynamicObject)changeData.getNewValue();
        boolean addEntry = true;
        if (newValue != null && StringUtils.equals(newValue.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
            Boolean checkResult = ProjectExecstatusHelper.checkReference(getView());
            // Only an explicit FALSE clears the choice; a null or TRUE result lets it stand.
            if (Boolean.FALSE.equals(checkResult)) {
                // The reset is wrapped in beginInit/endInit so that clearing newstatus does not
                // run this handler again.
                getModel().beginInit();
                getModel().setValue("newstatus", null);
                getModel().endInit();
                return;
            }
        }

        if (newValue != null && StringUtils.equals(newValue.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
            DynamicObject preStatus = (DynamicObject) getModel().getValue("prestatus");
            if (preStatus == null || !preStatus.getString(NUMBER).equals(ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("必须在财务关闭的前提下，才允许业务关闭。",
                        "ProjectExecstatusEditPlugin_17", "pmgt-pmsc-formplugin", new Object[0]));
                getModel().beginInit();
                getModel().setValue("newstatus", null);
                getModel().endInit();
                return;
            }
        }

        if (newValue != null && (StringUtils.equals(newValue.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                || StringUtils.equals(newValue.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue()))) {
            // Every row whose stage is the implementation stage gets the new status and is locked,
            // and addEntry turns false so no row is appended.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity != null && !entryEntity.isEmpty()) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
                    String stageNumber = entry.getDynamicObject("projectstage").getString(NUMBER);
                    if (StringUtils.equals(stageNumber, ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue())) {
                        getModel().beginInit();
                        getModel().setValue("stagenewstatus", newValue, i);
                        getModel().endInit();
                        getView().updateView("stagenewstatus", i);
                        getView().setEnable(false, i, new String[] { "stagenewstatus" });
                        addEntry = false;
                    }
                }
            }
            // With no implementation-stage row present, one is appended from the first matching
            // pmas_prostatus record for this project. The index is read before createNewEntryRow,
            // so it is the new row's index: with 3 rows, index is 3 and the new row is the fourth.
            if (addEntry) {
                DynamicObject project = (DynamicObject) getModel().getValue("project");
                QFilter projectPkFilter = new QFilter("project", "=", project.getPkValue());
                QFilter proStageNumFilter = new QFilter("projectstage.number", "=", ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue());
                DynamicObject[] stageObj = BusinessDataServiceHelper.load("pmas_prostatus",
                        "project, projectstage, projectstatus, remarks, stagename, proapproval",
                        new QFilter[] {projectPkFilter, proStageNumFilter});
                if (stageObj != null && stageObj.length > 0) {
                    int index = getModel().getEntryRowCount("entryentity");
                    getModel().createNewEntryRow("entryentity");
                    getModel().setValue("projectstage", stageObj[0].getDynamicObject("projectstage"), index);
                    getModel().setValue("stageprestatus", stageObj[0].getDynamicObject("projectstatus"), index);
                    getModel().beginInit();
                    getModel().setValue("stagenewstatus", newValue, index);
                    getModel().endInit();
                    getView().updateView("stagenewstatus", index);
                    getView().setEnable(false, index, new String[] { "stagenewstatus" });
                }
            }
        } else {
            // Any other status, including null, clears and unlocks the implementation-stage rows
            // that still hold a business or financial close.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            if (entryEntity != null && entryEntity.size() > 0) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
                    String stageNumber = entry.getDynamicObject("projectstage").getString(NUMBER);
                    DynamicObject newStatus = entry.getDynamicObject("stagenewstatus");
                    if (newStatus != null && StringUtils.equals(stageNumber, ProjectStageEnum.IMPLEMENTATIONSTAGE_S.getValue())
                            && (StringUtils.equals(newStatus.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())
                            || StringUtils.equals(newStatus.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue()))) {
                        getModel().beginInit();
                        getModel().setValue("stagenewstatus", null, i);
                        getModel().endInit();
                        getView().setEnable(true, i, new String[]{ "stagenewstatus" });
                        getView().updateView("stagenewstatus", i);
                    }
                }
            }
        }
    }

    /**
     * The stage entry is deleted first in every case, so switching projects never keeps rows from
     * the previous project.
     */
    private void changeProject(ChangeData changeData) {
        DynamicObject project = (DynamicObject) changeData.getNewValue();
        getModel().deleteEntryData("entryentity");
        if (project == null) {
            getModel().setValue("prestatus", null);
            getModel().setValue("newstatus", null);
            this.getView().setEnable(true, new String[] { "newstatus" });
        } else {
            // 校验是否有未审核的项目状态变更单
            QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            // Excludes the bill being edited, so an already saved bill does not find itself.
            // Results are ordered by auditdate descending, and the tip names the first one.
            QFilter execFilter = new QFilter("id", "!=", getModel().getDataEntity().getPkValue());
            String  selectProperties = String.join(",", "billno");
            DynamicObject[] projectExecStatusArray = BusinessDataServiceHelper.load("pmsc_projectexecstatus", selectProperties, new QFilter[]{statusFilter,projectFilter,execFilter}, "auditdate desc");
            if (projectExecStatusArray.length > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前项目存在未审核的项目状态变更单“%s”。","ProjectExecstatusEditPlugin_14","pmgt-pmsc-formplugin",new Object[0]),projectExecStatusArray[0].getString("billno")));
                // Clearing project here triggers propertyChanged again with null, which takes the
                // null branch and resets prestatus and newstatus.
                getModel().setValue("project", null);
                return;
            }

            DynamicObject proStatus = project.getDynamicObject("prostatus");
            getModel().setValue("prestatus", proStatus);
            // When the project is business-closed, the only allowed next status is financial
            // close. That status is loaded by number, set and locked; otherwise newstatus is
            // cleared and left editable.
            if (proStatus != null && StringUtils.equals(proStatus.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
                DynamicObject newStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_FORM_KEY, "id",
                        new QFilter[]{new QFilter(NUMBER, "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue())});
                getModel().setValue("newstatus", newStatus);
                this.getView().setEnable(false, new String[] { "newstatus" });
            } else {
                getModel().setValue("newstatus", null);
                this.getView().setEnable(true, new String[] { "newstatus" });
            }

            DynamicObject projectApproval = BudgetCtrlHelper.getProjectApproval(project);
            // Currency and budget control mode are copied only when an approval exists; otherwise
            // their current values stay.
            if (projectApproval != null) {
                getModel().setValue("currency", projectApproval.get("currencyfield"));
                getModel().setValue("budgetcontrolmode", projectApproval.get("budgetcontrolmode"));
            }

            projectFilter = new QFilter("project", "=", project.getPkValue());
            DynamicObjectCollection proStageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(
                    "entryentity");
            selectProperties = String.join(",", "projectstage",
                    "statuspercent");
            // Sorting by projectstage.serial makes the entry rows follow stage order.
            DynamicObject[] proStatusArray = BusinessDataServiceHelper.load("pmas_prostatus", selectProperties,
                    projectFilter.toArray(), "projectstage.serial");
            if (proStatusArray.length > 0) {
                // One id per loaded record is generated in a single call and assigned by position.
                // Previous and latest percent both start at the stage's current statuspercent.
                long[] ids = DB.genLongIds("t_pmsc_projectstatusentry", proStatusArray.length);
                for (int i = 0; i < proStatusArray.length; i++) {
                    proStatus = proStatusArray[i];
                    DynamicObject proStageEntry = proStageCollection.addNew();
                    proStageEntry.set("id", ids[i]);
                    DynamicObject currentEntryProjectStage = proStatus.getDynamicObject("projectstage");
                    proStageEntry.set("projectstage", currentEntryProjectStage);
                    proStageEntry.set("previouspercent", proStatus.getBigDecimal("statuspercent"));
                    proStageEntry.set("latestpercent", proStatus.getBigDecimal("statuspercent"));
                }
                // Rows were added straight to the data entity collection, so the entry cache and
                // view must be refreshed for them to show.
                this.getModel().updateEntryCache(proStageCollection);
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three fields share this listener, but beforeF7Select only acts on newstatus.
        BasedataEdit newStatusControl = this.getControl("newstatus");
        newStatusControl.addBeforeF7SelectListener(this);
        BasedataEdit projectControl = this.getControl("project");
        projectControl.addBeforeF7SelectListener(this);
        BasedataEdit stageNewStatusControl = this.getControl("stagenewstatus");
        stageNewStatusControl.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String propName = beforeF7SelectEvent.getProperty().getName();
        // Approval-success and approval-failure statuses are never offered as a new status.
        List<String> excludeProStatus = Stream.of(
                ProjectStatusEnum.APPROVAL_SUCC.getValue(),
                ProjectStatusEnum.APPROVAL_FAIL.getValue()).collect(Collectors.toList());
        switch (propName) {
            case "newstatus":
                DynamicObject project = getModel().getDataEntity().getDynamicObject("project");
                DynamicObject preStatus = getModel().getDataEntity().getDynamicObject("prestatus");
                if (project == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。",
                            "ProjectExecstatusEditPlugin_1", "pmgt-pmsc-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                } else {
                    // Example: with prestatus financial close, the filter becomes number not in
                    // {approval success, approval failure, financial close} and id in the ids of
                    // business close and in-approval. With any other prestatus, only that status
                    // and the two approval outcomes are excluded.
                    QFilter statusFilter = null;
                    if (preStatus != null) {
                        if (StringUtils.equals(preStatus.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                            QFilter qFilter = new QFilter(NUMBER, "=", ProjectStatusEnum.BUSSINESS_CLOSE.getValue());
                            qFilter.or(NUMBER, "=", ProjectStatusEnum.APPROVAL_IN.getValue());
                            DynamicObject[] newStatus = BusinessDataServiceHelper.load(PROSTATUS_FORM_KEY,
                                    "id", new QFilter[] { qFilter });
                            if (newStatus.length > 0) {
                                Set<Long> statusIds = Arrays.stream(newStatus).map(o ->
                                        Long.parseLong(o.getPkValue().toString())
                                ).collect(Collectors.toSet());
                                statusFilter = new QFilter("id", "in", statusIds);
                            }
                        }
                        // excludeProStatus comes from Collectors.toList, so it is mutable here.
                        excludeProStatus.add(preStatus.getString(NUMBER));
                    }
                    // If the in-filter loaded no ids, only the not-in filter applies.
                    QFilter filter = new QFilter(NUMBER, "not in", excludeProStatus);
                    if (statusFilter != null) {
                        filter.and(statusFilter);
                    }
                    ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                    showParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The year defaults to the current date only for bills that are not yet checked and have
        // no year set.
        String billStatus = (String) getModel().getValue("billstatus");
        if (!StringUtils.equals(billStatus, StatusEnum.CHECKED.getValue())) {
            Object year = getModel().getValue("year");
            if (year == null) {
                getModel().setValue("year", new Date());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        String billStatus = (String) getModel().getValue("billstatus");
        // For temp-saved bills, the project's current status is read again on open. A financial
        // close shows a tip and clears the project; a business close presets and locks newstatus
        // to financial close, as changeProject does.
        if (project != null && StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
            DynamicObject proStatus = project.getDynamicObject("prostatus");
            if (proStatus != null && StringUtils.equals(proStatus.getString(NUMBER), ProjectStatusEnum.FINANCIAL_CLOSE.getValue())) {
                this.getView().showTipNotification(ResManager.loadKDString("当前项目已业务关闭，无法再更改其他状态。",
                        "ProjectExecstatusEditPlugin_15", "pmgt-pmsc-formplugin", new Object[0]));
                getModel().setValue("project", null);
            } else {
                getModel().setValue("prestatus", proStatus);
                if (proStatus != null && StringUtils.equals(proStatus.getString(NUMBER), ProjectStatusEnum.BUSSINESS_CLOSE.getValue())) {
                    DynamicObject newStatus = BusinessDataServiceHelper.loadSingle(PROSTATUS_FORM_KEY, "id",
                            new QFilter[]{new QFilter(NUMBER, "=", ProjectStatusEnum.FINANCIAL_CLOSE.getValue())});
                    getModel().setValue("newstatus", newStatus);
                    this.getView().setEnable(false, new String[] { "newstatus" });
                }
            }
        }

        // Stage percents are refreshed only for temp-saved bills that have a project.
        if (project != null && StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue())) {
            updateProjectStageStatusEntry();
        }
        // Marks the model as unchanged, so the values set automatically during binding do not
        // count as user edits.
        getModel().setDataChanged(false);
    }

    /**
     * For each stage row, loads the stage's statuspercent for the project, counting a missing
     * record as zero. When it differs from previouspercent, it overwrites that value and saves the
     * whole bill once at the end. Example: previouspercent 40 against a stored 60 sets the row to
     * 60 and triggers the save.
     */
    protected void updateProjectStageStatusEntry() {

        boolean needSave = false;
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        DynamicObjectCollection projectStageStatusEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject projectStageStatusEntry : projectStageStatusEntries) {
            DynamicObject projectStage = projectStageStatusEntry.getDynamicObject("projectstage");
            QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
            QFilter projectStageFilter = new QFilter("projectstage", "=", projectStage.getPkValue());
            String  selectProperties = String.join(",",
                    "statuspercent");
            DynamicObject projectStatus = BusinessDataServiceHelper.loadSingle("pmas_prostatus", selectProperties,
                    new QFilter[]{projectFilter, projectStageFilter});
            BigDecimal previousPercent = projectStageStatusEntry.getBigDecimal("previouspercent");
            BigDecimal statusPercent = projectStatus != null ? projectStatus.getBigDecimal("statuspercent") : BigDecimal.ZERO;
            if (previousPercent.compareTo(statusPercent) != 0) {
                needSave = true;
                projectStageStatusEntry.set("previouspercent", statusPercent);
            }
        }
        // The cache and view are refreshed even when no row changed.
        this.getModel().updateEntryCache(projectStageStatusEntries);
        this.getView().updateView("entryentity");
        if (needSave) {
            // A single update writes all changed rows, and only when at least one percent
            // differed.
            SaveServiceHelper.update(getModel().getDataEntity());
        }
    }
}
