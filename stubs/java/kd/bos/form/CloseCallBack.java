/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.form;

/**
 * What the job form calls back when it closes; the stand-in's job form does not close.
 */
public class CloseCallBack {
}
