/*
 * Wraps the injected Quartz Scheduler so that jobs are addressed by name and group. enableSchedule
 * builds a job and a single cron trigger and stores both, while the remove, pause and resume
 * methods act on the job or trigger key. execSchedule fires a job once outside its schedule. To do
 * so it registers a one-shot job listener before firing, so it can report completion and, when
 * asked, delete the job afterwards.
 */
package org.syratra.boot.calkin.core.quartz.support.service;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Resource;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.ListenerManager;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.KeyMatcher;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.support.listener.RemoveAfterRunListener;
import org.syratra.boot.calkin.core.utils.UUIDUtils;

/**
 * quartz调度服务：创建、删除、执行、暂停、恢复任务
 * <p>
 * 任务的触发器ID为"任务组.任务名称"，位于quartz的默认触发器组
 */
public class ScheduleJobService {

    @Resource
    private Scheduler scheduler;

    /**
     * 创建cron调度任务，已存在时替换
     */
    public void enableSchedule(final ScheduleJob scheduleJob, final JobDataMap jobDataMap) throws Exception {
        // Also used as the trigger name below, which keeps the job and its trigger tied by name.
        JobKey jobKey = JobKey.jobKey(scheduleJob.getJobName(), scheduleJob.getJobGroup());
        // A null map becomes an empty one, so the job always has data to read.
        JobDetail jobDetail = JobBuilder.newJob(scheduleJob.getJobClass()).withIdentity(jobKey)
                .setJobData(jobDataMap == null ? new JobDataMap() : jobDataMap).build();
        // JobKey.toString() gives "group.name", e.g. job "report" in group "daily" gets trigger
        // "daily.report" in the default trigger group, which is what removeSchedule(triggerId)
        // expects. An invalid cron expression fails here.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobKey.toString()).forJob(jobKey)
                .withSchedule(CronScheduleBuilder.cronSchedule(scheduleJob.getCronExpression())).build();
        // replace=true overwrites an existing job with the same key, and its trigger, instead of
        // failing.
        scheduler.scheduleJob(jobDetail, Collections.singleton(trigger), true);
    }

    /**
     * 通过任务名称与任务组删除任务
     */
    public void removeSchedule(final String jobName, final String jobGroup) throws Exception {
        scheduler.deleteJob(JobKey.jobKey(jobName, jobGroup));
    }

    /**
     * 通过触发器ID删除任务(任务没有其他触发器时随之删除)
     */
    public void removeSchedule(final String triggerId) throws Exception {
        // A bare trigger id resolves to the default trigger group, matching the ids built in
        // enableSchedule.
        scheduler.unscheduleJob(TriggerKey.triggerKey(triggerId));
    }

    /**
     * 立即执行一次任务
     *
     * @param onlyOne 为true时执行后删除该任务
     * @param sync    为true时等待执行完成
     */
    public void execSchedule(final String jobName, final String jobGroup, final JobDataMap jobDataMap,
                             final boolean onlyOne, final boolean sync) throws Exception {
        JobKey jobKey = JobKey.jobKey(jobName, jobGroup);
        ListenerManager listenerManager = scheduler.getListenerManager();
        // A random name lets concurrent calls for the same job register separate listeners without
        // clashing.
        String listenerName = UUIDUtils.getUUID();
        CountDownLatch executed = new CountDownLatch(1);
        // Registered before triggerJob, so even a very fast run reaches the listener; KeyMatcher
        // limits it to this job key.
        listenerManager.addJobListener(new RemoveAfterRunListener() {

            @Override
            public String getName() {
                return listenerName;
            }

            @Override
            public void jobWasExecuted(final JobExecutionContext context, final JobExecutionException jobException) {
                // Removes itself first, so it acts on one run only.
                listenerManager.removeJobListener(listenerName);
                if (onlyOne) {
                    super.jobWasExecuted(context, jobException);
                }
                // Counted down last, after any onlyOne handling, so a waiting caller resumes only
                // when all of it is done.
                executed.countDown();
            }
        }, KeyMatcher.keyEquals(jobKey));
        try {
            scheduler.triggerJob(jobKey, jobDataMap);
        } catch (final Exception e) {
            // 触发失败时监听器不会被执行，需在此移除
            listenerManager.removeJobListener(listenerName);
            throw e;
        }
        if (sync) {
            // Waits without a timeout until the job has run.
            executed.await();
        }
    }

    /**
     * 暂停任务
     */
    public void pauseSchedule(final String jobName, final String jobGroup) throws Exception {
        scheduler.pauseJob(JobKey.jobKey(jobName, jobGroup));
    }

    /**
     * 恢复任务
     */
    public void resumeSchedule(final String jobName, final String jobGroup) throws Exception {
        scheduler.resumeJob(JobKey.jobKey(jobName, jobGroup));
    }

    /**
     * 获取任务的JobDataMap，任务不存在时返回null
     */
    public JobDataMap getJobDataMap(final String jobName, final String jobGroup) throws Exception {
        JobDetail jobDetail = scheduler.getJobDetail(JobKey.jobKey(jobName, jobGroup));
        return jobDetail == null ? null : jobDetail.getJobDataMap();
    }
}
