// Stand-in of the platform's property: one field or entry of an entity type, as its metadata
// declares it. Kinds: text, long, int, decimal, boolean, date, basedata, mulbasedata, itemclass,
// entry.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final LocaleString displayName;
    private final String kind;
    private final String ref;
    private final boolean mustInput;
    private final Object defaultValue;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String displayName, String kind, String ref, boolean mustInput,
                           Object defaultValue) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
        this.kind = kind;
        this.ref = ref;
        this.mustInput = mustInput;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** text, long, int, decimal, boolean, date, basedata, mulbasedata, itemclass or entry */
    public String getKind() {
        return kind;
    }

    /** The referenced entity of a basedata field, or the type field of an itemclass field. */
    public String getRef() {
        return ref;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isBasedata() {
        return "basedata".equals(kind) || "itemclass".equals(kind);
    }

    /** The row type of an entry or of a multi-select basedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
