/*
 * Maps one row of the Quartz QRTZ_TRIGGERS table for tk.mybatis mappers. The three @Id fields
 * together form the key, so lookups by primary key need schedName, triggerName and triggerGroup.
 * jobName with jobGroup point to the job the trigger fires. Column names are quoted with
 * backticks, so names that are database keywords still work as columns.
 */
package org.syratra.boot.calkin.core.quartz.model.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * quartz触发器，主键为(sched_name, trigger_name, trigger_group)
 */
@Data
@Table(name = "QRTZ_TRIGGERS")
public class ScheduleTriggers implements Serializable {

    /**
     * Fixed, so serialized instances stay readable after the class changes; the Vo subclasses
     * declare their own.
     */
    private static final long serialVersionUID = -7442290123576412093L;

    /**
     * 调度名称
     */
    @Id
    @Column(name = "`sched_name`")
    private String schedName;

    /**
     * trigger的名字
     */
    @Id
    @Column(name = "`trigger_name`")
    private String triggerName;

    /**
     * trigger所属组的名字
     */
    @Id
    @Column(name = "`trigger_group`")
    private String triggerGroup;

    /**
     * 任务名称
     */
    @Column(name = "`job_name`")
    private String jobName;

    /**
     * 任务组名称
     */
    @Column(name = "`job_group`")
    private String jobGroup;

    /**
     * Free text that is set on the trigger.
     */
    @Column(name = "`description`")
    private String description;

    /**
     * 下一次触发时间
     */
    @Column(name = "`next_fire_time`")
    private Long nextFireTime;

    /**
     * 上一次触发时间
     */
    @Column(name = "`prev_fire_time`")
    private Long prevFireTime;

    /**
     * 优先级
     */
    @Column(name = "`priority`")
    private Integer priority;

    /**
     * 当前trigger状态
     */
    @Column(name = "`trigger_state`")
    private String triggerState;

    /**
     * trigger 类型
     */
    @Column(name = "`trigger_type`")
    private String triggerType;

    /**
     * trigger 开始执行时间
     */
    @Column(name = "`start_time`")
    private Long startTime;

    /**
     * trigger 结束执行时间
     */
    @Column(name = "`end_time`")
    private Long endTime;

    /**
     * Name of a Quartz calendar whose excluded times the trigger skips, if it has one.
     */
    @Column(name = "`calendar_name`")
    private String calendarName;

    /**
     * 当misfire发生时用于判断应该如何处理
     */
    @Column(name = "`misfire_instr`")
    private Integer misfireInstr;

    /**
     * 关联job detail 中的job data
     */
    @Column(name = "`job_data`")
    private byte[] jobData;
}
