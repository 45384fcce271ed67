/*
 * Keeps up to four contract parties consistent across the self position, the party count and each
 * side's party type. The four lists are parallel, so index i gives the position, the type field
 * and the party field of the same side. The handlers changeSelfPosition, changeMainPartAmount,
 * updateSelfPositionByMainPartType and updateMainPartByConType each finish in
 * updateMainPartTypeBySelfPosition, which clears and hides whatever no longer fits. Every internal
 * write goes through setMainPartValue, whose page-cache stop flag keeps those writes from
 * re-entering the handlers.
 */
package kd.conc.conbs.formplugin.tpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 合同主体（甲乙丙丁方）信息规则：我方立场、签约方数量、主体类型相互联动
 */
public interface IContractMainInfoPlugin {

    /**
     * 立场：甲、乙、丙、丁方
     */
    List<String> POSITIONS = Arrays.asList("A", "B", "C", "D");

    /**
     * 各方主体类型字段
     */
    List<String> PART_TYPE_KEYS = Arrays.asList("patype", "pbtype", "pctype", "pdtype");

    /**
     * 各方主体字段
     */
    List<String> PART_KEYS = Arrays.asList("parta", "partb", "partc", "partd");

    /**
     * 我方主体类型：组织
     */
    String SELF_PART_TYPE = "bos_org";

    /**
     * 可选的主体类型：组织、客户、供应商
     */
    List<String> ALL_PART_TYPES = Arrays.asList(SELF_PART_TYPE, "bd_customer", "bd_supplier");

    /**
     * Supplied by the implementing form plugin; every default method reads and writes through it.
     */
    IDataModel getModel();

    IFormView getView();

    /**
     * 根据我方立场设置主体类型：我方为组织，其余原为组织的一方清空；超出签约方数量的主体清空并隐藏
     *
     * @param selfPosition 我方立场
     */
    default void updateMainPartTypeBySelfPosition(String selfPosition) {
        // Example with a count of 2 and self at B: side A keeps its value unless its type is
        // organization, in which case its party and type are cleared. Side B's type is forced to
        // organization, and its party is cleared if the type was something else. Sides C and D are
        // cleared and hidden.
        IDataModel model = getModel();
        int amount = getMainPartAmount();
        for (int i = 0; i < POSITIONS.size(); i++) {
            String typeKey = PART_TYPE_KEYS.get(i);
            String partKey = PART_KEYS.get(i);
            String type = (String) model.getValue(typeKey);
            boolean valid = i < amount;
            // Invalidity is tested first, so a self position at or beyond the party count is
            // cleared too. Callers raise the count before calling, as changeSelfPosition does.
            if (!valid || (!POSITIONS.get(i).equals(selfPosition) && SELF_PART_TYPE.equals(type))) {
                // The party is cleared together with its type, so no party chosen under the old
                // type stays behind.
                setMainPartValue(partKey, null);
                setMainPartValue(typeKey, null);
            } else if (POSITIONS.get(i).equals(selfPosition) && !SELF_PART_TYPE.equals(type)) {
                setMainPartValue(partKey, null);
                setMainPartValue(typeKey, SELF_PART_TYPE);
            }
            // Visibility is set again on every pass, so raising the count shows sides that were
            // hidden before.
            getView().setVisible(valid, typeKey, partKey);
        }
    }

    /**
     * 根据合同类型过滤主体类型的可选项：合同类型设置了的主体类型，未设置时全部可选
     *
     * @param contType 合同类型
     */
    default void filterMainPartTypeItemsByConType(DynamicObject contType) {
        // The LinkedHashSet drops repeats and keeps first-seen order across the four type fields.
        // Types customer, organization, organization give customer then organization.
        Set<String> types = new LinkedHashSet<>();
        if (contType != null) {
            for (String typeKey : PART_TYPE_KEYS) {
                String type = contType.getString(typeKey);
                if (StringUtils.isNotEmpty(type)) {
                    types.add(type);
                }
            }
        }
        // No contract type, or one with no type set, leaves all three types selectable.
        if (types.isEmpty()) {
            types.addAll(ALL_PART_TYPES);
        }
        List<ComboItem> items = new ArrayList<>(types.size());
        for (String type : types) {
            // Each caption is the display name of the entity named by the type value.
            items.add(new ComboItem(MetadataServiceHelper.getDataEntityType(type).getDisplayName(), type));
        }
        for (String typeKey : PART_TYPE_KEYS) {
            Control typeEdit = getView().getControl(typeKey);
            // Only combo controls receive the items; a key without such a control is left alone.
            if (typeEdit instanceof ComboEdit) {
                ((ComboEdit) typeEdit).setComboItems(items);
            }
        }
    }

    /**
     * 主体F7只能选择可用的数据
     *
     * @param showParameter F7列表参数
     * @param name          主体字段
     */
    default void mainPartBeforeF7Filter(ListShowParameter showParameter, String name) {
        // Adds the same enable = 1 filter to the pick list, whichever party field is opening it.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
    }

    /**
     * 根据合同类型更新签约方数量、我方立场及各方主体类型，类型变化的主体清空
     *
     * @param contType 合同类型
     */
    default void updateMainPartByConType(DynamicObject contType) {
        // Without a contract type nothing changes, so the current party setup stays.
        if (contType == null) {
            return;
        }
        IDataModel model = getModel();
        String amount = contType.getString("mainpartamount");
        // A blank count or blank self position on the contract type leaves the bill's current
        // value in place.
        if (StringUtils.isNotEmpty(amount)) {
            setMainPartValue("mainpartamount", amount);
        }
        String selfPosition = contType.getString("selfposition");
        if (StringUtils.isNotEmpty(selfPosition)) {
            setMainPartValue("selfposition", selfPosition);
        }
        for (int i = 0; i < PART_TYPE_KEYS.size(); i++) {
            String typeKey = PART_TYPE_KEYS.get(i);
            String type = contType.getString(typeKey);
            // Only types that differ are copied, each with its party cleared first, so sides that
            // already match keep their chosen party.
            if (!Objects.equals(type, model.getValue(typeKey))) {
                setMainPartValue(PART_KEYS.get(i), null);
                setMainPartValue(typeKey, type);
            }
        }
        // Reads the self position back from the model, so the reapply works whether or not the
        // contract type supplied one.
        updateMainPartTypeBySelfPosition((String) model.getValue("selfposition"));
    }

    /**
     * 我方立场变化：不能为空；超出签约方数量时增加签约方数量；再按新立场设置主体类型
     */
    default void changeSelfPosition(String oldValue, String newValue) {
        // A blank self position is refused with a tip, and the old value is put back.
        if (StringUtils.isEmpty(newValue)) {
            getView().showTipNotification(ResManager.loadKDString("我方立场不能为空。", "IContractMainInfoPlugin_0", "conc-conbs"));
            setMainPartValue("selfposition", oldValue);
            return;
        }
        int index = POSITIONS.indexOf(newValue);
        // The count grows to reach the new position before the types are set again; for example D
        // (index 3) with a count of 2 makes the count "4". Otherwise the reapply would clear and
        // hide the new self side.
        if (index >= getMainPartAmount()) {
            setMainPartValue("mainpartamount", String.valueOf(index + 1));
        }
        updateMainPartTypeBySelfPosition(newValue);
    }

    /**
     * 签约方数量变化：不能少于我方立场所在的位置，否则还原；再按立场设置主体类型
     */
    default void changeMainPartAmount(String oldValue, String newValue) {
        String selfPosition = (String) getModel().getValue("selfposition");
        // The count must be greater than the self position's index. With self at C (index 2), "2"
        // is refused and restored while "3" is kept. With no self position, indexOf gives -1, so
        // any positive count passes.
        if (StringUtils.isEmpty(newValue) || Integer.parseInt(newValue) <= POSITIONS.indexOf(selfPosition)) {
            getView().showTipNotification(ResManager.loadKDString("签约方数量不能少于我方立场所在的位置。", "IContractMainInfoPlugin_1", "conc-conbs"));
            setMainPartValue("mainpartamount", oldValue);
            return;
        }
        updateMainPartTypeBySelfPosition(selfPosition);
    }

    /**
     * 主体类型变化：我方的类型固定为组织，改成其他类型时还原；某方改为组织时我方立场随之变为该方；
     * 类型变化后该方原主体清空
     *
     * @param name     主体类型字段
     * @param oldValue 原类型
     * @param newValue 新类型
     */
    default void updateSelfPositionByMainPartType(String name, String oldValue, String newValue) {
        int index = PART_TYPE_KEYS.indexOf(name);
        String position = POSITIONS.get(index);
        String selfPosition = (String) getModel().getValue("selfposition");
        // The self side's type can only be organization, and any other choice is reverted.
        if (position.equals(selfPosition) && !SELF_PART_TYPE.equals(newValue)) {
            getView().showTipNotification(ResManager.loadKDString("我方主体类型只能为组织。", "IContractMainInfoPlugin_2", "conc-conbs"));
            setMainPartValue(name, oldValue);
            return;
        }
        // Any accepted type change empties that side's party.
        setMainPartValue(PART_KEYS.get(index), null);
        // Choosing organization for another side moves the self position there. The reapply then
        // removes the organization type from the former self side.
        if (SELF_PART_TYPE.equals(newValue)) {
            setMainPartValue("selfposition", position);
            updateMainPartTypeBySelfPosition(position);
        }
    }

    /**
     * 主体信息联动内部赋值，不再触发值改变联动
     */
    default void setMainPartValue(String key, Object value) {
        // The flag reads "true" only while setValue runs. Handlers that check isStopChange skip
        // the change event this write raises, and later user edits are handled again.
        getView().getPageCache().put(AbstractConBillPlugIn.STOP_CHANGE, "true");
        getModel().setValue(key, value);
        getView().getPageCache().put(AbstractConBillPlugIn.STOP_CHANGE, "false");
    }

    /**
     * 签约方数量，未填时四方都有效
     */
    default int getMainPartAmount() {
        String amount = (String) getModel().getValue("mainpartamount");
        // A blank value means all four sides count; otherwise the stored text, such as "3", is
        // parsed.
        return StringUtils.isEmpty(amount) ? POSITIONS.size() : Integer.parseInt(amount);
    }
}
