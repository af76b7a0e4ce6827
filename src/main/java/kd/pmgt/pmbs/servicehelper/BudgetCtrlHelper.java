/*
 * Finds a project's approval by filtering pmas_pro_approval on its pro field.
 */
package kd.pmgt.pmbs.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目预算控制帮助类
 *
 */
public class BudgetCtrlHelper {

    /**
     * 获取项目对应的立项审批
     * @param project 业务项目
     * @return 立项审批，不存在时为 null
     */
    public static DynamicObject getProjectApproval(DynamicObject project) {
        QFilter projectIdFilter = new QFilter("pro", "=", project.getPkValue());
        // loadSingle returns the match or null when there is none. billstatus is not filtered, so
        // an unchecked approval can come back too, and a null project throws on getPkValue.
        return BusinessDataServiceHelper.loadSingle("pmas_pro_approval", new QFilter[] { projectIdFilter });
    }
}
