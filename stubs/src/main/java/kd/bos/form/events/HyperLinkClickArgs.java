// Stand-in for the platform's list hyperlink click arguments: a cancelled click opens nothing.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private final int rowIndex;

    public HyperLinkClickArgs(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
