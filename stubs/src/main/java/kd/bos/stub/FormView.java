// Stand-in for the platform's bill form view: the controls of the form's metadata, its model, page
// cache and plug-ins; it runs operations from the form and keeps what the form shows (messages,
// visibility, forms shown, data returned) for the caller to read.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView extends BaseView {
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final FormModel model;
    private boolean opened;

    public FormView(FormShowParameter formShowParameter, DynamicObject bill) {
        super(formShowParameter);
        this.model = new FormModel(bill, plugins);
    }

    /** The plug-ins of the form, in the order the metadata names them. */
    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    /** registerListener, afterCreateNewData (a bill not yet saved) and afterBindData, in that order. */
    public void load() {
        fireRegisterListener();
        Object pk = model.getDataEntity().getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            fireAfterCreateNewData();
        }
        // beforeBindData is never fired here, while the platform calls each plug-in's
        // beforeBindData ahead of afterBindData when it binds a form's data.
        fireAfterBindData();
        opened = true;
    }

    public void fireRegisterListener() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
    }

    public void fireAfterCreateNewData() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterCreateNewData(new EventObject(this));
        }
    }

    public void fireAfterBindData() {
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterBindData(new EventObject(this));
        }
    }

    /** Whether the open path got through (a cancelled preOpenForm leaves the form unopened). */
    public boolean isOpened() {
        return opened;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    /**
     * "controls" of the metadata names a control's type (a class of kd.bos.form.control or
     * kd.bos.form.field); otherwise every field has its edit and every entry its grid.
     */
    @Override
    protected Control createControl(String key) {
        MainEntityType type = model.getDataEntityType();
        JSONObject controlTypes = type.getMeta().getJSONObject("controls");
        String controlType = controlTypes == null ? null : controlTypes.getString(key);
        if (controlType != null) {
            return newControl(key, controlType);
        }
        DynamicProperty property = (DynamicProperty) type.findProperty(key);
        if (property == null) {
            return null;
        }
        if (property.isEntry()) {
            return new EntryGrid(key, this);
        }
        boolean basedata = property.isBasedata() || "mulbasedata".equals(property.getKind());
        return basedata ? new BasedataEdit(key, this) : new TextEdit(key, this);
    }

    @Override
    public String getEntityId() {
        return model.getDataEntityType().getName();
    }

    /**
     * beforeDoOperation (a cancel stops here and null comes back), the operation on the form's bill,
     * the saved state back into the model, afterDoOperation, then the result's message unless hidden.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        String entityName = getEntityId();
        JSONObject operations = model.getDataEntityType().getMeta().getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operateKey);
        if (operation != null && "entrystatusconvert".equals(operation.getString("type"))) {
            // an entry operation works on the rows selected in that entry's grid
            String entry = operation.getString("entry");
            List<Object> rowIds = new ArrayList<>();
            for (int row : ((EntryGrid) getControl(entry)).getSelectRows()) {
                rowIds.add(model.getEntryRowEntity(entry, row).getPkValue());
            }
            option.setVariableValue(OperationRunner.SELECTED_ENTRY_ROWS, JSON.toJSONString(rowIds));
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entityName,
                new DynamicObject[] {model.getDataEntity()}, option);
        Object pk = model.getDataEntity().getPkValue();
        DynamicObject saved = pk == null ? null : DataStore.find(entityName, pk);
        if (result.isSuccess() && saved != null) {
            model.setDataEntity(saved);
            model.setDataChanged(false);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        if (result.isShowMessage()) {
            if (result.isSuccess()) {
                String name = operation == null || operation.getString("name") == null ? operateKey : operation.getString("name");
                showSuccessNotification(name + "成功");
            } else {
                showErrorNotification(result.getMessage());
            }
        }
        return result;
    }

}
