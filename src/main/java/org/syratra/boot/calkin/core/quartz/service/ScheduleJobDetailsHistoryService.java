/*
 * Service for job-details history records keyed by String ids. It hands its injected mapper to the
 * shared ScheduleBaseServiceImpl operations.
 */
package org.syratra.boot.calkin.core.quartz.service;

import javax.annotation.Resource;

import org.syratra.boot.calkin.core.quartz.mapper.ScheduleJobDetailsHistoryMapper;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetailsHistory;

import tk.mybatis.mapper.common.Mapper;

public class ScheduleJobDetailsHistoryService extends ScheduleBaseServiceImpl<ScheduleJobDetailsHistory, String> {

    @Resource
    private ScheduleJobDetailsHistoryMapper scheduleJobDetailsHistoryMapper;

    @Override
    public Mapper<ScheduleJobDetailsHistory> getMapper() {
        return scheduleJobDetailsHistoryMapper;
    }
}
