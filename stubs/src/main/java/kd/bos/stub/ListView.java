// Stand-in for the platform's list form view: the list control "billlistap" over an entity's
// stored bills, the other controls of the list form's metadata, its plug-ins and page cache; it
// keeps what the list shows (messages, forms shown, data returned) for the caller to read.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends BaseView {
    private final String entityName;
    private final String entryKey;
    private final JSONObject controlTypes;
    private final Consumer<ClosedCallBackEvent> opener;
    private final List<AbstractListPlugin> plugins = new ArrayList<>();
    private boolean opened;
    private boolean closed;

    public ListView(ListShowParameter showParameter, String entityName, String entryKey, JSONObject controlTypes,
                    Consumer<ClosedCallBackEvent> opener) {
        super(showParameter);
        this.entityName = entityName;
        this.entryKey = entryKey;
        this.controlTypes = controlTypes;
        this.opener = opener;
    }

    public List<AbstractListPlugin> getPlugins() {
        return plugins;
    }

    public BillList getBillList() {
        return getControl("billlistap");
    }

    public boolean isOpened() {
        return opened;
    }

    void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * registerListener on the plug-ins. In a lookup list btnok then hands the selection back: the
     * list closes once the plug-ins' click events on it have passed.
     */
    void fireRegisterListener() {
        for (AbstractListPlugin plugin : plugins) {
            plugin.registerListener(new EventObject(this));
        }
        Control ok = getControl("btnok");
        if (ok != null && getFormShowParameter().isLookUp()) {
            ok.addClickListener(new ClickListener() {
                @Override
                public void click(EventObject evt) {
                    close();
                }
            });
        }
    }

    /** The user clicks the control of that key. */
    public void click(String key) {
        getControl(key).click();
    }

    /** The user clicks the bill number of a shown row; unless a plug-in cancels, the bill opens. */
    public void clickBillNo(int rowIndex) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(getBillList(), rowIndex);
        for (AbstractListPlugin plugin : plugins) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            FormShowParameter bill = new FormShowParameter();
            bill.setFormId(entityName);
            bill.setCustomParam("pkId", getBillList().getRows().get(rowIndex).get("id"));
            showForm(bill);
        }
    }

    /** beforeClosed (a cancel keeps the list open), then the returned data goes to the opener. */
    public boolean close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (AbstractListPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        if (event.isCancel()) {
            return false;
        }
        closed = true;
        if (opener != null) {
            opener.accept(new ClosedCallBackEvent(this, getReturnData()));
        }
        return true;
    }

    /** A list form has no bill model. */
    @Override
    public IDataModel getModel() {
        return null;
    }

    /** The list control "billlistap", and the controls that the list form's metadata names. */
    @Override
    protected Control createControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList(key, this, entryKey);
        }
        String controlType = controlTypes == null ? null : controlTypes.getString(key);
        return controlType == null ? null : newControl(key, controlType);
    }

    @Override
    public String getEntityId() {
        return entityName;
    }

    @Override
    public ListShowParameter getFormShowParameter() {
        return (ListShowParameter) super.getFormShowParameter();
    }


    /** Runs the operation on the bills of the selected rows. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : getBillList().getSelectedRows()) {
            if (!ids.contains(row.getPrimaryKeyValue())) {
                ids.add(row.getPrimaryKeyValue());
            }
        }
        return OperationServiceHelper.executeOperate(operateKey, entityName, ids.toArray(), option);
    }

}
