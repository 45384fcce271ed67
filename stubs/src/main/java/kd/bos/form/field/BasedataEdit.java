// Stand-in for the platform's basedata field control. Clicking it opens the pick list (F7) of the
// field's entity: the listeners get beforeF7Select with a lookup ListShowParameter, the list's rows
// are the records that pass its filters and the event's custom filters, and picking one sets the
// field on the row the F7 was opened for.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.QueryEngine;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private List<DynamicObject> pickRows;
    private int pickRow;

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The user clicks the field: its pick list opens. */
    @Override
    public void click() {
        IDataModel model = view.getModel();
        MainEntityType type = model.getDataEntityType();
        DynamicProperty property = (DynamicProperty) type.findProperty(key);
        DynamicProperty entry = type.findEntryOf(key);
        int row = entry == null ? 0 : model.getEntryCurrentRowIndex(entry.getName());
        String entityName = property.getRef();
        if ("itemclass".equals(property.getKind())) {
            // the party's entity is named by its type field
            entityName = (String) model.getValue(property.getRef(), row);
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entityName);
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(event.getCustomQFilters());
        pickRow = row;
        pickRows = QueryEngine.load(entityName, filters.toArray(new QFilter[0]));
    }

    /** The records the pick list last opened shows, or null. */
    public List<DynamicObject> getPickRows() {
        return pickRows;
    }

    /** The user picks the record of that id from the open pick list; it closes. */
    public void pick(Object id) {
        for (DynamicObject record : pickRows) {
            if (String.valueOf(record.getPkValue()).equals(String.valueOf(id))) {
                pickRows = null;
                view.getModel().setValue(key, record.getPkValue(), pickRow);
                return;
            }
        }
        throw new IllegalArgumentException(id + " is not in the pick list of " + key);
    }
}
