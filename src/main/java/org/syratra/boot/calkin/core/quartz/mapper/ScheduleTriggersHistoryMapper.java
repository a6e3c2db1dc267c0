/*
 * Generic tk.mybatis CRUD mapper for trigger history rows; it declares no extra queries.
 */
package org.syratra.boot.calkin.core.quartz.mapper;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggersHistory;

import tk.mybatis.mapper.common.Mapper;

public interface ScheduleTriggersHistoryMapper extends Mapper<ScheduleTriggersHistory> {
}
