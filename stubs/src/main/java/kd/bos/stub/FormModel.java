// Stand-in for the platform's bill data model: the bill a form edits. setValue converts ids to
// basedata and fires propertyChanged on the view's plug-ins (also for values a plug-in sets);
// createNewEntryRow fires afterAddRow.
package kd.bos.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
    private final List<AbstractFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject bill;
    private boolean dataChanged;

    public FormModel(DynamicObject bill, List<AbstractFormPlugin> plugins) {
        this.bill = bill;
        this.plugins = plugins;
    }

    /** The host puts the bill's saved state back after an operation. */
    public void setDataEntity(DynamicObject bill) {
        this.bill = bill;
    }

    private DynamicObject target(String key, int rowIndex) {
        DynamicProperty entry = getDataEntityType().findEntryOf(key);
        return entry == null ? bill : bill.getDynamicObjectCollection(entry.getName()).get(rowIndex);
    }

    private int currentRow(String key) {
        DynamicProperty entry = getDataEntityType().findEntryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry.getName());
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return target(key, rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        Object oldValue = target.get(key);
        target.set(key, value);
        dataChanged = true;
        ChangeData change = new ChangeData(rowIndex, target, oldValue, target.get(key));
        PropertyChangedArgs args = new PropertyChangedArgs(getDataEntityType().findProperty(key), new ChangeData[] {change});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the bill always comes with its entries, where on the
        // platform the argument says whether entry data is included.
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) bill.getDataEntityType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return bill.getDynamicObjectCollection(entryKey);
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
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        int rowIndex = rows.size() - 1;
        currentRows.put(entryKey, rowIndex);
        dataChanged = true;
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(getDataEntityType().getProperty(entryKey),
                new RowDataEntity[] {new RowDataEntity(rowIndex, row)});
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterAddRow(args);
        }
        return rowIndex;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
