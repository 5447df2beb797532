/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
