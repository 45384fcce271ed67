// Stand-in for the platform's entry grid state: the focused row of the grid.
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
