/* Stand-in for the platform's scheduler and job form, which start the app's jobs: see README, "stubs/". */
package kd.bos.schedule;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.fi.evp.business.task.extractdata.ExtractDataService;

/**
 * Usage: JobStarter schedule|form '&lt;json params&gt;'. Dispatches the job, then prints the task
 * log and detail log rows of its task.
 */
public class JobStarter {

    public static void main(String[] args) {
        JobInfo jobInfo;
        if (args.length == 2 && "schedule".equals(args[0])) {
            jobInfo = new JobInfo();
            jobInfo.setTaskClassname("kd.fi.evp.business.task.ExtractDataSchedule");
            jobInfo.setParams(JSON.parseObject(args[1]));
        } else if (args.length == 2 && "form".equals(args[0])) {
            jobInfo = ExtractDataService.generateTask(JSON.parseObject(args[1]), new CloseCallBack()).getJobInfo();
        } else {
            System.err.println("usage: JobStarter schedule|form '<json params>'");
            System.exit(2);
            return;
        }
        String taskId = JobClient.dispatch(jobInfo);
        System.out.println("task " + taskId);
        for (String table : new String[]{"T_EVP_PULLDATA_LOG", "T_EVP_PULLDATA_LOGDETAIL"}) {
            for (Row row : DB.queryDataSet("JobStarter", DBRoute.of("evp"), new SqlBuilder()
                    .append("SELECT * FROM " + table + " WHERE FBATCHCODE = ? ORDER BY FID", taskId))) {
                System.out.println(table + " " + row);
            }
        }
    }
}
