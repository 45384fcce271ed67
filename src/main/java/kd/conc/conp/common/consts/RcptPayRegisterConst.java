/*
 * Field and entry keys for the receipt and payment register bill. RcptPayRegisterHelper uses
 * BILL_NAME as the target of its save and write-back operations. It also sums RCPT_PAY_AMOUNT over
 * the PAYMENT_ENTRY rows into REGISTER_AMOUNT. The remaining keys fall into groups: header fields,
 * write-back status, payment row fields, and contract, source bill and core bill references.
 */
package kd.conc.conp.common.consts;

public class RcptPayRegisterConst {
    /**
     * This entity key is passed to OperationServiceHelper.executeOperate for both the "save" and
     * the "writeback" operations.
     */
    public static final String BILL_NAME = "mscon_rcptpayregister";
    public static final String ORG = "org";
    public static final String REGISTRANT = "registrant";
    public static final String REGISTER_DEPT = "registerdept";
    public static final String SETTLE_CURRENCY = "settlecurrency";
    public static final String SETTLE_TYPE = "settletype";
    public static final String REGISTER_TIMING = "registertiming";
    public static final String REGISTER_TYPE = "registertype";
    public static final String REGISTER_DATE = "registerdate";
    /**
     * RcptPayRegisterHelper.calcTotalAmount overwrites this value, so it is derived from the rows
     * rather than entered.
     */
    public static final String REGISTER_AMOUNT = "registeramount";
    public static final String BILL_STATUS = "billstatus";
    public static final String BILL_CRE_TYPE = "billcretype";
    /**
     * The write-back field group.
     */
    public static final String OVER_WB = "overwb";
    public static final String WB_STATUS = "wbstatus";
    public static final String WB_FAIL_REASON = "wbfailreason";
    public static final String CREATE_TIME = "createtime";
    /**
     * The entry whose rows calcTotalAmount sums.
     */
    public static final String PAYMENT_ENTRY = "paymententry";
    public static final String SETTLE_ORG = "settleorg";
    public static final String RCPT_PAY_DATE = "rcptpayrdate";
    public static final String RCPT_PAY_AMOUNT = "rcptpayramount";
    public static final String IS_PRE_PAY = "isprepay";
    public static final String PAYER = "payer";
    public static final String PAY_ACCOUNT = "payaccount";
    public static final String PAY_BANK = "paybank";
    /**
     * Contract reference fields: entity, id, number, name and type.
     */
    public static final String CONT_ENTITY = "contentity";
    public static final String CONT_ID = "contid";
    public static final String CONT_NO = "contno";
    public static final String CONT_NAME = "contname";
    public static final String CONT_TYPE = "conttype";
    /**
     * Source bill and core bill references use the same five parts: entity, number, id, entry id
     * and entry sequence.
     */
    public static final String SRC_BILL_ENTITY = "srcbillentity";
    public static final String SRC_BILL_NUMBER = "srcbillnumber";
    public static final String SRC_BILL_ID = "srcbillid";
    public static final String SRC_BILL_ENTRY_ID = "srcbillentryid";
    public static final String SRC_BILL_ENTRY_SEQ = "srcbillentryseq";
    public static final String CORE_BILL_ENTITY = "corebillentity";
    public static final String CORE_BILL_NUMBER = "corebillnumber";
    public static final String CORE_BILL_ID = "corebillid";
    public static final String CORE_BILL_ENTRY_ID = "corebillentryid";
    public static final String CORE_BILL_ENTRY_SEQ = "corebillentryseq";
    public static final String PAY_DIRECT = "paydirect";
}
