/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();
}
