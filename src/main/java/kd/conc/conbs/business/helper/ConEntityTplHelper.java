/*
 * Lookups that return defaults for contract bills: the departments directly under an org, a user's
 * departments and main org, the default settlement type, and an org's base currency. Each id
 * lookup returns null where the source gives 0 or finds nothing. checkBizDataTime keeps the
 * signing, start and end dates in order when one of them changes.
 */
package kd.conc.conbs.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 合同单据模板帮助类
 */
public class ConEntityTplHelper {

    /**
     * 业务日期按先后排列：签订日期、起始日期、截止日期
     */
    private static final String[] BIZ_TIME_ORDER = {"biztime", "biztimebegin", "biztimeend"};

    /**
     * 组织下的部门
     *
     * @param orgId 组织id
     * @return 上级为该组织的组织id
     */
    public static List<Long> getDeptIds(Long orgId) {
        // Only direct children match (parent = orgId); orgs further down are not included.
        List<Long> deptIds = new ArrayList<>();
        for (DynamicObject dept : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter("parent", "=", orgId)})) {
            deptIds.add(dept.getLong("id"));
        }
        return deptIds;
    }

    /**
     * 用户所属的全部部门
     *
     * @param user 用户
     * @return 部门id
     */
    public static List<Long> getUserDeptIds(DynamicObject user) {
        List<Long> deptIds = new ArrayList<>();
        // The user is reloaded by primary key, so only the key of the passed object is used.
        DynamicObject storedUser = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "bos_user");
        for (DynamicObject row : storedUser.getDynamicObjectCollection("entryentity")) {
            // Rows whose dpt_id is 0 are skipped.
            if (row.getLong("dpt_id") != 0L) {
                deptIds.add(row.getLong("dpt_id"));
            }
        }
        return deptIds;
    }

    /**
     * 用户的默认部门，即其主部门
     *
     * @param user 用户
     * @return 部门id，没有时为null
     */
    public static Long getUserDefaultDeptId(DynamicObject user) {
        if (user == null) {
            return null;
        }
        // A main org id of 0 means none and is returned as null.
        long deptId = UserServiceHelper.getUserMainOrgId(user.getLong("id"));
        return deptId == 0L ? null : deptId;
    }

    /**
     * 默认结算方式
     *
     * @return 启用的默认结算方式id，没有时为null
     */
    public static Long getDefaultSettleType() {
        DynamicObject settleType = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id",
                new QFilter[] {new QFilter("isdefault", "=", true), new QFilter("enable", "=", true)});
        return settleType == null ? null : (Long) settleType.getPkValue();
    }

    /**
     * 组织的默认结算币别，即组织的本位币
     *
     * @param org 组织
     * @return 币别id，没有时为null
     */
    public static Long getOrgDefaultSettleCurrencyId(DynamicObject org) {
        // A null org and a base currency id of 0 both give null.
        long currencyId = org == null ? 0L : OrgHelper.getOrgBaseCurrencyId(org.getLong("id"));
        return currencyId == 0L ? null : currencyId;
    }

    /**
     * 校验业务日期的先后：签订日期不晚于起始日期，起始日期不晚于截止日期
     *
     * @param model 数据模型
     * @param name  改变的日期字段
     * @return 不合规时的提示，合规时为null
     */
    public static String checkBizDataTime(IDataModel model, String name) {
        // A cleared date has nothing to compare, so it always passes.
        Date changed = (Date) model.getValue(name);
        if (changed == null) {
            return null;
        }
        // Fields before changedIndex must not be after the changed date, and fields after it must
        // not be before it. For example, when biztimebegin (index 1) changes, biztime must not be
        // after it and biztimeend must not be before it.
        int changedIndex = Arrays.asList(BIZ_TIME_ORDER).indexOf(name);
        for (int i = 0; i < BIZ_TIME_ORDER.length; i++) {
            Date other = (Date) model.getValue(BIZ_TIME_ORDER[i]);
            if (i == changedIndex || other == null) {
                continue;
            }
            // Only the first conflict found is reported. For example, if biztime is later than a
            // newly set biztimebegin, the message names biztime as the earlier field and
            // biztimebegin as the later one.
            boolean wrongOrder = i < changedIndex ? other.after(changed) : changed.after(other);
            if (wrongOrder) {
                String earlier = BIZ_TIME_ORDER[Math.min(i, changedIndex)];
                String later = BIZ_TIME_ORDER[Math.max(i, changedIndex)];
                return String.format(ResManager.loadKDString("“%1$s”不能晚于“%2$s”。", "ConEntityTplHelper_0", "conc-conbs"),
                        displayName(model, earlier), displayName(model, later));
            }
        }
        return null;
    }

    /**
     * Uses findProperty on the model's entity type and returns the locale value of the field's
     * display name.
     */
    private static String displayName(IDataModel model, String name) {
        return model.getDataEntityType().findProperty(name).getDisplayName().getLocaleValue();
    }
}
