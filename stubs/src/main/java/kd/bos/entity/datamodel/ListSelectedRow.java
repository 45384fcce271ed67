// Stand-in for the platform's selected list row: the bill id and, where the list shows an entry, the row's entry and id.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final String entryEntityKey;
    private final Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue, String entryEntityKey, Object entryPrimaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryEntityKey = entryEntityKey;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }
}
