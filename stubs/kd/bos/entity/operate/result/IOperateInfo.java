// Stand-in for the host platform's operation error: the bill's key and the reason.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
