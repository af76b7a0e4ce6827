/*
 * Blocks financial close while the bill's project is still referenced by any approval that is not
 * CHECKED. It reads the project from the view's model and queries those approvals; on any match it
 * shows a tip and returns FALSE.
 */
package kd.pmgt.pmas.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 项目状态变更帮助类
 *
 */
public class ProjectExecstatusHelper {

    /**
     * 财务关闭前的引用校验：项目被未审核的立项审批引用时不允许财务关闭
     * @param view 项目状态变更单界面
     * @return 校验通过为 TRUE，否则提示并返回 FALSE
     */
    public static Boolean checkReference(IFormView view) {
        DynamicObject project = (DynamicObject) view.getModel().getValue("project");
        // With no project chosen there is nothing to check, so the close is let through.
        if (project == null) {
            return Boolean.TRUE;
        }
        QFilter projectFilter = new QFilter("pro", "=", project.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "!=", StatusEnum.CHECKED.getValue());
        // Only billno is loaded because only the number of matches matters. TEMPSAVE approvals
        // match because the filter is not-equal CHECKED.
        DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "billno",
                new QFilter[] { projectFilter, statusFilter });
        if (approvals.length > 0) {
            view.showTipNotification(ResManager.loadKDString("当前项目被未审核的立项审批引用，不允许财务关闭。",
                    "ProjectExecstatusHelper_0", "pmgt-pmas-business", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
