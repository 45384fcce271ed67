// Stand-in for the platform change model's form plug-in of a change bill: it reads the entries and
// buttons of the change service that the bill's metadata names ("changeService"); an entry's
// modify or delete button marks the rows selected in its grid as changed (B) or deleted (C), the
// rows staying for the change validators.
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.changemodel.business.service.XBillChangeService;

public class XBillChangeEditPlugin extends AbstractFormPlugin {
    private Map<String, Map<String, String>> entryAndOp;

    @Override
    public void registerListener(EventObject e) {
        String serviceName = getModel().getDataEntityType().getMeta().getString("changeService");
        try {
            entryAndOp = ((XBillChangeService) Class.forName(serviceName).newInstance()).getXBillEntryAndOp();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot create change service " + serviceName, ex);
        }
        for (Map<String, String> entry : entryAndOp.values()) {
            addClickListeners(entry.get("btn_modify"), entry.get("btn_delete"));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        for (Map<String, String> entry : entryAndOp.values()) {
            String changeType = key.equals(entry.get("btn_modify")) ? "B" : key.equals(entry.get("btn_delete")) ? "C" : null;
            if (changeType == null) {
                continue;
            }
            EntryGrid grid = getControl(entry.get("entity"));
            for (int row : grid.getSelectRows()) {
                getModel().setValue(entry.get("changetype"), changeType, row);
            }
        }
    }
}
