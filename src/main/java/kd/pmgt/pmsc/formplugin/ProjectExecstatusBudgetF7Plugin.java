/*
 * Opens a modal shared-dimension tree picker when the user clicks the project-name cell of the
 * budget entry. When the picker closes, it writes the picked project's number, name and id back
 * into the current budget row. click builds the show parameters: the project's approval record
 * serialized to JSON, a budget filter on the row's undertaking org number, a relation filter from
 * the org value, and a close callback keyed by CALLBACK_BUDGETPROJECTLIST. closedCallBack acts
 * only on that key and reads only the first selected row.
 */
package kd.pmgt.pmsc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.pmgt.pmbs.common.enums.DimShareType;
import kd.pmgt.pmbs.servicehelper.BudgetCtrlHelper;
import kd.pmgt.pmsc.formplugin.base.AbstractPmscFormPlugin;

/**
 * 项目状态定义变更单-预算信息中选择项目
 *
 */
public class ProjectExecstatusBudgetF7Plugin extends AbstractPmscFormPlugin implements ClickListener {

	/**
	 * Action id that ties the picker opened in click to the handling in closedCallBack; both must
	 * use the same value, or the picked project is never written back.
	 */
	private static final String CALLBACK_BUDGETPROJECTLIST = "budgetprojectlistcallback";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only clicks on the entryproname control reach click, and only that key opens the picker.
		this.addClickListeners(new String[] { "entryproname"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		
		// The row index is taken at click time, and the undertaking org and org filters below are
		// read from this row.
		int selectRow = c.getModel().getEntryCurrentRowIndex("budgetentry");

		// 打开共享维度选择界面
		if (StringUtils.equals("entryproname", key)) {
			
			// The undertaking org of the clicked budget row; its number becomes the value of the
			// budget filter built below.
			DynamicObject undertakeOrg = this.getModel().getEntryRowEntity("budgetentry",selectRow).getDynamicObject("undertakeorg");
			//先构造公共参数
			HashMap<String, Object> map = new HashMap<>(16);
			map.put("formId", "eb_sharedimensiontreef7");
			// 获取项目
			DynamicObject project = getModel().getDataEntity().getDynamicObject("project");
			DynamicObject proApprovalInfo = BudgetCtrlHelper.getProjectApproval(project);
			// The binder is shared with the serializer, so switching it to include non-DB
			// properties after construction still applies to serializeToString below, together
			// with full locale values.
			DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(proApprovalInfo.getDynamicObjectType());
			DcJsonSerializer dcJsonSerializer = new DcJsonSerializer(binder);
			dcJsonSerializer.setIsLocaleValueFull(true);
			binder.setOnlyDbProperty(false);
			map.put("dynamicObject", dcJsonSerializer.serializeToString(proApprovalInfo, null));
			
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(map);
			// Tells the picker which bill and field it serves, limits it to one selection (isMul
			// false) and turns data checking on.
			showParameter.setCustomParam("billNumber", "pmas_pro_approval");
			showParameter.setCustomParam("fieldNumber", "controlinfoentry.entryproname");
			showParameter.setCustomParam("isMul", Boolean.FALSE);
			showParameter.setCustomParam("ischeckData", Boolean.TRUE);
			
			//增加预算过滤
			List<Map<String,String>> budgetMapList =new ArrayList<>(1);
			Map<String,String> budgetFilterMap =new HashMap<>(4);
			budgetFilterMap.put("key","budgetentry.undertakeorg");
			budgetFilterMap.put("value",undertakeOrg.getString("number"));
			budgetFilterMap.put("type",DimShareType.BASEDATA.getIndex());
			budgetFilterMap.put("dimtype",DimShareType.BUDGETDIM.getIndex());
			budgetMapList.add(budgetFilterMap);
			showParameter.setCustomParam("budgetfilter", SerializationUtils.toJsonString(budgetMapList));
			
			//增加权限过滤
			List<Map<String,String>> permissionMapList =new ArrayList<>(1);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org", selectRow);
			// The permission map is added only when org is non-null; otherwise the list stays
			// empty and serializes as an empty JSON array.
			if(org!=null) {
				Map<String,String> permissionFilterMap =new HashMap<>(4);
				permissionFilterMap.put("key","org");
				permissionFilterMap.put("value",org.getString("number"));
				permissionFilterMap.put("type",DimShareType.BASEDATA.getIndex());
				permissionFilterMap.put("dimtype",DimShareType.BUDGETDIM.getIndex());
				permissionMapList.add(permissionFilterMap);
			}
			if(!budgetMapList.isEmpty()) {
				showParameter.setCustomParam("relation", SerializationUtils.toJsonString(permissionMapList));
			}
			
			CloseCallBack ccb = new CloseCallBack(this, CALLBACK_BUDGETPROJECTLIST);
			showParameter.setCloseCallBack(ccb);
			// The picker opens modally at a fixed size of 960 by 550 pixels.
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("550px");
			showParameter.getOpenStyle().setInlineStyleCss(css);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals(CALLBACK_BUDGETPROJECTLIST, actionId)) {
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			// A null or empty result means the picker closed without a choice, so the row is left
			// unchanged.
			if (returnData == null || returnData.isEmpty()) {
				return;
			}
			// The row index is read again at close time, so the values go to whichever budget row
			// is current at that moment.
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("budgetentry");
			// Only the first selected row is used, which matches the single-selection setting
			// passed in click.
			ListSelectedRow row = returnData.get(0);
			this.getModel().setValue("entrypronumber", row.getNumber(), entryCurrentRowIndex);
			this.getModel().setValue("entryproname", row.getName(), entryCurrentRowIndex);
			this.getModel().setValue("entryproid", row.getPrimaryKeyValue(), entryCurrentRowIndex);
		}
		
	}
}
