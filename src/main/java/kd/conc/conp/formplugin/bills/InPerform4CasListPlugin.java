/*
 * Limits a receipt performance plan list to plans that the payer passed in can still pay under the
 * settlement org passed in, and sends the chosen rows back to the form that opened it. The opener
 * supplies settleOrg and payer as custom params, and setFilter turns them into one query filter
 * through getCasFilter. Pressing btnok sets isCallBack. beforeClosed then loads the selected
 * bills, builds one map per row with bill, entry and source-contract data, and returns the list to
 * the parent. If a plan registers by row and the user picked a row without a plan entry, a tip is
 * shown and the close is cancelled.
 */
package kd.conc.conp.formplugin.bills;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.conc.conbs.business.helper.ConPerformTplHelper;

/**
 * 收款履约计划列表插件（收款认领选择）
 *
 */
public class InPerform4CasListPlugin extends AbstractListPlugin {
    /**
     * Set on every button click, and true only when the last button clicked was btnok. It is
     * reset when beforeClosed refuses the close. beforeClosed returns the selected rows only while
     * it is true, so closing the list any other way hands nothing back.
     */
    private boolean isCallBack;

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered here, so beforeClick, and with it isCallBack, follows that
        // button.
        addClickListeners("btnok");
    }

    /**
     * Adds getCasFilter to the list query; when the event carries no filter list, nothing is
     * added.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters == null) {
            return;
        }
        qFilters.add(getCasFilter());
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();

        // In lookup mode the hyperlink click is cancelled, so a link click does nothing while rows
        // are being picked; a null show parameter keeps the default action.
        if (formShowParameter != null && formShowParameter.isLookUp()) {
            args.setCancel(true);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            // Any other button clears the flag, so pressing btnok and then another button leads to
            // a close that returns no data.
            this.isCallBack = "btnok".equals(((Button) source).getKey());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (!this.isCallBack) {
            return;
        }

        // Without the list control or a selection, the close goes ahead and nothing is returned.
        BillList billList = getBillListControl();
        if (billList == null) {
            return;
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null) {
            return;
        }

        List<Map<String, Object>> returnData = new ArrayList<>(selectedRows.size());

        // A false result cancels the close. The list stays open after the tip so the user can pick
        // again, and must press btnok again to hand rows back.
        if (buildReturnData(returnData, selectedRows)) {
            this.getView().returnDataToParent(returnData);
        } else {
            e.setCancel(true);
            this.isCallBack = false;
        }
    }

    /**
     * Returns true when the close may go ahead. An empty selection, or one whose bills no longer
     * load, gives true with an empty list, which beforeClosed still sends to the parent. Otherwise
     * the result is the negation of buildData, whose true means a row was refused.
     */
    private boolean buildReturnData(List<Map<String, Object>> returnData, ListSelectedRowCollection selectedRows) {

        Map<Object, DynamicObject> performEntities = queryPerformEntities(selectedRows);
        // 未查询到单据时直接返回
        if (performEntities == null || performEntities.isEmpty()) {
            return true;
        }
        // 构建回填数据
        return !buildData(returnData, selectedRows, performEntities);
    }


    /**
     * Adds one map per selected row and returns true as soon as a row is refused; the maps added
     * before that are dropped because the close is cancelled. Rows whose bill did not load are
     * skipped without a message.
     */
    private boolean buildData(List<Map<String, Object>> returnData, ListSelectedRowCollection selectedRows, Map<Object, DynamicObject> performEntities) {
        if (performEntities == null || selectedRows == null) {
            return false;
        }
        Map<Object, Integer> entryIdSeqMap = getEntryIdSeqMap(performEntities);
        // Caches entity records by entity number for this call only, so rows that share a source
        // entity load it once.
        Map<String, DynamicObject> srcCacheEntity = new HashMap<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Map<String, Object> selectRowInfo = new HashMap<>(16);
            // 行所在单据
            Object entityId = selectedRow.getPrimaryKeyValue();
            DynamicObject performEntity = performEntities.get(entityId);
            if (performEntity == null) {
                continue;
            }
            Object entryId = selectedRow.getEntryPrimaryKeyValue();
            String selectedRowEntryKey = selectedRow.getEntryEntityKey();
            // A bill registered by row needs a picked plan entry row, which means entry key
            // performentry and a non-zero Long entry id. Picking such a bill on a row without an
            // entry, where the id is 0 or not a Long, shows the tip with its billno and stops.
            if (ConPerformTplHelper.isRegisterByRow(performEntity) && !isSelectedPerformEntry(selectedRowEntryKey, entryId)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s：启用了“按计划行登记”，请选择收款计划行认领。", "InPerform4CasListPlugin_0",
                                        "conc-conp", new Object[0]),
                                performEntity.getString("billno")));
                return true;
            }

            selectRowInfo.put("e_corebillid", entityId);
            selectRowInfo.put("e_corebillno", performEntity.getString("billno"));
            selectRowInfo.put("e_corebillnoinput", performEntity.getString("billno"));
            selectRowInfo.put("e_corebillentryid", entryId);
            // Null when the entry id is not a loaded performentry row, for example a bill that is
            // not registered by row and was picked without an entry.
            selectRowInfo.put("e_corebillentryseq", entryIdSeqMap.get(entryId));
            String srcBillEntity = performEntity.getString("srcbillentity");
            fillConBillEntity(srcBillEntity, srcCacheEntity, selectRowInfo);
            selectRowInfo.put("conbillid", performEntity.getLong("srcbillid"));
            selectRowInfo.put("conbillnumber", performEntity.getString("srcbillnumber"));
            if (returnData != null) {
                returnData.add(selectRowInfo);
            }
        }
        return false;
    }

    /**
     * Looks up the bos_entityobject record whose number equals srcBillEntity and stores it under
     * conbillentity. Only records that are found are cached, so a number that is not found is
     * queried again for each row that has it. An empty number adds nothing.
     */
    private static void fillConBillEntity(String srcBillEntity, Map<String, DynamicObject> srcCacheEntity, Map<String, Object> selectRowInfo) {
        if (StringUtils.isNotEmpty(srcBillEntity)) {
            DynamicObject srcEntity = null;
            if (!srcCacheEntity.containsKey(srcBillEntity)) {
                srcEntity = BusinessDataServiceHelper.loadSingle("bos_entityobject",
                        new QFilter[]{new QFilter("number", "=", srcBillEntity)});
                if (srcEntity != null) {
                    srcCacheEntity.put(srcBillEntity, srcEntity);
                }
            } else {
                srcEntity = srcCacheEntity.get(srcBillEntity);
            }
            if (srcEntity != null) {
                selectRowInfo.put("conbillentity", srcEntity);
            }
        }
    }

    private boolean isSelectedPerformEntry(String selectedRowEntryKey, Object entryId) {
        return "performentry".equals(selectedRowEntryKey) && !isEmptyLong(entryId);
    }

    private boolean isEmptyLong(Object num) {
        // Anything that is not a Long, null included, counts as empty, and so does 0L.
        if (num instanceof Long) {
            return ((Long) num).longValue() == 0L;
        }
        return true;
    }

    /**
     * Flattens the performentry rows of all loaded bills into a map of entry pk to seq; if two
     * rows share a pk, the later one wins.
     */
    private Map<Object, Integer> getEntryIdSeqMap(Map<Object, DynamicObject> performEntities) {
        if (performEntities == null) {
            return Collections.emptyMap();
        }
        final Map<Object, Integer> entryIdSeqMap = new HashMap<>(16);
        for (DynamicObject performEntity : performEntities.values()) {
            DynamicObjectCollection performEntry = performEntity.getDynamicObjectCollection("performentry");
            if (performEntry == null) {
                continue;
            }
            for (DynamicObject row : performEntry) {

                entryIdSeqMap.put(row.getPkValue(), row.getInt("seq"));
            }
        }
        return entryIdSeqMap;
    }

    private Map<Object, DynamicObject> queryPerformEntities(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Object, DynamicObject> map = new HashMap<>();
        // Only these fields are loaded, so any new field that buildData reads from performEntity
        // must be added here.
        DynamicObject[] load = BusinessDataServiceHelper.load(getEntityNumber(), "id,billno,conttype,srcbillentity,srcbillid,srcbillnumber,performentry.id,performentry.seq", new QFilter("id", "in", getSelectedEntityIds(selectedRows)).toArray());
        if (load != null) {
            for (DynamicObject bill : load) {
                map.put(bill.getPkValue(), bill);
            }
        }
        return map;
    }

    private Set<Object> getSelectedEntityIds(ListSelectedRowCollection selectedRows) {
        // A set, so a bill with several selected entry rows is queried only once.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
    }

    /**
     * Falls back to mscon_performplanin when the list control is missing.
     */
    private String getEntityNumber() {

        BillList billList = getBillListControl();
        if (billList == null) {
            return "mscon_performplanin";
        }
        return billList.getEntityId();
    }

    private QFilter getCasFilter() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object settleOrgId = formShowParameter.getCustomParam("settleOrg");
        Object payer = formShowParameter.getCustomParam("payer");
        // Unless both params are present the filter is 1!=1, which matches no row, so the list
        // stays empty.
        if (settleOrgId == null || payer == null) {
            return QFilter.of("1!=1");
        }
        // 款项类型启用确认：已收金额小于已确认金额
        QFilter enableConfirmFilter = new QFilter("performentry.paidamount", "<", "performentry.confirmedamount", true)
                .and(new QFilter("performtype.enableconfirm", "=", "1"));
        // 款项类型未启用确认：已收金额小于计划金额
        QFilter unEnableConfirmFilter = new QFilter("performentry.paidamount", "<", "performentry.performamount", true)
                .and(new QFilter("performtype.enableconfirm", "=", "0"));
        // A plan needs performstatus B, a changestatus other than B, an entry with status B,
        // paidallamount below totalallamount (the true flag compares two fields) and an entry
        // still short of payment. Example: an entry with performamount 100, confirmedamount 60 and
        // paidamount 60 is dropped when its type enables confirmation (60 < 60 fails) and kept
        // when it does not (60 < 100).
        QFilter filter = new QFilter("performstatus", "=", "B").and("changestatus", "!=", "B")
                .and("performentry.performentrystatus", "=", "B")
                .and(new QFilter("paidallamount", "<", "totalallamount", true))
                .and(enableConfirmFilter.or(unEnableConfirmFilter));
        // 分录结算组织 = 传入结算组织
        filter.and(new QFilter("performentry.settleorg", "=", settleOrgId));
        // fA and fB cover the two sides the counterparty can take, and both need the party type
        // bd_customer.
        QFilter fA = new QFilter("selfposition", "=", "B")
                .and("patype", "=", "bd_customer")
                .and("parta", "=", payer);
        QFilter fB = new QFilter("selfposition", "=", "A")
                .and("pbtype", "=", "bd_customer")
                .and("partb", "=", payer);
        // 对方为客户且与传入付款人一致：我方为乙方时比较甲方，我方为甲方时比较乙方
        filter.and(fA.or(fB));
        return filter;
    }

    // 获取单据列表控件
    private BillList getBillListControl() {
        // Returns null when billlistap is absent, and the callers check for that.
        return (BillList) this.getControl("billlistap");
    }
}
