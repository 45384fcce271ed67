// Stand-in of the platform's entity type: the properties of a bill, an entry row or a query row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, String displayName) {
        this.name = name;
        this.displayName = new LocaleString(displayName == null ? name : displayName);
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public String toString() {
        return name;
    }
}
