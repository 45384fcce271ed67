// Stand-in for the platform's list form host: opens a list form by its id and fires the list's
// events in the platform's order.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListHost {

    /**
     * Opens the list form of the parameter's form id: a list form of its own ("listOf" the entity,
     * "listEntry" the entry whose rows it lists, "listPlugins") or an entity's own list (its
     * "listPlugins"). preOpenForm first (a cancel shows its message and the list does not open),
     * registerListener, setFilter, then the rows that pass the parameter's and the plug-ins'
     * filters. The opener gets closedCallBack when the list closes; it may be null.
     */
    public static ListView open(ListShowParameter parameter, Consumer<ClosedCallBackEvent> opener) {
        JSONObject meta = EntityMetadataCache.getDataEntityType(parameter.getFormId()).getMeta();
        String entityName = meta.containsKey("listOf") ? meta.getString("listOf") : parameter.getFormId();
        String entryKey = meta.getString("listEntry");
        ListView view = new ListView(parameter, entityName, entryKey, meta.getJSONObject("controls"), opener);
        for (AbstractFormPlugin plugin : FormHost.createPlugins(meta.getJSONArray("listPlugins"), view)) {
            view.getPlugins().add((AbstractListPlugin) plugin);
        }
        PreOpenFormEventArgs preOpen = FormHost.preOpenForm(parameter, view.getPlugins());
        if (preOpen.isCancel()) {
            view.showMessage(preOpen.getCancelMessage());
            return view;
        }
        view.fireRegisterListener();
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        for (AbstractListPlugin plugin : view.getPlugins()) {
            plugin.setFilter(new SetFilterEvent(view, filters));
        }
        view.getBillList().setRows(new ArrayList<DynamicObject>(QueryServiceHelper.query(entityName,
                selectFields(entityName, entryKey), filters.toArray(new QFilter[0]))));
        view.setOpened(true);
        return view;
    }

    private static String selectFields(String entityName, String entryKey) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        // The list rows read only id, billno when the entity has that field, and the entry row id,
        // whatever columns the list form lays out, unlike the platform's list, which loads the
        // columns it shows.
        String fields = type.getProperty("billno") == null ? "id" : "id,billno";
        return entryKey == null ? fields : fields + "," + entryKey + ".id as entryid";
    }
}
