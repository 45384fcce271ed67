/*
 * Names the fixed contract statuses, from draft to closed, each tied to a Long id so that code can
 * match a status record by its primary key rather than by its name.
 */
package kd.conc.conbs.common.enums;

/**
 * 合同状态，id 为预置数据 data/contractstatus.json 中 mscon_contstatus 的主键
 */
public enum ContractStatus {
    /** 起草 */
    DRAFT(1010L),
    /** 审批中 */
    APPROVING(1020L),
    /** 签署完成 */
    SIGNED(1030L),
    /** 履行中 */
    PERFORMING(1040L),
    /** 履行完成 */
    PERFORMED(1050L),
    /** 已终止 */
    TERMINATED(1060L),
    /** 已关闭 */
    CLOSED(1070L);

    private final Long id;

    ContractStatus(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
