/*
 * Builds test data for the project status change form: preset records found by number, new
 * projects with stage statuses and approvals, and an open form whose project and new status are
 * set through its model.
 */
package kd.pmgt.pmsc.formplugin;

import static kd.pmgt.pmsc.example.ProjectExecstatusExample.record;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 测试公用：预置数据、测试自建的项目记录，以及由宿主打开的项目状态变更单
 *
 */
abstract class ProjectExecstatusTestSupport {

    static final String FORM_ID = "pmsc_projectexecstatus";

    /**
     * Loads the one stored record with this number, so the preset data must already hold it.
     */
    static DynamicObject preset(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter("number", "=", number).toArray());
    }

    static DynamicObject status(ProjectStatusEnum status) {
        return preset("bd_projectstatus", status.getValue());
    }

    static DynamicObject project(ProjectStatusEnum status) {
        // The nanoTime suffix gives each created project its own number.
        return record("bd_project", "number", "P" + System.nanoTime(), "prostatus", status(status));
    }

    /**
     * Takes the project's current status; percent must parse as a decimal, so "50" gives 50.
     */
    static DynamicObject stageStatus(DynamicObject project, String stageNumber, String percent) {
        return record("pmas_prostatus", "project", project, "projectstage", preset("bd_projectstage", stageNumber),
                "projectstatus", project.get("prostatus"), "statuspercent", new BigDecimal(percent));
    }

    /**
     * Extra values follow in name-then-value order, after the project and bill status.
     */
    static DynamicObject approval(DynamicObject project, StatusEnum billStatus, Object... values) {
        return record("pmas_pro_approval", Stream.concat(Stream.of("pro", project, "billstatus", billStatus.getValue()),
                Arrays.stream(values)).toArray());
    }

    static FormView openWith(DynamicObject project) {
        // Opens a new bill; the project is set afterwards through the model, so plug-ins react as
        // to a person's choice.
        FormView view = FormView.open(FORM_ID, null);
        view.getModel().setValue("project", project);
        return view;
    }

    static void choose(FormView view, ProjectStatusEnum status) {
        view.getModel().setValue("newstatus", status(status));
    }

    static String number(Object record) {
        // A null record gives null; anything but a DynamicObject fails the cast.
        return record == null ? null : ((DynamicObject) record).getString("number");
    }
}
