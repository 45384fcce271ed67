// The platform stand-in's operation runner: runs an operation as the entity's metadata defines it (see DESIGN.md).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationRunner {
    /**
     * Option variable of an entrystatusconvert operation: JSON list of the selected entry row ids.
     * Without it every row of the entry is converted.
     */
    public static final String SELECTED_ENTRY_ROWS = "selectedentryrows";

    /** Loads the stored bills of the ids (an id with no bill is reported as an error) and runs the operation. */
    public static OperationResult run(String operationKey, String entityName, Object[] ids, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.find(entityName, id);
            if (bill == null) {
                result.addError(id, "no " + entityName + " " + id);
            } else {
                bills.add(bill);
            }
        }
        return run(operationKey, entityName, bills.toArray(new DynamicObject[0]), option, result);
    }

    public static OperationResult run(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        return run(operationKey, entityName, bills, option, new OperationResult());
    }

    private static OperationResult run(String operationKey, String entityName, DynamicObject[] bills,
                                       OperateOption option, OperationResult result) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        JSONObject operations = entityType.getMeta().getJSONObject("operations");
        JSONObject operation = operations == null ? null : operations.getJSONObject(operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " in " + entityName);
        }
        if (option == null) {
            option = OperateOption.create();
        }
        String type = operation.getString("type");
        if ("push".equals(type)) {
            return push(entityType, operation, bills, option, result);
        }
        // one instance per plug-in for the whole run
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : plugInNames(operation)) {
            AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) newInstance(className);
            plugIn.initialize(operateMeta, option);
            plugIns.add(plugIn);
        }
        DynamicObject[] validBills = bills;
        // stored state of the bills while the transaction is open, put back when it fails
        List<DynamicObject> storedBefore = null;
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs(new ArrayList<>());
            AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onPreparePropertys(prepareArgs);
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.onAddValidators(validatorArgs);
            }
            validBills = validate(entityName, operationKey, bills, validatorArgs.getValidators(), result);
            if (validBills.length == 0) {
                return result;
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, validBills));
            }
            change(operation, validBills, option);
            storedBefore = new ArrayList<>();
            for (DynamicObject bill : validBills) {
                storedBefore.add(bill.getPkValue() == null ? null : DataStore.find(entityName, bill.getPkValue()));
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, validBills));
            }
            if ("delete".equals(type)) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject bill : validBills) {
                    ids.add(bill.getPkValue());
                }
                DataStore.delete(entityName, ids);
            } else if (!"donothing".equals(type)) {
                for (DynamicObject bill : validBills) {
                    DataStore.save(bill);
                }
            }
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, validBills));
            }
            storedBefore = null;
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, validBills));
            }
        } catch (KDBizException e) {
            for (int i = 0; i < validBills.length; i++) {
                if (storedBefore != null && storedBefore.get(i) != null) {
                    DataStore.save(storedBefore.get(i));
                } else if (storedBefore != null && validBills[i].getPkValue() != null) {
                    DataStore.delete(entityName, Arrays.asList(validBills[i].getPkValue()));
                }
                result.addError(validBills[i].getPkValue(), e.getMessage());
            }
            return result;
        }
        for (DynamicObject bill : validBills) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        return result;
    }

    /** Runs every validator on all bills; returns the bills without errors and reports each error. */
    private static DynamicObject[] validate(String entityName, String operationKey, DynamicObject[] bills,
                                            List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();
        for (AbstractValidator validator : validators) {
            validator.initialize(entityName, operationKey, dataEntities);
            validator.preparePropertys();
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, List<String>> entry : validator.getErrors().entrySet()) {
                errors.computeIfAbsent(entry.getKey(), key -> new ArrayList<>()).addAll(entry.getValue());
            }
        }
        List<DynamicObject> validBills = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            List<String> messages = errors.get(dataEntity);
            if (messages == null) {
                validBills.add(dataEntity.getDataEntity());
                continue;
            }
            for (String message : messages) {
                result.addError(dataEntity.getBillPkId(), message);
            }
        }
        return validBills.toArray(new DynamicObject[0]);
    }

    /** The operation type's own change on the bills. */
    private static void change(JSONObject operation, DynamicObject[] bills, OperateOption option) {
        String type = operation.getString("type");
        String billStatus = null;
        if ("submit".equals(type)) {
            billStatus = "B";
        } else if ("audit".equals(type)) {
            billStatus = "C";
        } else if ("unsubmit".equals(type) || "unaudit".equals(type)) {
            billStatus = "A";
        }
        for (DynamicObject bill : bills) {
            if (billStatus != null) {
                bill.set("billstatus", billStatus);
            } else if ("statusconvert".equals(type)) {
                bill.set(operation.getString("field"), operation.get("value"));
            } else if ("entrystatusconvert".equals(type)) {
                String selected = option.getVariableValue(SELECTED_ENTRY_ROWS, null);
                List<Long> rowIds = selected == null ? null : JSON.parseArray(selected, Long.class);
                for (DynamicObject row : bill.getDynamicObjectCollection(operation.getString("entry"))) {
                    if (rowIds == null || rowIds.contains(row.getLong("id"))) {
                        row.set(operation.getString("field"), operation.get("value"));
                    }
                }
            }
        }
    }

    /**
     * Makes one target bill per source bill from the header map, calls the conversion plug-ins and
     * saves the targets through the target's save operation; the success ids are the target ids.
     */
    private static OperationResult push(MainEntityType sourceType, JSONObject operation, DynamicObject[] bills,
                                        OperateOption option, OperationResult result) {
        MainEntityType targetType = EntityMetadataCache.getDataEntityType(operation.getString("target"));
        JSONObject map = operation.getJSONObject("map");
        ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        // One target bill is made per source bill and only header fields are mapped, so entry rows
        // are never carried over, while the platform's conversion rules can also map entries and
        // merge several source bills into one target.
        for (DynamicObject bill : bills) {
            DynamicObject target = new DynamicObject(targetType);
            if (map != null) {
                for (String field : map.keySet()) {
                    String source = map.getString(field);
                    Object value;
                    if ("@entityName".equals(source)) {
                        value = sourceType.getName();
                    } else if ("@currentUser".equals(source)) {
                        value = RequestContext.get().getCurrUserId();
                    } else if (source.startsWith("=")) {
                        value = source.substring(1);
                    } else {
                        value = bill.get(source);
                    }
                    target.set(field, value);
                }
            }
            targetSet.add(targetType.getName(), new ExtendedDataEntity(target));
            targets.add(target);
        }
        try {
            for (String className : plugInNames(operation)) {
                AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) newInstance(className);
                plugIn.initialize(sourceType, targetType, option);
                plugIn.afterConvert(new AfterConvertEventArgs(targetSet));
            }
        } catch (KDBizException e) {
            for (DynamicObject bill : bills) {
                result.addError(bill.getPkValue(), e.getMessage());
            }
            return result;
        }
        return run("save", targetType.getName(), targets.toArray(new DynamicObject[0]), OperateOption.create(), result);
    }

    private static List<String> plugInNames(JSONObject operation) {
        JSONArray plugIns = operation.getJSONArray("plugins");
        return plugIns == null ? new ArrayList<>() : Arrays.asList(plugIns.toArray(new String[0]));
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }
}
