/*
 * Quartz history plugin that keeps the standard logging of job runs. It also passes each finished
 * or vetoed run to ScheduleTriggersHistoryService, which is looked up from Spring when the plugin
 * starts.
 */
package org.syratra.boot.calkin.core.quartz.support.monitor;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.plugins.history.LoggingJobHistoryPlugin;
import org.syratra.boot.calkin.core.quartz.service.ScheduleTriggersHistoryService;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

/**
 * <p>任务历史监听，相关记录通过调用API进行持久化
 **/
public class MonitorLoggingJobHistoryPlugin extends LoggingJobHistoryPlugin {

  private ScheduleTriggersHistoryService scheduleTriggersHistoryService;

  @Override
  public void start() {
    // The field stays null until start runs, so no history can be recorded before it.
    scheduleTriggersHistoryService = SpringBeanUtils.getBean(ScheduleTriggersHistoryService.class);
  }

  @Override
  public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
    super.jobWasExecuted(context, jobException);
    scheduleTriggersHistoryService.addLog(context, jobException);
  }

  @Override
  public void jobExecutionVetoed(JobExecutionContext context) {
    super.jobExecutionVetoed(context);
    // A vetoed job never ran, so there is no exception to record.
    scheduleTriggersHistoryService.addLog(context, null);
  }

}
