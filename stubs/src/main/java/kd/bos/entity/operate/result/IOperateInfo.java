// Stands in for the platform's operation error/validation info of one bill.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
