/* Stand-in of the kd.bos form platform (a host program not available here): an open form and the host's part. It opens
 * a form from its definition in src/main/resources/forms, creates its plug-ins, and keeps what a person would see:
 * tips, enabled and visible states, shown forms, client control calls. The host's part also opens an F7 list,
 * clicks a control, closes a shown form and saves the bill, as a person would. */
package kd.bos.form;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.BillModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView, IClientViewProxy {

    /** A form definition: plug-ins in order, header fields, entries and their fields, the entity each basedata
     * field lists, tree entries, new-bill defaults. */
    private static class Form {
        List<String> plugins;
        List<String> header;
        Map<String, List<String>> entries;
        Map<String, String> basedata;
        List<String> treeentries;
        Map<String, Object> defaults;
    }

    private final Form form;
    private final BillModel model;
    private final List<AbstractFormPlugin> plugIns = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    public final List<String> tips = new ArrayList<>();
    /** Enabled states by key, "key#row" for an entry row's field. */
    public final Map<String, Boolean> enabled = new HashMap<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    /** Each client control call: key, method name, arguments. */
    public final List<Object[]> clientCalls = new ArrayList<>();

    private FormView(Form form, DynamicObject dataEntity) {
        this.form = form;
        Map<String, String> fieldEntries = new HashMap<>();
        form.header.forEach(field -> fieldEntries.put(field, ""));
        form.entries.forEach((entry, fields) -> fields.forEach(field -> fieldEntries.put(field, entry)));
        this.model = new BillModel(dataEntity, fieldEntries, plugIns);
    }

    /** Opens the form as a new bill when pkValue is null, else the stored bill of that id. */
    public static FormView open(String formId, Object pkValue) {
        Form form;
        try (Reader reader = new InputStreamReader(FormView.class.getResourceAsStream("/forms/" + formId + ".json"),
                StandardCharsets.UTF_8)) {
            form = new Gson().fromJson(reader, Form.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read form " + formId, e);
        }
        DynamicObject dataEntity;
        if (pkValue == null) {
            dataEntity = new DynamicObject(new DynamicObjectType(formId));
            form.defaults.forEach(dataEntity::set);
        } else {
            dataEntity = BusinessDataServiceHelper.loadSingle(formId, new QFilter("id", "=", pkValue).toArray());
        }
        FormView view = new FormView(form, dataEntity);
        for (String className : form.plugins) {
            try {
                AbstractFormPlugin plugIn = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugIn.setView(view);
                view.plugIns.add(plugIn);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        EventObject e = new EventObject(view);
        view.plugIns.forEach(plugIn -> plugIn.registerListener(e));
        view.plugIns.forEach(plugIn -> plugIn.beforeBindData(e));
        view.plugIns.forEach(plugIn -> plugIn.afterBindData(e));
        return view;
    }

    /** Opens a basedata field's F7: the records of its entity that match the list's filter, or null when cancelled. */
    public DynamicObject[] showF7(String field) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(form.basedata.get(field));
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(() -> field, parameter);
        for (BeforeF7SelectListener listener : this.<BasedataEdit>getControl(field).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        showForm(parameter);
        QFilter filter = parameter.getListFilterParameter().getFilter();
        return BusinessDataServiceHelper.load(parameter.getFormId(), "id",
                filter == null ? new QFilter[0] : filter.toArray());
    }

    public void click(String key) {
        Control control = getControl(key);
        control.getClickListeners().forEach(listener -> listener.click(new EventObject(control)));
    }

    /** Closes a shown form with its return data, reporting to its close callback. */
    public void closeForm(FormShowParameter parameter, Object returnData) {
        CloseCallBack callBack = parameter.getCloseCallBack();
        callBack.getPlugIn().closedCallBack(new ClosedCallBackEvent(callBack.getActionId(), returnData));
    }

    public void save() {
        SaveServiceHelper.save(model.getDataEntity());
        model.setDataChanged(false);
    }

    @Override
    public BillModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> form.basedata.containsKey(k) ? new BasedataEdit(k, this)
                : form.treeentries.contains(k) ? new TreeEntryGrid(k, this) : new Control(k, this));
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(this);
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        clientCalls.add(new Object[] { key, methodName, args });
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void updateView(String key) {
        // the stand-in draws nothing
    }

    @Override
    public void updateView(String key, int rowIndex) {
        // the stand-in draws nothing
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }
}
