package kd.pmgt.pmsc.formplugin.base;

import kd.bos.bill.AbstractBillPlugIn;

/**
 * 项目状态管理单据插件基类
 *
 */
public abstract class AbstractPmscBillPlugin extends AbstractBillPlugIn {
}
