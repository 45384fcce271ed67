/*
 * Field and entry keys for the perform confirm bill. They cover the header fields, the confirm
 * entry's row fields, the source bill references and the keys of two relation entries. Fields
 * whose base name is reused carry a prefix in their key to keep them distinct. For example,
 * objectname and objobjectname both exist, as do performstage and pperformstage.
 */
package kd.conc.conp.common.consts;

/**
 * @Description 履约确认单
 */
public class PerformConfirmConst {
    public static final String ORG = "org";
    public static final String CONFIRMER = "confirmer";
    /**
     * The constant name says dept, but the stored key is "confirmorg". Use the key as written.
     */
    public static final String CONFIRM_DEPT = "confirmorg";
    public static final String CONFIRM_ENTRY = "confirmentry";
    /**
     * These three amount keys are distinct fields on the confirm entry.
     */
    public static final String ENTRY_PERFORM_AMOUNT = "performamount";
    public static final String ENTRY_CONFIRMED_AMOUNT = "confirmedamount";
    public static final String ENTRY_CONFIRM_AMOUNT = "confirmamount";
    //关联履约计划
    public static final String ENTRY_SEQ = "seq";
    public static final String ENTRY_OBJECT_NAME = "objectname";
    public static final String ENTRY_EXPENSE_ITEM = "expenseitem";
    public static final String ENTRY_PROJECT = "project";
    public static final String ENTRY_TAX_RATE_ID = "taxrateid";
    public static final String ENTRY_TAX_RATE = "taxrate";
    public static final String ENTRY_PERFORM_STAGE = "performstage";
    public static final String ENTRY_IS_PREPAY = "isprepay";
    public static final String ENTRY_PAY_NODE = "paynode";
    //来源合同信息分录序号
    public static final String ENTRY_SOURCE_BILL_ENTRY_SEQ = "sourcebilldentryseq";
    //来源合同信息分录ID
    public static final String ENTRY_SOURCE_BILL_OBJECT_ENTRY_ID = "sourcebilldentryid";
    //来源履约计划分录序号
    public static final String ENTRY_SOURCE_BILL_PLAN_ENTRY_SEQ = "sourcebillpentryseq";
    //来源履约计划分录ID
    public static final String ENTRY_SOURCE_BILL_PLAN_ENTRY_ID = "sourcebillpentryid";
    /**
     * Header-level keys. They carry no ENTRY_ prefix, and SOURCE_BILL_ID holds the source bill's
     * id.
     */
    public static final String TOTAL_CONFIRM_AMOUNT = "totalconfirmamount";
    public static final String SOURCE_BILL_ENTITY = "sourcebillentity";
    public static final String SOURCE_BILL_NO = "sourcebillno";
    public static final String SOURCE_BILL_ID = "sourcebillid";
    /**
     * Entry keys for the two relation entries, not field keys.
     */
    public static final String RELATION_OBJECT_ENTRY = "relationobjectentry";
    public static final String RELATION_PLAN_ENTRY = "relationplanentry";
    //合同标的信息
    public static final String ENTRY_OBJ_OBJECT_NAME = "objobjectname";
    public static final String ENTRY_OBJ_EXPENSE_ITEM = "objexpenseitem";
    public static final String ENTRY_UNIT = "unit";
    public static final String ENTRY_QTY = "qty";
    public static final String ENTRY_PRICE = "price";
    public static final String ENTRY_PRICE_AND_TAX = "priceandtax";
    public static final String ENTRY_OBJ_TAX_TARE_ID = "objtaxrateid";
    public static final String ENTRY_TAX_AMOUNT = "taxamount";
    public static final String ENTRY_AMOUNT = "amount";
    public static final String ENTRY_AMOUNT_AND_TAX = "amountandtax";
    //合同履约计划
    public static final String ENTRY_P_PERFORM_STAGE = "pperformstage";
    public static final String ENTRY_PERFORM_CONDITION = "performcondition";
    public static final String ENTRY_P_IS_PREPAY = "pisprepay";
    public static final String ENTRY_PERFORM_RATE = "performrate";
    public static final String ENTRY_P_PERFORM_AMOUNT = "pperformamount";
    /**
     * Unlike its neighbours, this key has no ENTRY_ prefix.
     */
    public static final String SETTLE_CURRENCY = "settlecurrency";
    public static final String ENTRY_P_PAY_NODE = "ppaynode";
}
