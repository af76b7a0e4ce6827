/*
 * Builds sample data for a project and then drives a new status change bill the way a user would,
 * printing what the form shows. The data is a project with stage progress, a CHECKED approval, a
 * performed budget item and a valid out budget. Each record is built by record, which saves it at
 * once, while ref only builds an object holding an id so it can point at preset data. The bill
 * opens empty. The project is picked by number first and financial close by name second: the
 * new-status picker gives nothing until a project is set, and the printed grids are filled from
 * both choices.
 */
package kd.pmgt.pmsc.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 示例：宿主平台的角色。存入一个项目，新建项目状态变更单，选择项目并把新状态选为财务关闭，打印界面所见。
 *
 */
public class ProjectExecstatusExample {

    public static void main(String[] args) {
        DynamicObject currency = record("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject project = record("bd_project", "number", "PRJ-001", "name", "示例项目",
                "prostatus", ref("bd_projectstatus", 2L));
        // The two stage progress rows, at 60 and 100 percent, are the source of each stage's
        // previous percent in the printed stage grid.
        record("pmas_prostatus", "project", project, "projectstage", ref("bd_projectstage", 2L),
                "projectstatus", ref("bd_projectstatus", 2L), "statuspercent", new BigDecimal("60"));
        record("pmas_prostatus", "project", project, "projectstage", ref("bd_projectstage", 1L),
                "projectstatus", ref("bd_projectstatus", 2L), "statuspercent", new BigDecimal("100"));
        // The approval is CHECKED, so the financial-close check in ProjectExecstatusHelper finds
        // no unchecked approval and lets the close go through.
        record("pmas_pro_approval", "pro", project, "billstatus", StatusEnum.CHECKED.getValue(),
                "currencyfield", currency, "budgetcontrolmode", "control", "projectapplydate", new Date(),
                "projcetbugamt", new BigDecimal("5000"), "proyearbudgetamt", new BigDecimal("1000"),
                "splittype", "multiamtsplit");
        DynamicObject budgetItem = record("bd_budgetitem", "number", "BI01", "name", "设备费");
        record("pmas_projectbudgetperform", "project", project, "sourcetype", BudgetSourceTypeEnum.OUT.getValue(),
                "name", "设备采购", "budgetitem", budgetItem, "budgetamount", new BigDecimal("1000"),
                "performamt", new BigDecimal("300"));
        DynamicObject outBudget = record("pmas_outbudget", "project", project, "isvalid", "1", "year", new Date(),
                "sourcetype", BudgetSourceTypeEnum.OUT.getValue(), "totalamount", new BigDecimal("800"));
        // These rows are added after record has already saved the out budget, so the save below is
        // what stores them.
        for (String amount : new String[] { "400", "600" }) {
            DynamicObject row = outBudget.getDynamicObjectCollection("realbudgetentry").addNew();
            row.set("realbudgetitem", budgetItem);
            row.set("realprobudgetname", "设备采购");
            row.set("realundertakeamt", new BigDecimal(amount));
        }
        SaveServiceHelper.save(outBudget);

        FormView view = FormView.open("pmsc_projectexecstatus", null);
        DynamicObject[] projects = view.showF7("project");
        // orElseThrow stops the run with NoSuchElementException if the picker lists no project
        // numbered PRJ-001.
        view.getModel().setValue("project", Arrays.stream(projects)
                .filter(p -> "PRJ-001".equals(p.getString("number"))).findFirst().orElseThrow());
        DynamicObject[] statuses = view.showF7("newstatus");
        System.out.println("新状态可选：" + Arrays.stream(statuses).map(s -> s.getString("name")).toList());
        view.getModel().setValue("newstatus", Arrays.stream(statuses)
                .filter(s -> "财务关闭".equals(s.getString("name"))).findFirst().orElseThrow());

        DynamicObject bill = view.getModel().getDataEntity();
        System.out.println("原状态：" + bill.getDynamicObject("prestatus").getString("name")
                + "，新状态：" + bill.getDynamicObject("newstatus").getString("name"));
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            // A stage row may carry no new status, and that prints as empty text.
            DynamicObject newStatus = row.getDynamicObject("stagenewstatus");
            System.out.println("阶段：" + row.getDynamicObject("projectstage").getString("name")
                    + "，原进度 " + row.get("previouspercent") + "，新状态 "
                    + (newStatus == null ? "" : newStatus.getString("name")));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("outbudgetusedentry")) {
            System.out.println("预算使用：" + row.getDynamicObject("outprobudgetitem").getString("name")
                    + "，预算 " + row.get("outbudgetamt") + "，已用 " + row.get("outuseamt")
                    + "，剩余 " + row.get("outremainamt") + "，剩余比例 " + row.get("outremainrate"));
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("budgetsplitentry")) {
            System.out.println("预算拆分：" + row.get("splitoutitemname") + "，承接 " + row.get("splitundertakeamt")
                    + "，实际使用 " + row.get("splitusedamt"));
        }
        // view.tips holds the tip notifications shown so far, so a refused close would show up
        // here.
        System.out.println("退回余额：" + bill.get("returnbalance") + "，提示：" + view.tips);
    }

    public static DynamicObject ref(String entity, Object id) {
        // The object is never saved; it only carries the id, so it can stand for a preset record
        // in a reference field.
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }

    /** Stores a new record of the entity with the given name and value pairs. */
    public static DynamicObject record(String entity, Object... values) {
        // values alternate a field name and its value. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        DynamicObject record = new DynamicObject(new DynamicObjectType(entity));
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        // The record is saved only once here, so rows added to its entries later need a second
        // save.
        SaveServiceHelper.save(record);
        return record;
    }
}
