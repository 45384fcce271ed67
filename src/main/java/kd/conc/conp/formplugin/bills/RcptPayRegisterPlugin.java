/*
 * Sets defaults and checks rules on a receipt/payment registration bill. On new data, unless the
 * page cache marks billcretype "1", it defaults the registrant to the current user, registerdept
 * to that user's main org, the settlement currency and type, and the settleorg of payment rows.
 * The default settlement org is looked up once and kept in the page cache under
 * defaultSettleOrgId. Later rows reuse the cached value until an org change or a batch
 * initialisation resets it. The registerdept picker is filtered by org and registrant, and the
 * draw and save operations are checked before they run.
 */
package kd.conc.conp.formplugin.bills;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConEntityTplHelper;
import kd.conc.conbs.business.helper.OrgHelper;
import kd.conc.conbs.common.utils.CommonUtils;

public class RcptPayRegisterPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {

        BasedataEdit registerDept = this.getControl("registerdept");
        if (registerDept != null) {
            registerDept.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A billcretype of "1" in the page cache skips every default below, including the
        // settlement fields.
        String billCreType = this.getPageCache().get("billcretype");
        if ("1".equals(billCreType)) {
            return;
        }

        IDataModel model = this.getModel();
        // 登记人和登记部门根据当前登记人默认值
        long userId = UserServiceHelper.getCurrentUserId();
        // Currency and settle-org defaults below read org from the model, so they depend on org
        // already holding its value at this point.
        model.setValue("registrant", userId);
        // 登记人的主部门
        Long deptId = UserServiceHelper.getUserMainOrgId(userId);
        model.setValue("registerdept", deptId);

        //结算币别
        initSettleCurrency();

        //结算方式
        initSettleType();
        //初始化付款明细的结算组织
        batchInitSettleOrg();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        final String name = e.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org, the method returns before the switch, so the registerdept picker opens
        // unfiltered.
        if (org == null) {
            return;
        }
        switch (name) {
            case "registerdept":
                // 登记部门过滤
                List<Long> deptIds = ConEntityTplHelper.getDeptIds((Long) org.getPkValue());

                DynamicObject user = (DynamicObject) getModel().getValue("registrant");
                if (user != null) {
                    deptIds.addAll(ConEntityTplHelper.getUserDeptIds(user));
                }

                // The filter is appended to the list's own filter list rather than added as a
                // custom event filter.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptIds));
                break;
            default:
                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (Objects.equals("registrant", propName)) {
            DynamicObject operator = (DynamicObject) newValue;
            // Clearing the registrant also clears registerdept. Otherwise the department follows
            // the new user's main org.
            if (operator == null) {
                this.getModel().setValue("registerdept", null);
            } else {
                Long deptID = null;
                Long userID = (Long) operator.getPkValue();
                if (userID != null) {
                    deptID = UserServiceHelper.getUserMainOrgId(userID);
                }
                this.getModel().setValue("registerdept", deptID);
            }
        } else if (Objects.equals("org", propName)) {
            // 登记组织变化后，新增行重新取该组织的默认结算组织
            this.getPageCache().put("defaultSettleOrgId", "");
        }

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "draw":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Drawing needs a registration org and is cancelled with a tip when none is set.
                if (null == org) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择登记组织。", "RcptPayRegisterPlugin_0", "conc-conp", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "save":
                String billCreType = (String) this.getModel().getValue("billcretype");
                Boolean overWB = (Boolean) this.getModel().getValue("overwb");
                // Saving with overwb switched on is refused unless billcretype is "3", which the
                // message names as API.
                if (overWB && !"3".equals(billCreType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("收付款记录的单据生成类型是“API”时，才允许打开“覆盖反写”。", "RcptPayRegisterPlugin_1", "conc-conp", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final String name = e.getEntryProp().getName();
        RowDataEntity[] rowEntities = e.getRowDataEntities();
        if ("paymententry".equals(name)) {
            for (RowDataEntity rowEntity : rowEntities) {
                DynamicObject entryRow = rowEntity.getDataEntity();
                // Only new payment rows with an empty settleorg receive the default, so rows that
                // arrive with a value keep it.
                if (ObjectUtils.isEmpty(entryRow.getDynamicObject("settleorg"))) {
                    initSettleOrg(rowEntity.getRowIndex());
                }
            }
        }
    }

    /**
     * 结算方式
     */
    private void initSettleType() {
        IDataModel model = this.getModel();
        if (ObjectUtils.isEmpty(model.getValue("settletype"))) {
            //取默认结算方式
            model.setValue("settletype", ConEntityTplHelper.getDefaultSettleType());
        }
    }

    /**
     * 结算币别
     */
    private void initSettleCurrency() {
        IDataModel model = this.getModel();
        // A settlement currency that is already set is kept. When the helper returns null, the
        // field stays empty.
        if (ObjectUtils.isEmpty(model.getValue("settlecurrency"))) {
            //取登记组织的默认结算币别
            Long defaultSettleCurrencyId = ConEntityTplHelper.getOrgDefaultSettleCurrencyId((DynamicObject) model.getValue("org"));
            if (defaultSettleCurrencyId != null) {
                model.setValue("settlecurrency", defaultSettleCurrencyId);
            }
        }
    }

    /**
     * 收付款明细的初始化结算组织
     */
    private void batchInitSettleOrg() {
        IDataModel model = this.getModel();
        DynamicObjectCollection paymentEntry = model.getDataEntity(true).getDynamicObjectCollection("paymententry");
        // 结算组织
        if (paymentEntry.size() > 0) {
            // The cache is reset before the loop, so the first empty row fetches the default for
            // the current org and the remaining rows reuse it. With no payment rows, the cache is
            // not touched.
            this.getPageCache().put("defaultSettleOrgId", "");
            for (int i = 0; i < paymentEntry.size(); i++) {
                DynamicObject entryRow = paymentEntry.get(i);
                if (ObjectUtils.isEmpty(entryRow.getDynamicObject("settleorg"))) {
                    initSettleOrg(i);
                }
            }
        }
    }

    /**
     * 初始化结算组织
     *
     * @param rowIndex 付款明细行序
     */
    private void initSettleOrg(int rowIndex) {
        IDataModel model = this.getModel();
        Long defaultSettleOrgId;
        // The first call computes the default and stores it as text. For example, it stores "123",
        // and a later row parses 123 without querying again. A missing default is stored as "0",
        // so the failed lookup is not repeated and rows get settleorg 0.
        String defaultSettleOrgIdStr = this.getPageCache().get("defaultSettleOrgId");
        if (StringUtils.isEmpty(defaultSettleOrgIdStr)) {
            defaultSettleOrgId = this.getDefaultSettleOrgId();
            if (defaultSettleOrgId == null) {
                defaultSettleOrgId = 0L;
            }
            this.getPageCache().put("defaultSettleOrgId", defaultSettleOrgId.toString());
        } else {
            defaultSettleOrgId = Long.valueOf(defaultSettleOrgIdStr);
        }

        model.setValue("settleorg", defaultSettleOrgId, rowIndex);
    }


    /**
     * 通过OrgId获取默认结算组织
     *
     * @return 默认结算组织id
     */
    private Long getDefaultSettleOrgId() {
        // Returns 0 when the org, its primary key or the helper's result is missing. Otherwise it
        // returns the "id" entry of the map from OrgHelper, which may be null if that entry is
        // absent.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (ObjectUtils.isEmpty(org)) {
            return 0L;
        }

        Long orgId = (Long) org.getPkValue();
        if (ObjectUtils.isEmpty(orgId)) {
            return 0L;
        }

        //查询该组织的默认结算组织
        Map<String, Object> reqSettleMap = OrgHelper.getDefaultAccountOrgIdByOrgId(orgId, Boolean.FALSE, Boolean.TRUE);
        if (reqSettleMap != null) {
            return (Long) reqSettleMap.get("id");
        }
        return 0L;
    }

}
