/*
 * Base for contract bill form plugins. It gives them shared checks on the page cache, the show
 * parameters and the model, a refresh of the modifier fields, and registration of the F7 listener
 * on many fields at once. isStopChange reads the flag that
 * IContractMainInfoPlugin.setMainPartValue writes around its own setValue calls. A subclass's
 * change handler can therefore skip the events caused by those internal assignments.
 */
package kd.conc.conbs.formplugin.tpl;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合同单据表单插件基类
 */
public abstract class AbstractConBillPlugIn extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 停止值改变联动的页面缓存标识，与PropertyChangeHelper写入的标识一致
     */
    public static final String STOP_CHANGE = "stopChange";

    /**
     * 导入标识，导入创建的表单在显示参数中带入
     */
    public static final String IMPORT_TYPE = "importtype";

    /**
     * 是否停止值改变联动
     */
    protected boolean isStopChange() {
        // Anything other than the exact text "true", including a missing cache entry, means
        // changes are handled as usual.
        return "true".equals(this.getPageCache().get(STOP_CHANGE));
    }

    /**
     * 是否导入创建的单据
     */
    protected boolean isImport() {
        Object importType = this.getView().getFormShowParameter().getCustomParam(IMPORT_TYPE);
        // Any non-empty parameter value, such as "1", marks the form as imported.
        return importType != null && StringUtils.isNotEmpty(importType.toString());
    }

    /**
     * 主组织（履约组织）是否为空
     */
    protected boolean isEmptyMainOrg() {
        return this.getModel().getValue("org") == null;
    }

    /**
     * 操作后把库中最新的修改人、修改时间带回界面，不标记数据变更
     */
    protected void updateModifyTime() {
        DynamicObject bill = this.getModel().getDataEntity();
        Object pkValue = bill.getPkValue();
        String entityName = this.getModel().getDataEntityType().getName();
        // Unsaved bills (no key, or key 0) and keys not found in storage are skipped, so
        // loadSingle below always finds a record.
        if (pkValue == null || Long.valueOf(0L).equals(pkValue) || !QueryServiceHelper.exists(entityName, pkValue)) {
            return;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pkValue, entityName, "modifier,modifytime");
        // The values are set on the data entity rather than through the model's setValue, so the
        // two updateView calls are needed to show them on screen.
        bill.set("modifier", stored.get("modifier"));
        bill.set("modifytime", stored.get("modifytime"));
        this.getView().updateView("modifier");
        this.getView().updateView("modifytime");
    }

    /**
     * 给基础资料字段注册F7选择前事件，表单上没有的字段跳过
     */
    protected void addBeforeF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit edit = this.getControl(key);
            // getControl yields null for keys absent from this form, and those keys are skipped.
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }
    }
}
