/*
 * Rebuilds a form's outward budget usage rows and budget split rows from other project budget
 * records whenever the project or the new project status changes. A rebuild happens only when the
 * new status is financial close and a project approval record exists for the chosen project. If a
 * total budget control bill exists for the project, the usage rows come from its detail lines,
 * year amounts come from the year control bill, and split rows come from the project budget
 * record. Otherwise the rows come from the project's budget perform records and split rows from
 * the valid outward budget of the form's year. Later steps read header fields and row values
 * written by earlier ones, so the order of calls matters.
 */
package kd.pmgt.pmsc.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetCtlModeEnum;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.SplitTypeEnum;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

/**
 * 项目执行状态中有关预算信息的界面插件
 */
public class ProjectExecstatusBudgetCtrlPlugin extends AbstractPmscBillPlugin {

    /**
     * Used only by fullOutBudgetEntryByCtrl, which logs a failure and then rethrows it.
     */
    private static final Log logger = LogFactory.getLog(ProjectExecstatusBudgetCtrlPlugin.class);

    /**
     * 获取业务项目ID对应的立项审批数据信息
     */
    protected DynamicObject getProApproval() {

        Long projectId = (Long) this.getModel().getValue("project_id");
        // A project id of zero means no business project is chosen, so no approval lookup is made
        // and callers get null.
        if (projectId.longValue() == 0L) {
            return null;
        }

        // 业务项目ID过滤条件
        QFilter projectIdFilter = new QFilter("pro", "=", projectId);
        // Loads at most one approval whose pro field equals the project id; callers treat a null
        // result as "no approval" and stop building budget data.
        DynamicObject proApproval = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                new QFilter[] { projectIdFilter });

        return proApproval;
    }

    /**
     * Handles only newstatus and project changes; a change to any other field does nothing here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // A status change always clears every budget field and both entry grids first, whatever
        // the new value, so moving away from financial close leaves them empty.
        if (StringUtils.equals("newstatus", propName)) {
            // 清空预算相关字段，重建项目预算使用记录和预算拆分记录
            this.clearProBudgetInfo();
            // 获取新状态值
            ChangeData changeData = e.getChangeSet()[0];
            // Only the first entry of the change set is read; a null new value stops after the
            // clearing.
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject newStatus = (DynamicObject) newValue;
                String financialCloseId = ProjectStatusEnum.FINANCIAL_CLOSE.getId();
                // Budget rows are rebuilt only when the new status id equals the financial close
                // id; any other status keeps the cleared state.
                if (StringUtils.equals(financialCloseId, newStatus.getString("id"))) {
                    // 获取项目立项审批相关数据
                    DynamicObject proApproval = this.getProApproval();
                    if (proApproval == null) {
                        // With no approval both budget panels are hidden and no rows are built.
                        this.getView().setVisible(Boolean.FALSE, new String[] { "budgetsplitpanel", "outbudgetpanel" });
                        return;
                    }
                    this.updateBudgetInfo(proApproval);
                }
            }
        } else if (StringUtils.equals("project", propName)) {
            // A project change deletes both grids but does not reset the header amounts; they are
            // overwritten only if a rebuild runs below.
            this.getModel().deleteEntryData("outbudgetusedentry");
            this.getModel().deleteEntryData("budgetsplitentry");
            // 获取项目立项审批相关数据
            DynamicObject proApproval = this.getProApproval();
            if (proApproval == null) {
                return;
            }

            // The apply date is copied whenever an approval exists, whether or not the status is
            // financial close.
            this.getModel().setValue("projectapplydate", proApproval.get("projectapplydate"));// 对外财务合作立项时间

            // Read from the data entity rather than from the change event, since the changed field
            // here is the project; a null status means nothing more is built.
            DynamicObject newStatus = this.getModel().getDataEntity().getDynamicObject("newstatus");
            if (newStatus == null) {
                return;
            }

            if (StringUtils.equals(ProjectStatusEnum.FINANCIAL_CLOSE.getId(), newStatus.getString("id"))) {
                this.updateBudgetInfo(proApproval);
            }
        }

    }

    /**
     * 根据业务项目ID对应的立项审批数据信息，更新预算信息
     * @param proApproval 立项审批
     */
    protected void updateBudgetInfo(DynamicObject proApproval) {
        // 默认精度为10
        int amtPrecision = 10;
        // Amount scale defaults to 10 decimals when no currency is set; otherwise the currency's
        // amtprecision is used, for example 2 gives results like 33.33.
        DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision"); // 金额步长（小数位数）
        }
        Long projectId = this.getModel().getDataEntity().getLong("project_id");

        // 若存在项目预算控制单，将项目预算控制单中的控制科目明细行，保存到项目预算使用记录。
        QFilter projectFilter = new QFilter("tproject", "=", projectId);
        // Restricts the control bill lookup to the outward budget source type for this project.
        QFilter budgetTypeFilter = new QFilter("tbudgettype", "=", BudgetSourceTypeEnum.OUT.getValue()); // 对外

        DynamicObject totalBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_totalbudgetctrl",
                new QFilter[] { budgetTypeFilter, projectFilter });
        // The existence of a total budget control bill selects the path: its detail lines feed the
        // usage rows, otherwise the budget perform records do.
        if (totalBudgetCtrl != null) {// 存在

            // 项目预算控制单表体字段循环赋值到项目预算使用记录
            this.fullOutBudgetEntryByCtrl(totalBudgetCtrl, proApproval);
            // 若预算控制方式 不是不控制。直接取年度预算控制单 中的值。
            String controlMode = this.getModel().getDataEntity().getString("budgetcontrolmode");
            // Split rows and returnbalance are produced on this path only when the form's control
            // mode is not the not-control value; in not-control mode the split grid stays empty.
            if (!BudgetCtlModeEnum.NOTCONTROL.getValue().equals(controlMode)) {
                this.fullBudgetSplitEntry(amtPrecision, projectId, proApproval);
            }

        } else {// 不存在，原来的取值

            // 根据项目预算绩效项目表取值更新预算使用记录
            this.fullEntryByBudgetPerform(amtPrecision, proApproval);

        }
    }

    /**
     * 若存在 项目预算控制单，将项目预算控制单中的控制科目明细行，保存到项目预算使用记录。
     * 并从当前年份的年度预算控制单中回填年度预算金额、年度使用金额及年度剩余金额。
     *
     * 项目预算控制单表体字段循环赋值到项目预算使用记录
     */
    private void fullOutBudgetEntryByCtrl(DynamicObject totalBudgetCtrl, DynamicObject proApproval) {
        // Any failure is logged and rethrown unchanged, so the caller sees the same exception.
        try {
            // 给单据的值赋值
            this.getModel().setValue("projcetbugamt", proApproval.get("projcetbugamt"));// 预计收入总金额
            // The header total is taken from the total control bill's tbudgetamt, not from the
            // approval.
            this.getModel().setValue("prooutbudgetsumamt", totalBudgetCtrl.get("tbudgetamt"));//对外预算总金额

            Long projectId = this.getModel().getDataEntity().getLong("project_id");
            QFilter projectFilter = new QFilter("yproject", "=", projectId);

            QFilter budgetTypeFilter = new QFilter("ybudgettype", "=", BudgetSourceTypeEnum.OUT.getValue()); // 对外

            // 根据备案时间，过滤当前年份的年度预算数据。
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
            // An empty year field falls back to the current date; the date is formatted as a
            // four-digit year string and parsed to an int for the year filter.
            Date currentYear = (Date) this.getModel().getValue("year");
            if (currentYear == null) {
                currentYear = new Date();
            }
            int year = Integer.parseInt(sdf.format(currentYear));

            // YEAR(yyear) compares only the year part of the control bill's date field with the
            // chosen year.
            QFilter yearFilter = new QFilter("YEAR(yyear)", "=", year);
            DynamicObject yearBudgetCtrl = BusinessDataServiceHelper.loadSingle("pmas_ybudgetctrl",
                    new QFilter[] { budgetTypeFilter, projectFilter, yearFilter });
            // Without a year control bill outamount keeps whatever it held, and no row gets year
            // amounts.
            if (yearBudgetCtrl != null){
                this.getModel().setValue("outamount", yearBudgetCtrl.get("ybudgetamt"));//对外预算额度
            }

            this.getModel().setValue("proyearbudgetamt", proApproval.get("proyearbudgetamt"));//项目预算总金额

            // 总预算控制单表体数据生成行
            DynamicObjectCollection budgetCtrlDetail = totalBudgetCtrl.getDynamicObjectCollection("tbudgetctrldetail");

            // Rows are appended straight to the model's entry collection, so updateEntryCache
            // below is needed for the model to pick them up.
            DynamicObjectCollection outBudgetUsedEntryCol = this.getModel().getEntryEntity("outbudgetusedentry");
            DynamicObjectType objectType = outBudgetUsedEntryCol.getDynamicObjectType();
            for (DynamicObject detail : budgetCtrlDetail) {
                // Each detail line becomes one usage row whose id is the budget's primary key and
                // whose pid is its parent, which lets the tree grid nest child budgets under their
                // parents.
                outBudgetUsedEntryCol.add(this.buildBudgetEntryByCtrlDetail(detail, objectType));
            }
            this.getModel().updateEntryCache(outBudgetUsedEntryCol);

            // 年度预算控制单回填年度金额
            if (yearBudgetCtrl != null) {
                DynamicObjectCollection details = yearBudgetCtrl.getDynamicObjectCollection("ybudgetctrldetail");

                // Keys year detail lines by budget id; when two lines share a budget, the merge
                // function keeps the first and ignores later ones.
                Map<Long, DynamicObject> detailsMap = details.stream().collect(Collectors.toMap(
                        dyn -> dyn.getDynamicObject("budget").getLong("id"),
                        dyn -> dyn, (existing, replacement) -> existing));

                DynamicObjectCollection outBudgetUseEntry = this.getModel().getEntryEntity("outbudgetusedentry");
                for (DynamicObject entity : outBudgetUseEntry) {
                    DynamicObject proBudget = entity.getDynamicObject("outprobudgetitem");
                    // Usage rows whose budget has no line in the year bill keep their year amounts
                    // unset.
                    if (detailsMap.containsKey(proBudget.getLong("id"))) {
                        DynamicObject detail = detailsMap.get(proBudget.getLong("id"));
                        entity.set("yearbudgetamt", detail.get("budgetamt"));
                        entity.set("yearuseamt", detail.get("usageamt"));
                        // Year remaining is budget minus usage on the year line, for example 500 -
                        // 120 = 380.
                        entity.set("yearmainamt", detail.getBigDecimal("budgetamt").subtract(detail.getBigDecimal("usageamt")));
                    }
                }
            }

            // Year amounts were set directly on the row objects, so the cache is refreshed again
            // before the grid view is redrawn.
            this.getModel().updateEntryCache(outBudgetUsedEntryCol);


            this.getView().updateView("outbudgetusedentry");

            //界面调整，保持使用记录的节点处于展开状态
            TreeEntryGrid treeEntryGrid = this.getControl("outbudgetusedentry");
            // Keeps the tree rows expanded after the redraw.
            treeEntryGrid.setCollapse(Boolean.FALSE);

        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 根据项目预算绩效项目表取值更新预算使用记录，
     * 并根据当前年份有效的对外预算的真实预算信息生成预算拆分记录
     */
    private void fullEntryByBudgetPerform(int amtPrecision, DynamicObject proApproval) {
        // 对外项目预算或下级项目预算融合的信息，Key：预算项目名称   Value：预算项目
        Map<String, DynamicObject> outBudgetItemNameMap = new HashMap<>(16);
        // 对外项目预算或下级项目预算融合的信息，Key：预算项目名称   Value：该预算项目对应的拆分明细行索引
        Map<String, Integer> outBudgetItemNameMaxRowIndexMap = new HashMap<>(16);
        // 对外项目预算或下级项目预算融合的信息，Key：预算项目名称   Value：该预算项目最大一行的拆分实际使用金额
        Map<String, BigDecimal> outBudgetItemNameMaxSplitAmtMap = new HashMap<>(16);
        // 对外项目预算或下级项目预算融合的信息，Key：预算项目名称   Value：该预算项目所有拆分行的实际使用金额合计
        Map<String, BigDecimal> outBudgetItemNameTotalSplitAmtMap = new HashMap<>(16);

        // 所有对外项目预算
        QFilter outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        // The four maps are keyed by budget perform record name, which must match the
        // realprobudgetname of the split lines later on.
        Object projectId = this.getModel().getValue("project_id");
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // First loads only ids of the project's outward perform records, then loads the full
        // records by those ids so every field is available.
        DynamicObject[] outBudgetItemIdArr = BusinessDataServiceHelper.load("pmas_projectbudgetperform", "id",
                new QFilter[] { projectFilter, outBudgetItemFilter });
        Object[] ids = Arrays.stream(outBudgetItemIdArr).map(dyn -> dyn.getLong("id")).toArray();
        DynamicObject[] outBudgetItemArr = BusinessDataServiceHelper.load(ids,
                EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));

        // 为项目对外预算行赋值
        DynamicObjectCollection outBudgetUsedEntryCol = this.getModel().getEntryEntity("outbudgetusedentry");
        DynamicObjectType objectType = outBudgetUsedEntryCol.getDynamicObjectType();
        // Each perform record adds one usage row and seeds its name with row index 0 and max split
        // amount 0; the total map is not seeded here.
        for (DynamicObject budget : outBudgetItemArr) {
            // 项目预算使用记录
            outBudgetUsedEntryCol.add(this.buildBudgetEntry(budget, objectType));

            // Two records with the same name overwrite each other in the maps, so the later one is
            // the one used for splitting.
            outBudgetItemNameMap.put(budget.getString("name"), budget);
            outBudgetItemNameMaxRowIndexMap.put(budget.getString("name"), 0);
            outBudgetItemNameMaxSplitAmtMap.put(budget.getString("name"), BigDecimal.ZERO);
        }
        // Refreshes the model cache for the appended rows and redraws the grid.
        this.getModel().updateEntryCache(outBudgetUsedEntryCol);
        this.getView().updateView("outbudgetusedentry");

        //界面调整，保持使用记录的节点处于展开状态
        TreeEntryGrid treeEntryGrid = this.getControl("outbudgetusedentry");
        treeEntryGrid.setCollapse(Boolean.FALSE);

        // 立项审批 的项目预算总金额 立项审批的立项预计年度预算金额
        this.getModel().setValue("projcetbugamt", proApproval.get("projcetbugamt"));
        // Both approval amounts are copied before any budget lookup, so they are set even if no
        // outward budget exists.
        this.getModel().setValue("proyearbudgetamt", proApproval.get("proyearbudgetamt"));

        // 立项审批的拆分方式
        this.getModel().setValue("splittype", proApproval.get("splittype"));

        // 项目总预算的总金额
        QFilter isValidFilter = new QFilter("isvalid", "=", "1");
        // The same filter variable is reused with the total source type to find the valid total
        // budget of the project.
        outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.TOTAL.getValue());

        DynamicObject validTotalBudget = BusinessDataServiceHelper.loadSingle("pmas_totalbudget",
                new QFilter[] { isValidFilter, projectFilter, outBudgetItemFilter });
        if (validTotalBudget != null) {
            // prooutbudgetsumamt is set only when a valid total budget exists; otherwise it stays
            // cleared.
            this.getModel().setValue("prooutbudgetsumamt", validTotalBudget.get("totalamount"));
        }

        // 项目年度预算的总金额，根据备案时间，过滤当前年份的年度预算数据。
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        Date currentYear = (Date) this.getModel().getValue("year");
        if (currentYear == null) {
            currentYear = new Date();
        }
        int year = Integer.parseInt(sdf.format(currentYear));
        // YEAR(year) keeps only the outward budget whose date falls in the form's year, or the
        // current year when the field is empty.
        QFilter yearFilter = new QFilter("YEAR(year)", "=", year);

        // Filter switched back to the outward source type for the year budget query.
        outBudgetItemFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
        DynamicObject validBudget = BusinessDataServiceHelper.loadSingle("pmas_outbudget",
                new QFilter[] { isValidFilter, projectFilter, outBudgetItemFilter, yearFilter });
        // With no valid outward budget for the year, outamount, returnbalance and the split grid
        // stay as cleared.
        if (validBudget == null) {
            return;
        }

        this.getModel().setValue("outamount", validBudget.get("totalamount"));

        // 项目年度预算金额-项目年度预算控制单的预算总金额 + 项目预算使用记录的当前年本期剩余合计
        BigDecimal proYearBudgetAmt = this.getModel().getDataEntity().getBigDecimal("proyearbudgetamt");
        BigDecimal outAmt = this.getModel().getDataEntity().getBigDecimal("outamount");

        DynamicObjectCollection outBudgetUseEntry = this.getModel().getEntryEntity("outbudgetusedentry");
        BigDecimal yearRemainAmt = outBudgetUseEntry.stream().map(dyn -> dyn.getBigDecimal("yearmainamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // returnbalance = proyearbudgetamt - outamount + sum of yearmainamt over usage rows, for
        // example 1000 - 800 + 50 = 250.
        this.getModel().setValue("returnbalance", proYearBudgetAmt.subtract(outAmt).add(yearRemainAmt));

        // 对外预算的预算拆分记录：对外项目预算真实预算信息。
        DynamicObjectCollection realBudgetEntryCol = validBudget.getDynamicObjectCollection("realbudgetentry");
        // No real budget lines means no split rows are created.
        if (realBudgetEntryCol.isEmpty()) {
            return;
        }

        // 生成预算拆分记录明细
        this.getModel().batchCreateNewEntryRow("budgetsplitentry", realBudgetEntryCol.size());
        // batchCreateNewEntryRow adds one split row per real budget line, and index i of the loop
        // addresses row i, which holds because callers empty the split grid before this runs.
        IDataModel dataModel = this.getModel();
        for (int i = 0; i < realBudgetEntryCol.size(); i++) {
            DynamicObject realBudgetEntry = realBudgetEntryCol.get(i);
            // 赋值“拆分预算项”，赋值为真实预算信息的内部预算项目。
            dataModel.setValue("splitoutitem", realBudgetEntry.get("realbudgetitem"), i);
            // “拆分预算项描述”，赋值为真实预算信息的内部预算描述。
            dataModel.setValue("splitoutitemname", realBudgetEntry.get("realprobudgetname"), i);
            // “拆分承接单位”，赋值为真实预算信息的承接单位。
            dataModel.setValue("splitundertakeorg", realBudgetEntry.get("realundertakeorg"), i);
            // “拆分承接期间”，赋值为真实预算信息的承接期间。
            dataModel.setValue("splitundertakeperiod", realBudgetEntry.get("realundertakeperiod"), i);
            // 项目名称和项目编号
            dataModel.setValue("splitproname", realBudgetEntry.get("realproname"), i);
            dataModel.setValue("splitpronumber", realBudgetEntry.get("realpronumber"), i);
            dataModel.setValue("splitproid", realBudgetEntry.get("realproid"), i);
            // 拆分承接金额
            BigDecimal realUndertakeAmt = realBudgetEntry.getBigDecimal("realundertakeamt");
            dataModel.setValue("splitundertakeamt", realUndertakeAmt, i);

            // “拆分实际使用金额”，赋值为：实际使用金额/预算金额*该行的拆分承接金额（按币别金额精度四舍五入）
            // 此处的实际使用金额取自项目预算绩效项目记录中，预算描述相同的明细金额。
            DynamicObject outBudgetObj = outBudgetItemNameMap.get(realBudgetEntry.getString("realprobudgetname"));
            if (outBudgetObj == null) {
                continue;
            }
            BigDecimal performAmt = outBudgetObj.getBigDecimal("performamt");
            BigDecimal budgetAmt = outBudgetObj.getBigDecimal("budgetamount");
            // A zero budget amount would divide by zero, so such lines keep their used amount
            // unset.
            if (budgetAmt.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // Used amount = performamt × undertake amount ÷ budget amount at the currency scale
            // with half-up rounding, for example 100 × 100 ÷ 300 = 33.33 at scale 2.
            BigDecimal splitUseAmt = performAmt.multiply(realUndertakeAmt).divide(budgetAmt, amtPrecision,
                    RoundingMode.HALF_UP);
            // 记录拆分明细最大行的索引及其金额
            BigDecimal maxRowAmt = outBudgetItemNameMaxSplitAmtMap.get(realBudgetEntry.getString("realprobudgetname"));
            // Uses <= so that, among equal amounts, the later row becomes the max row. When every
            // amount is zero, the last row is chosen.
            if (maxRowAmt.compareTo(splitUseAmt) <= 0) {
                // Remembers the split row with the largest used amount for this name, which gets
                // the rounding difference later.
                outBudgetItemNameMaxRowIndexMap.put(realBudgetEntry.getString("realprobudgetname"), i);
                outBudgetItemNameMaxSplitAmtMap.put(realBudgetEntry.getString("realprobudgetname"), splitUseAmt);
            }
            // 每个预算项目的拆分行实际使用金额的合计
            BigDecimal totalSplitAmt = outBudgetItemNameTotalSplitAmtMap.getOrDefault(realBudgetEntry.getString("realprobudgetname"), BigDecimal.ZERO);
            // Running total of used amounts per name, compared with performamt once all rows are
            // set.
            outBudgetItemNameTotalSplitAmtMap.put(realBudgetEntry.getString("realprobudgetname"), totalSplitAmt.add(splitUseAmt));

            // Set last in the loop, so rows skipped by the checks above keep no used amount.
            dataModel.setValue("splitusedamt", splitUseAmt, i);
        }

        // “拆分实际使用金额”：如果各预算描述拆分金额合计和业务项目对应的对外项目预算实际使用绩效金额合计不一致，差额金额加到拆分单明细该预算描述金额最大的一行。
        // Only items that got a split amount on some row have a total, so an item that no row
        // describes leaves every split row as it is.
        for (Map.Entry<String, BigDecimal> entry : outBudgetItemNameTotalSplitAmtMap.entrySet()) {
            // Example: three rows of 33.33 for a performamt of 100 total 99.99; the 0.01
            // difference is added to the max row, giving 33.34, so the rows add up to 100.
            BigDecimal totalSplitAmt = entry.getValue();
            DynamicObject outBudgetObj = outBudgetItemNameMap.get(entry.getKey());
            // Records with a nonzero parent are child items and are not corrected; only top-level
            // items get the difference.
            Long parent = outBudgetObj.getLong("parent");
            if (parent != null && parent.longValue() != 0) {
                continue;
            }
            BigDecimal performAmt = outBudgetObj.getBigDecimal("performamt");
            BigDecimal diffAmt = performAmt.subtract(totalSplitAmt);
            if (diffAmt.compareTo(BigDecimal.ZERO) != 0) {
                // The stored index is a split row index, so the corrected amount goes into that
                // split grid row.
                Integer maxRowIndex = outBudgetItemNameMaxRowIndexMap.get(entry.getKey());
                BigDecimal maxSplitAmt = outBudgetItemNameMaxSplitAmtMap.get(entry.getKey());
                dataModel.setValue("splitusedamt", maxSplitAmt.add(diffAmt), maxRowIndex.intValue());
            }
        }
    }

    /**
     * 生成一条项目预算使用记录
     * @param budget 项目预算绩效项目
     * @param dynamicObjectType 预算使用记录分录类型
     * @return 预算使用记录行
     */
    protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dynamicObjectType) {
        // Builds a detached row of the usage entry type; the caller appends it and refreshes the
        // entry cache.
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);

        // The row id reuses the perform record's primary key and pid takes its parent, which
        // builds the tree; a null parent leaves pid unset.
        budgetEntry.set("id", budget.getPkValue());
        if (budget.get("parent") != null) {
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("outprobudgetitem", budget);

        // “项目-对外项目预算-预算金额”与“项目-对外项目预算-官方流转金额”合计汇总到“预算使用记录”，作为本行的预算金额，实际使用金额。
        BigDecimal budgetAmount = budget.getBigDecimal("budgetamount");
        BigDecimal performAmt = budget.getBigDecimal("performamt");
        budgetEntry.set("outbudgetamt", budgetAmount);
        // Budget amount and used amount come straight from the perform record's budgetamount and
        // performamt.
        budgetEntry.set("outuseamt", performAmt);

        // “预算剩余”不可编辑，赋值为：“预算金额”减“实际使用金额”。
        BigDecimal remainAmt = budgetAmount.subtract(performAmt);
        // Remaining is budget minus used, for example 1000 - 750 = 250, and can be negative when
        // usage exceeds budget.
        budgetEntry.set("outremainamt", remainAmt);

        // “剩余比例”不可编辑，赋值为：预算剩余 /预算金额*100%。四舍五入最多保留10位。
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            // The rate is stored as a fraction, not a percentage: 250 ÷ 1000 = 0.2500000000 at 10
            // decimals; a zero budget leaves the rate unset.
            budgetEntry.set("outremainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }

        budgetEntry.set("outbudgetitem", budget.get("budgetitem"));

        return budgetEntry;
    }

    /**
     * 生成一条项目预算使用记录
     * @param detail 总预算控制单明细行
     * @param dynamicObjectType 预算使用记录分录类型
     * @return 预算使用记录行
     */
    protected DynamicObject buildBudgetEntryByCtrlDetail(DynamicObject detail, DynamicObjectType dynamicObjectType) {
        DynamicObject budgetEntry = new DynamicObject(dynamicObjectType);

        // The row's id and pid come from the budget object referenced by the control line, while
        // amounts come from the line itself.
        DynamicObject proBudget = detail.getDynamicObject("budget");
        budgetEntry.set("id", proBudget.getPkValue());
        if (proBudget.get("parent") != null) {
            budgetEntry.set("pid", proBudget.getLong("parent"));
        }
        budgetEntry.set("outprobudgetitem", proBudget);

        // 将项目预算控制单中的控制科目明细行，保存到项目预算使用记录。
        BigDecimal budgetAmount = detail.getBigDecimal("budgetamt");
        // Uses the control line's budgetamt and usageamt rather than the budget object's own
        // amounts.
        BigDecimal performAmt = detail.getBigDecimal("usageamt");
        budgetEntry.set("outbudgetamt", budgetAmount);
        budgetEntry.set("outuseamt", performAmt);

        // “预算剩余”不可编辑，赋值为：“预算金额”减“实际使用金额”。
        BigDecimal remainAmt = budgetAmount.subtract(performAmt);
        budgetEntry.set("outremainamt", remainAmt);

        // “剩余比例”不可编辑，赋值为：预算剩余 /预算金额*100%。四舍五入最多保留10位。
        if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Same fraction as in buildBudgetEntry, rounded half-up to 10 decimals; a zero budget
            // leaves the rate unset.
            budgetEntry.set("outremainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }

        budgetEntry.set("outbudgetitem", detail.get("budgetitem"));

        return budgetEntry;
    }

    /**
     * 清空预算相关字段，重建项目预算使用记录和预算拆分记录
     */
    private void clearProBudgetInfo() {
        // 删除预算使用记录和预算拆分记录
        this.getModel().deleteEntryData("outbudgetusedentry");
        // Both grids are emptied so later rebuilds start with no rows, which the row indexes in
        // the split builders depend on.
        this.getModel().deleteEntryData("budgetsplitentry");

        // 清除单据中预计收入总金额及各预算金额
        this.getModel().setValue("projcetbugamt", null);
        this.getModel().setValue("prooutbudgetsumamt", null);
        this.getModel().setValue("proyearbudgetamt", null);
        this.getModel().setValue("outamount", null);
        // splittype and projectapplydate are not cleared here.
        this.getModel().setValue("returnbalance", null);
    }

    /**
     * 若存在预算控制单，且单据的预算控制方式不是不控制。
     * “拆分实际使用金额”=“预算拆分记录”明细行中最新的“总预算控制单”明细行或项目“年度预算控制单”明细行中的“实际使用金额”
     * /对应控制单明细行（即：预算项目或项目预算描述）的“预算总金额” * 预算拆分记录明细行的“拆分承接金额”
     * @param amtPrecision 金额精度
     * @param projectId 业务项目ID
     * @param approval 立项审批
     */
    private void fullBudgetSplitEntry(int amtPrecision, Long projectId, DynamicObject approval) {

        // 项目年度预算金额-项目年度预算控制单的预算总金额 + 项目预算使用记录的当前年本期剩余合计
        BigDecimal proYearBudgetAmt = this.getModel().getDataEntity().getBigDecimal("proyearbudgetamt");
        // outamount and the rows' yearmainamt were filled by fullOutBudgetEntryByCtrl, which must
        // run first.
        BigDecimal outAmt = this.getModel().getDataEntity().getBigDecimal("outamount");

        DynamicObjectCollection outBudgetUseEntry = this.getModel().getEntryEntity("outbudgetusedentry");
        BigDecimal yearRemainAmt = outBudgetUseEntry.stream().map(dyn -> dyn.getBigDecimal("yearmainamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Same formula as in the perform path: proyearbudgetamt - outamount + sum of yearmainamt.
        this.getModel().setValue("returnbalance", proYearBudgetAmt.subtract(outAmt).add(yearRemainAmt));

        QFilter isValidFilter = new QFilter("isvalid", "=", "1");
        QFilter projectFilter = new QFilter("project", "=", projectId);
        // 项目备案单
        DynamicObject budgetRecord = BusinessDataServiceHelper.loadSingle("pmco_budgetrecord",
                new QFilter[] { isValidFilter, projectFilter });
        // Without a valid budget record for the project, no split rows are created.
        if (budgetRecord == null) {
            return;
        }

        // 项目备案单的预算拆分记录：拆分方式（总金额拆分或者多项按比列分配） 真实预算信息。
        DynamicObjectCollection realBudgetEntryCol = budgetRecord.getDynamicObjectCollection("realbudgetentry");
        if (realBudgetEntryCol.isEmpty()) {
            return;
        }

        // 生成预算拆分记录明细
        this.getModel().batchCreateNewEntryRow("budgetsplitentry", realBudgetEntryCol.size());
        // The first loop fills split rows from the record's real lines and sums undertake amounts
        // per key.
        IDataModel dataModel = this.getModel();
        // 立项审批
        String splitType = approval.getString("splittype");
        // 记录每个拆分预算项的承接金额总和
        Map<String, BigDecimal> budgetItemSplitSumMap = new HashMap<>(16);
        // Example: two lines for the same key with 400 and 600 give a key sum of 1000.
        for (int i = 0; i < realBudgetEntryCol.size(); i++) {
            DynamicObject realBudgetEntry = realBudgetEntryCol.get(i);
            // “拆分预算项”，赋值为真实预算信息的内部预算项目。
            dataModel.setValue("splitoutitem", realBudgetEntry.get("realbudgetitem"), i);
            // “拆分预算项描述”，赋值为真实预算信息的内部预算描述。
            dataModel.setValue("splitoutitemname", realBudgetEntry.get("realprobudgetname"), i);
            // “拆分承接单位”，赋值为真实预算信息的承接单位。
            dataModel.setValue("splitundertakeorg", realBudgetEntry.get("realundertakeorg"), i);
            // “拆分承接期间”，赋值为真实预算信息的承接期间。
            dataModel.setValue("splitundertakeperiod", realBudgetEntry.get("realundertakeperiod"), i);
            // 项目名称和项目编号
            dataModel.setValue("splitproname", realBudgetEntry.get("realproname"), i);
            dataModel.setValue("splitpronumber", realBudgetEntry.get("realpronumber"), i);
            dataModel.setValue("splitproid", realBudgetEntry.get("realproid"), i);
            // 拆分承接金额
            BigDecimal realUndertakeAmt = realBudgetEntry.getBigDecimal("realundertakeamt");
            dataModel.setValue("splitundertakeamt", realUndertakeAmt, i);
            String key;
            // Total-amount split groups lines by budget item id only; any other split type groups
            // by item id followed by the description text.
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                key = realBudgetEntry.getDynamicObject("realbudgetitem").getString("id");
            } else {
                key = realBudgetEntry.getDynamicObject("realbudgetitem").getString("id")
                        + realBudgetEntry.get("realprobudgetname");
            }
            if (budgetItemSplitSumMap.containsKey(key)) {
                BigDecimal underTakeAmtSum = budgetItemSplitSumMap.get(key);
                budgetItemSplitSumMap.replace(key, underTakeAmtSum.add(realUndertakeAmt));
            } else {
                budgetItemSplitSumMap.put(key, realUndertakeAmt);
            }
        }
        // Year used amounts of the usage rows are keyed the same way, so split rows can find their
        // item's amount; a duplicate key keeps the last row's amount.
        DynamicObjectCollection outBudgetUsedEntry = this.getModel().getEntryEntity("outbudgetusedentry");
        Map<String, BigDecimal> outBudgetEntryAmtMap = new HashMap<>();
        Map<String, BigDecimal> budgetItemEntryAmtMap = new HashMap<>();
        for (DynamicObject entity : outBudgetUsedEntry) {
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                String key = entity.getDynamicObject("outbudgetitem").getString("id");
                BigDecimal value = entity.getBigDecimal("yearuseamt");
                budgetItemEntryAmtMap.put(key, value);
            } else {
                String key = entity.getDynamicObject("outbudgetitem").getString("id")
                        + entity.getDynamicObject("outprobudgetitem").getString("name");
                BigDecimal value = entity.getBigDecimal("yearuseamt");
                outBudgetEntryAmtMap.put(key, value);
            }
        }
        DynamicObjectCollection splitEntry = this.getModel().getEntryEntity("budgetsplitentry");
        // Each split row gets the item's year used amount times its share of the key's undertake
        // sum, for example 300 × (400 ÷ 1000) = 120.
        for (int i = 0; i < splitEntry.size(); i++) {
            DynamicObject split = splitEntry.get(i);
            if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
                String key = split.getDynamicObject("splitoutitem").getString("id");
                BigDecimal useAmt = BigDecimal.ZERO;
                // A split key with no matching usage row uses zero.
                if (budgetItemEntryAmtMap.containsKey(key)) {
                    useAmt = budgetItemEntryAmtMap.get(key);
                }
                BigDecimal underTakeAmtSum = split.getBigDecimal("splitundertakeamt");
                // The key's sum replaces the row's own amount whenever the key was seen in the
                // first loop.
                if (budgetItemSplitSumMap.containsKey(key)) {
                    underTakeAmtSum = budgetItemSplitSumMap.get(key);
                }
                BigDecimal underTakeAmt = split.getBigDecimal("splitundertakeamt");
                // The share is rounded half-up to 10 decimals before multiplying, and the product
                // is not rounded to the currency scale; no remainder is redistributed here.
                this.getModel().setValue("splitusedamt", useAmt.multiply(
                        underTakeAmt.divide(underTakeAmtSum, 10, RoundingMode.HALF_UP)), i);

            } else {
                // The key is rebuilt from the stored split row fields, matching the item id plus
                // description key built from the real lines.
                String key = split.getDynamicObject("splitoutitem").getString("id") + split.getString("splitoutitemname");
                BigDecimal useAmt = BigDecimal.ZERO;
                if (outBudgetEntryAmtMap.containsKey(key)) {
                    useAmt = outBudgetEntryAmtMap.get(key);
                }
                BigDecimal underTakeAmtSum = split.getBigDecimal("splitundertakeamt");
                if (budgetItemSplitSumMap.containsKey(key)) {
                    underTakeAmtSum = budgetItemSplitSumMap.get(key);
                }
                BigDecimal underTakeAmt = split.getBigDecimal("splitundertakeamt");
                this.getModel().setValue("splitusedamt", useAmt.multiply(
                        underTakeAmt.divide(underTakeAmtSum, 10, RoundingMode.HALF_UP)), i);
            }
        }
        // Sets the undertake period column to show years for total-amount split and year-month for
        // every other split type.
        if (StringUtils.equals(SplitTypeEnum.TOTALAMTSPLIT.getValue(), splitType)) {
            this.setDateMask("YYYY");
        } else {
            this.setDateMask("YYYY-MM");
        }
    }

    /**
     * 拆分承接期间-单据类型：若为总金额拆分，则日期控件显示日期格式到年；若为多项按金额拆分，则日期控件显示日期格式到月。
     * @param mask 日期格式
     */
    private void setDateMask(String mask) {
        // Calls the client-side setColEditorProp method on the split grid's period column, then
        // redraws the grid so the new mask shows.
        IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
        view.invokeControlMethod("budgetsplitentry", "setColEditorProp",
                new Object[] {"splitundertakeperiod", "mask", mask});
        this.getView().updateView("budgetsplitentry");
    }
}
