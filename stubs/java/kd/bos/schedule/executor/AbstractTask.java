/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    protected String taskId;

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    /**
     * Prints the progress, in percent.
     */
    public void feedbackProgress(int percent) {
        System.out.println("task " + taskId + " progress: " + percent + "%");
    }
}
