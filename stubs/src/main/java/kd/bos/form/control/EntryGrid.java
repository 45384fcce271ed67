// Stand-in for the platform's entry grid: the rows the user selected and the focused row (which
// is also the model's current row of the entry).
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects rows; the focus goes to focusRow. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }
}
