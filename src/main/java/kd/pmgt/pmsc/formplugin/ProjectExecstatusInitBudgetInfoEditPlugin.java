/*
 * Stores "true" under the page cache key "init" before data binding, after the base bill plugin's
 * own handling.
 */
package kd.pmgt.pmsc.formplugin;

import java.util.EventObject;

import kd.pmgt.pmsc.formplugin.base.AbstractPmscBillPlugin;

public class ProjectExecstatusInitBudgetInfoEditPlugin extends AbstractPmscBillPlugin  {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		getPageCache().put("init", Boolean.TRUE.toString());
	}
}
