/*
 * Keys for the outbound perform plan bill: its entity name, its two status fields, and a second
 * entity key, BILL_XNAME.
 */
package kd.conc.conp.common.consts;

public class OutPerformConst {
    public static final String BILL_NAME = "mscon_performplanout";
    public static final String BILL_STATUS = "billstatus";
    public static final String VALID_STATUS = "validstatus";
    public static final String BILL_XNAME = "mscon_xperformplanout";
}
