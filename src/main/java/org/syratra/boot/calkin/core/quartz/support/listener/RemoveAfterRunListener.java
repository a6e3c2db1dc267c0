/*
 * Job listener that deletes each job it observes from its scheduler once the job has executed,
 * whether or not the run threw, which makes the watched jobs one-shot.
 */
package org.syratra.boot.calkin.core.quartz.support.listener;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SchedulerException;

/**
 * 当任务执行完就删除
 * <p>
 * 模式：只执行一次，且执行完毕自动删除
 */
public class RemoveAfterRunListener implements JobListener {

  private int state = 0;

  @Override
  public String getName() {
    return RemoveAfterRunListener.class.getName();
  }

  @Override
  public void jobToBeExecuted(JobExecutionContext context) {
  }

  @Override
  public void jobExecutionVetoed(JobExecutionContext context) {
  }

  @Override
  public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    try {
      // This is set before the delete, so state reads 1 even when deletion fails.
      state = 1;
      context.getScheduler().deleteJob(context.getJobDetail().getKey());
    } catch (SchedulerException e) {
      // SchedulerException is checked and jobWasExecuted cannot declare it, so it is wrapped in an
      // unchecked exception.
      throw new RuntimeException(e);
    }
  }

  public int getState() {
    return state;
  }
}
