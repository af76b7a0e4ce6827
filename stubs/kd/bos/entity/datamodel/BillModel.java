/* Stand-in of the kd.bos form platform (a host program not available here): the model of an open bill over its data
 * entity. A set value fires propertyChanged at once on every plug-in in form order, unless it is unchanged or set
 * between beginInit and endInit. Entry calls work on the live rows, so the entry cache needs no update. */
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BillModel implements IDataModel {

    private final DynamicObject dataEntity;
    /** Each field of the form and its entry, "" for a header field. */
    private final Map<String, String> fieldEntries;
    private final List<AbstractFormPlugin> plugIns;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;
    private boolean dataChanged;

    public BillModel(DynamicObject dataEntity, Map<String, String> fieldEntries, List<AbstractFormPlugin> plugIns) {
        this.dataEntity = dataEntity;
        this.fieldEntries = fieldEntries;
        this.plugIns = plugIns;
    }

    /** The header, or the given row of the field's entry (its current row when the index is negative). */
    private DynamicObject holder(String name, int rowIndex) {
        String entry = fieldEntries.get(name.endsWith("_id") ? name.substring(0, name.length() - 3) : name);
        if (entry == null) {
            throw new IllegalArgumentException("The form has no field " + name);
        }
        return entry.isEmpty() ? dataEntity
                : getEntryRowEntity(entry, rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return holder(name, rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        Object oldValue = holder.get(name);
        holder.set(name, value);
        boolean unchanged = Objects.equals(oldValue, value) || oldValue instanceof DynamicObject
                && value instanceof DynamicObject
                && Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) value).getPkValue());
        if (initializing || unchanged) {
            return;
        }
        dataChanged = true;
        PropertyChangedArgs args = new PropertyChangedArgs(() -> name, new ChangeData[] { new ChangeData(value) });
        for (AbstractFormPlugin plugIn : plugIns) {
            plugIn.propertyChanged(args);
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    /** The host's part: the row a person focused last. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            createNewEntryRow(entryKey);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryRows) {
        // the rows are live, nothing is cached
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }
}
