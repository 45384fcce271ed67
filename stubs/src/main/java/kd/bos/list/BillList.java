// Stand-in for the platform's bill list control: the rows a list form shows (one per bill, or one
// per entry row where the list lists an entry) and the rows the user selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final String entryKey;
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    public BillList(String key, IFormView view, String entryKey) {
        super(key, view);
        this.entryKey = entryKey;
    }

    public String getEntityId() {
        return view.getEntityId();
    }

    /** The shown rows: "id", "billno" and, where the list lists an entry, "entryid". */
    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
        selectedRows.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    /** The user selects these shown rows. */
    public void selectRows(int... rowIndexes) {
        selectedRows.clear();
        for (int index : rowIndexes) {
            DynamicObject row = rows.get(index);
            selectedRows.add(entryKey == null ? new ListSelectedRow(row.get("id"), null, null)
                    : new ListSelectedRow(row.get("id"), entryKey, row.get("entryid")));
        }
    }

    /** The user selects a bill itself, no entry row of it. */
    public void selectBill(Object billId) {
        selectedRows.clear();
        selectedRows.add(new ListSelectedRow(billId, null, null));
    }
}
