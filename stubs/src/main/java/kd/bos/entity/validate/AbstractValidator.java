// Stands in for the platform's operation validator base: the bills to check and the errors found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** Called by the operation runner before validate. */
    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public Set<String> preparePropertys() {
        return null;
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    /** Error and fatal messages keep the bill from the operation; warnings are dropped. */
    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        if (level != ErrorLevel.Warning) {
            errors.computeIfAbsent(dataEntity, key -> new ArrayList<>()).add(message);
        }
    }

    /** The error messages found, per bill. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
