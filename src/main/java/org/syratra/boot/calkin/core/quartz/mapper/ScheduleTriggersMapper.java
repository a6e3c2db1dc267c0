/*
 * Generic tk.mybatis CRUD mapper for ScheduleTriggers rows, with no extra queries.
 */
package org.syratra.boot.calkin.core.quartz.mapper;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggers;

import tk.mybatis.mapper.common.Mapper;

public interface ScheduleTriggersMapper extends Mapper<ScheduleTriggers> {
}
