/*
 * Service for job details whose key type is the entity itself, so a lookup takes a
 * ScheduleJobDetails with schedName, jobGroup and jobName filled in.
 */
package org.syratra.boot.calkin.core.quartz.service;

import javax.annotation.Resource;

import org.syratra.boot.calkin.core.quartz.mapper.ScheduleJobDetailsMapper;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetails;

import tk.mybatis.mapper.common.Mapper;

public class ScheduleJobDetailsService extends ScheduleBaseServiceImpl<ScheduleJobDetails, ScheduleJobDetails> {

    @Resource
    private ScheduleJobDetailsMapper scheduleJobDetailsMapper;

    @Override
    public Mapper<ScheduleJobDetails> getMapper() {
        return scheduleJobDetailsMapper;
    }
}
