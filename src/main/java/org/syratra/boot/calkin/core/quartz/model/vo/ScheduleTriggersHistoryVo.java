/*
 * Extends a trigger history row with the job details history it belongs to, so both can be
 * returned together.
 */
package org.syratra.boot.calkin.core.quartz.model.vo;

import lombok.Getter;
import lombok.Setter;

import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetailsHistory;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggersHistory;

/**
 * 触发器历史及其任务执行历史
 */
@Getter
@Setter
public class ScheduleTriggersHistoryVo extends ScheduleTriggersHistory {

    /**
     * Own serial id, separate from the parent's.
     */
    private static final long serialVersionUID = -1752904718316940117L;

    /**
     * Null until set through the Lombok setter.
     */
    private ScheduleJobDetailsHistory jobDetailsHistory;
}
