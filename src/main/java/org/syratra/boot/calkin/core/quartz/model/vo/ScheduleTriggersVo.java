/*
 * Adds the job that a trigger fires to the trigger row, so one object carries both.
 */
package org.syratra.boot.calkin.core.quartz.model.vo;

import lombok.Getter;
import lombok.Setter;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetails;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggers;

/**
 * 触发器及其任务信息
 */
@Getter
@Setter
public class ScheduleTriggersVo extends ScheduleTriggers {

    /**
     * Own serial id, separate from the one in ScheduleTriggers.
     */
    private static final long serialVersionUID = 4000385713216702846L;

    /**
     * Null until set through the Lombok setter.
     */
    private ScheduleJobDetails jobDetails;
}
