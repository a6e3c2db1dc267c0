/*
 * Acts as the facade for the quartz management panel: every operation passes its arguments
 * unchanged to one of three injected services and returns that service's result or lets its
 * exception propagate. Job lifecycle calls (enable, remove, run, pause, resume and reading job
 * data) go to scheduleJobService. The two paged listing queries go to scheduleTriggersService and
 * scheduleTriggersHistoryService. It keeps no state beyond these references, so how null names,
 * groups or paging values are handled is up to the delegate.
 */
package org.syratra.boot.calkin.core.quartz.service.impl;

import com.github.pagehelper.PageInfo;

import javax.annotation.Resource;

import org.quartz.JobDataMap;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersHistoryQuery;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersHistoryVo;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersVo;
import org.syratra.boot.calkin.core.quartz.service.QuartzManageService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleTriggersHistoryService;
import org.syratra.boot.calkin.core.quartz.service.ScheduleTriggersService;
import org.syratra.boot.calkin.core.quartz.support.service.ScheduleJobService;

/**
 * <p>quartz管理面板Service实现类
 **/
public class QuartzManageServiceImpl implements QuartzManageService {

  @Resource
  private ScheduleJobService scheduleJobService;

  @Resource
  private ScheduleTriggersHistoryService scheduleTriggersHistoryService;

  @Resource
  private ScheduleTriggersService scheduleTriggersService;

  @Override
  public void enableSchedule(ScheduleJob jobAndTrigger, JobDataMap jobDataMap) throws Exception {
    scheduleJobService.enableSchedule(jobAndTrigger, jobDataMap);
  }

  @Override
  public void removeSchedule(String name, String group) throws Exception {
    scheduleJobService.removeSchedule(name, group);
  }

  /**
   * This overload identifies the schedule by a single trigger id instead of a name and group pair.
   */
  @Override
  public void removeSchedule(String triggerId) throws Exception {
    scheduleJobService.removeSchedule(triggerId);
  }

  /**
   * onlyOne and sync are passed through untouched, so their meaning is set entirely by
   * scheduleJobService.
   */
  @Override
  public void execSchedule(String name, String group, JobDataMap jobDataMap, boolean onlyOne,
      boolean sync) throws Exception {
    scheduleJobService.execSchedule(name, group, jobDataMap, onlyOne, sync);
  }

  @Override
  public void pauseSchedule(String name, String group) throws Exception {
    scheduleJobService.pauseSchedule(name, group);
  }

  @Override
  public void resumeSchedule(String name, String group) throws Exception {
    scheduleJobService.resumeSchedule(name, group);
  }

  @Override
  public JobDataMap getJobDataMap(String name, String group) throws Exception {
    return scheduleJobService.getJobDataMap(name, group);
  }

  @Override
  public PageInfo<ScheduleTriggersVo> getTriggersPage(ScheduleTriggersQuery query,
      Integer pageNum, Integer pageSize) {
    return scheduleTriggersService.getTriggersPage(query, pageNum, pageSize);
  }

  @Override
  public PageInfo<ScheduleTriggersHistoryVo> getTriggersHistoryPage(ScheduleTriggersHistoryQuery query,
      Integer pageNum, Integer pageSize) {
    return scheduleTriggersHistoryService.getTriggersHistoryPage(query, pageNum, pageSize);
  }

}
