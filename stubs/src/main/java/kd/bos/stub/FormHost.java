// Stand-in for the platform's form host: opens a bill form by entity id (a new bill, or a stored
// one by id). It creates the plug-ins named in the metadata ("formPlugins") and fires preOpenForm
// first; a cancelled open does not open and keeps its message. Tests that start behind a licence
// check build the view (build, no preOpenForm) and fire the later events themselves.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormHost {

    /** Opens the form of the parameter's form id on a new bill (pkId null) or the stored bill. */
    public static FormView open(FormShowParameter parameter, Object pkId) {
        DynamicObject bill = pkId == null ? null : BusinessDataServiceHelper.loadSingle(pkId, parameter.getFormId());
        FormView view = build(parameter, bill);
        PreOpenFormEventArgs args = preOpenForm(parameter, view.getPlugins());
        if (args.isCancel()) {
            view.showMessage(args.getCancelMessage());
            return view;
        }
        view.load();
        return view;
    }

    public static FormView open(String formId, Object pkId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter, pkId);
    }

    /**
     * The view and its plug-ins on the bill (a new bill when null), with no event fired: the caller
     * fires load() or the single events itself.
     */
    public static FormView build(FormShowParameter parameter, DynamicObject bill) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(parameter.getFormId());
        FormView view = new FormView(parameter, bill == null ? new DynamicObject(type) : bill);
        view.getPlugins().addAll(createPlugins(type.getMeta().getJSONArray("formPlugins"), view));
        return view;
    }

    public static FormView build(String formId, DynamicObject bill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return build(parameter, bill);
    }

    /** The plug-ins of those class names, serving the view. */
    public static List<AbstractFormPlugin> createPlugins(JSONArray classNames, IFormView view) {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        if (classNames == null) {
            return plugins;
        }
        for (Object className : classNames) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) className).newInstance();
                plugin.setView(view);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + className, e);
            }
        }
        return plugins;
    }

    /** Fires preOpenForm on the plug-ins; the answer tells whether one cancelled, and why. */
    public static PreOpenFormEventArgs preOpenForm(FormShowParameter parameter, List<? extends AbstractFormPlugin> plugins) {
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.preOpenForm(args);
        }
        return args;
    }
}
