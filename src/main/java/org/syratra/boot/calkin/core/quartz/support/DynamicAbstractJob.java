/*
 * Base for Quartz jobs whose cron schedule and job data come from a StartJobEntity passed in at
 * call time. Subclasses build the job name and data map from that entity, and the inherited group
 * and schedule service register, remove or run the job. startJob registers the schedule under the
 * subclass's own class, or removes it when the job is disabled.
 */
package org.syratra.boot.calkin.core.quartz.support;

import org.quartz.JobDataMap;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.support.entity.StartJobEntity;

/**
 * 动态cron任务job抽象类
 */
public abstract class DynamicAbstractJob<T> extends CommonAbstractJob {

  public DynamicAbstractJob() {
  }

  public DynamicAbstractJob(String jobGroup) {
    super(jobGroup);
  }

  /**
   * Called on every start and run, so the map must be buildable from the entity alone.
   */
  public abstract JobDataMap getJobDataMap(StartJobEntity<T> data);

  /**
   * Name plus group addresses the schedule, so the same entity must always yield the same name.
   */
  public abstract String getJobName(StartJobEntity<T> data);

  /**
   * 启动定时任务,任务被禁用时改为停止该任务。
   */
  public void startJob(final StartJobEntity<T> data) throws Exception {
    // A disabled job is unscheduled rather than ignored.
    if (!isEnabled()) {
      logger.info("current task has been disabled");
      stopJob(data);
      return;
    }

    final String cronExpression = data.getCronExpression();
    ScheduleJob scheduleJob = new ScheduleJob(getJobName(data), getJobGroup(), cronExpression,
        this.getClass());
    enableSchedule(scheduleJob, getJobDataMap(data));

    logger.info("---设置完成:{}---", cronExpression);
  }

  /**
   * 停止定时任务
   */
  public void stopJob(final StartJobEntity<T> startJobEntity) throws Exception {
    scheduleJobService.removeSchedule(getJobName(startJobEntity), getJobGroupString());
  }

  /**
   * 执行定时任务
   *
   * @param onlyOne        为true，一次性直接执行
   * @param synchronize    同步、异步执行
   */
  public void runJob(final StartJobEntity<T> startJobEntity, boolean onlyOne,
      boolean synchronize) throws Exception {
    scheduleJobService.execSchedule(getJobName(startJobEntity), getJobGroupString(),
        getJobDataMap(startJobEntity), onlyOne, synchronize);
  }

}
