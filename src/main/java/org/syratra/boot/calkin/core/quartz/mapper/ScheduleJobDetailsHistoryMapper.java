/*
 * Generic tk.mybatis CRUD mapper for job execution history rows; it declares no extra queries.
 */
package org.syratra.boot.calkin.core.quartz.mapper;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetailsHistory;

import tk.mybatis.mapper.common.Mapper;

public interface ScheduleJobDetailsHistoryMapper extends Mapper<ScheduleJobDetailsHistory> {
}
