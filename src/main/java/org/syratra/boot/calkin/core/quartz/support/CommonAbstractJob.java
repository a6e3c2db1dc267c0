/*
 * Base for Quartz jobs that carry an optional group name and an enabled flag, and that hand
 * scheduling to a ScheduleJobService. The service field is filled by @Resource injection, so it
 * stays null unless a container that injects fields creates the instance.
 */
package org.syratra.boot.calkin.core.quartz.support;

import javax.annotation.Resource;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.support.service.ScheduleJobService;

/**
 * quartz任务基类：任务组、启用开关及调度服务
 */
public abstract class CommonAbstractJob implements Job {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    protected ScheduleJobService scheduleJobService;

    private String jobGroup;

    /**
     * Starts true, so a job is enabled unless setEnabled(false) is called.
     */
    private boolean enabled = true;

    /**
     * The no-arg form leaves jobGroup null, so getJobGroupString reports the Quartz default group.
     */
    public CommonAbstractJob() {
    }

    public CommonAbstractJob(final String jobGroup) {
        this.jobGroup = jobGroup;
    }

    /**
     * 任务是否启用，禁用时startJob改为停止任务
     */
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getJobGroup() {
        return jobGroup;
    }

    /**
     * 任务组名称，未指定时为quartz的默认组
     */
    public String getJobGroupString() {
        // Example: a null group yields Scheduler.DEFAULT_GROUP, while a group of "reports" is
        // returned unchanged.
        return jobGroup == null ? Scheduler.DEFAULT_GROUP : jobGroup;
    }

    /**
     * 创建或替换调度任务
     */
    public void enableSchedule(final ScheduleJob scheduleJob, final JobDataMap jobDataMap) throws Exception {
        // Delegates entirely to the service, passing the job data map through unchanged.
        scheduleJobService.enableSchedule(scheduleJob, jobDataMap);
    }
}
