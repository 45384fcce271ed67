// Stands in for the platform's set of extended data entities, grouped by entity name.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, key -> new ArrayList<>()).add(entity);
    }

    /** The entities held under that entity name; an empty array when there are none. */
    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = entities.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
