/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.schedule.executor;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;

/**
 * Runs a job's task in this thread.
 */
public class JobClient {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /**
     * Records a task, then creates the job's task class and runs it with a copy of the params.
     *
     * @return the task id
     */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo(String.valueOf(DB.genGlobalLongId()), new Date());
        TASKS.put(taskInfo.getId(), taskInfo);
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.getMessage(), e);
        }
        task.setTaskId(taskInfo.getId());
        task.execute(RequestContext.get(), new HashMap<>(jobInfo.getParams()));
        return taskInfo.getId();
    }

    /**
     * @return the task, or null when none has that id
     */
    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }
}
