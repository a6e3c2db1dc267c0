package org.syratra.boot.calkin.core.quartz.service;

import com.github.pagehelper.PageInfo;

import org.quartz.JobDataMap;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersHistoryQuery;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersHistoryVo;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersVo;

/**
 * Manages scheduled jobs. Most operations identify a job by the jobName and jobGroup pair, so both
 * should be given together.
 */
public interface QuartzManageService {

    /**
     * 使用指定的调度信息，创建调度任务
     *
     * @param scheduleJob 创建到数据库的任务
     * @param jobDataMap  额外传递的数据
     * @throws Exception ignore
     */
    void enableSchedule(ScheduleJob scheduleJob, JobDataMap jobDataMap) throws Exception;

    /**
     * 通过任务名称删除任务，jobName 与 jobGroup 必传
     *
     * @param jobName  任务名称
     * @param jobGroup 任务组
     * @throws Exception ignore
     */
    void removeSchedule(String jobName, String jobGroup) throws Exception;

    /**
     * 通过触发器id删除任务
     *
     * @param id 触发器ID
     * @throws Exception ignore
     */
    void removeSchedule(String id) throws Exception;

    /**
     * 执行某个任务
     *
     * @param jobName  任务名称
     * @param jobGroup 任务组
     * @param info     触发器信息
     * @param onlyOne  为true，一次性直接执行
     * @param sync     是否使用同步的方式执行任务（等待执行完成）
     * @throws Exception ignore
     */
    void execSchedule(String jobName, String jobGroup, JobDataMap info, boolean onlyOne, boolean sync) throws Exception;

    /**
     * 暂停某个任务调度
     *
     * @param jobName  任务名称
     * @param jobGroup 任务组
     * @throws Exception ignore
     */
    void pauseSchedule(String jobName, String jobGroup) throws Exception;

    /**
     * 恢复某个任务调度，使其重新生效
     *
     * @param jobName  任务名称
     * @param jobGroup 任务组名
     * @throws Exception ignore
     */
    void resumeSchedule(String jobName, String jobGroup) throws Exception;

    /**
     * 获取此任务的信息
     *
     * @param jobName  任务名称
     * @param jobGroup 任务组名
     * @throws Exception ignore
     */
    JobDataMap getJobDataMap(String jobName, String jobGroup) throws Exception;

    /**
     * 获取触发器列表
     *
     * @param pageNum  页号
     * @param pageSize 页码大小
     * @return ignore
     */
    PageInfo<ScheduleTriggersVo> getTriggersPage(ScheduleTriggersQuery query, Integer pageNum, Integer pageSize);

    /**
     * 获取触发器历史列表
     *
     * @param pageNum  页号
     * @param pageSize 页码大小
     * @return ignore
     */
    PageInfo<ScheduleTriggersHistoryVo> getTriggersHistoryPage(ScheduleTriggersHistoryQuery query, Integer pageNum, Integer pageSize);


}
