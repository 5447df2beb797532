/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.schedule.api;

import java.util.Date;

/**
 * A dispatched task.
 */
public class TaskInfo {

    private final String id;

    private final Date dispachTime;

    public TaskInfo(String id, Date dispachTime) {
        this.id = id;
        this.dispachTime = dispachTime;
    }

    public String getId() {
        return id;
    }

    public Date getDispachTime() {
        return dispachTime;
    }
}
