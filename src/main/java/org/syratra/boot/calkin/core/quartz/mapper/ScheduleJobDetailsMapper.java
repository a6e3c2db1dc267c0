/*
 * Gives generic tk.mybatis CRUD and query methods for the ScheduleJobDetails entity, with no extra
 * statements of its own.
 */
package org.syratra.boot.calkin.core.quartz.mapper;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetails;

import tk.mybatis.mapper.common.Mapper;

public interface ScheduleJobDetailsMapper extends Mapper<ScheduleJobDetails> {
}
