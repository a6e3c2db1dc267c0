/*
 * Maps one row of RI_SCHEDULE_TRIGGERS_HISTORY and builds a snapshot of a Quartz Trigger for it.
 * The Trigger constructor copies the trigger's keys, job key, times, priority, misfire instruction
 * and job data into the fields. Times pass through the Date setter overloads, which turn each Date
 * into epoch milliseconds and skip nulls. Job data is stored as fastjson JSON bytes. The
 * constructor leaves id, schedName, triggerState, triggerType and hasException null, so they must
 * be set through their setters. Every String setter trims its value, so ' x ' is stored as 'x'.
 */
package org.syratra.boot.calkin.core.quartz.model.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import org.quartz.Trigger;

/**
 * The column names are wrapped in backquotes, so the generated SQL quotes them as identifiers.
 */
@Table(name = "RI_SCHEDULE_TRIGGERS_HISTORY")
public class ScheduleTriggersHistory implements Serializable {

    private static final long serialVersionUID = -631023328070043604L;

    /**
     * 历史记录ID
     */
    @Id
    @Column(name = "`id`")
    private String id;

    /**
     * 调度名称
     */
    @Column(name = "`sched_name`")
    private String schedName;

    /**
     * trigger的名字
     */
    @Column(name = "`trigger_name`")
    private String triggerName;

    /**
     * trigger所属组的名字
     */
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
     * Free-text description copied from the trigger; trimmed by its setter.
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
     * Name of the Quartz calendar attached to the trigger, or null when the trigger has none.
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

    /**
     * 是否有异常
     */
    @Column(name = "`has_exception`")
    private String hasException;

    /**
     * The trigger and its job key must be non-null, or the key lookups throw NullPointerException.
     * Quartz gives a null end time or next fire time for a trigger with no end or no further
     * firing. These nulls reach the Date overloads, which skip them, so those columns stay null.
     * The job data map is serialised with JSONObject.toJSONBytes, so anyone reading jobData back
     * must parse it as JSON. The int priority and misfire instruction are autoboxed into the
     * Integer fields.
     */
    public ScheduleTriggersHistory(final Trigger trigger) {
        this.setCalendarName(trigger.getCalendarName());
        this.setDescription(trigger.getDescription());
        this.setEndTime(trigger.getEndTime());
        this.setJobData(JSONObject.toJSONBytes(trigger.getJobDataMap()));
        this.setJobGroup(trigger.getJobKey().getGroup());
        this.setJobName(trigger.getJobKey().getName());
        this.setMisfireInstr(trigger.getMisfireInstruction());
        this.setNextFireTime(trigger.getNextFireTime());
        this.setPrevFireTime(trigger.getPreviousFireTime());
        this.setPriority(trigger.getPriority());
        this.setStartTime(trigger.getStartTime());
        this.setTriggerGroup(trigger.getKey().getGroup());
        this.setTriggerName(trigger.getKey().getName());
    }

    /**
     * Leaves every field null so that a record can be filled through setters alone.
     */
    public ScheduleTriggersHistory() {
    }

    public String getHasException() {
        return hasException;
    }

    /**
     * A null flag stays null, but a blank one such as '  ' becomes the empty string rather than
     * null.
     */
    public void setHasException(final String hasException) {
        this.hasException = hasException == null ? null : hasException.trim();
    }

    /**
     * Stores Date.getTime(), the milliseconds since the epoch, through the Long overload. A null
     * date is ignored rather than clearing the field, so an end time set earlier survives.
     */
    public void setEndTime(final Date endTime) {
        if (endTime != null) {
            this.setEndTime(endTime.getTime());
        }
    }

    /**
     * Same conversion as the end-time overload: a non-null Date becomes epoch milliseconds, and
     * null leaves the current value untouched.
     */
    public void setStartTime(final Date startTime) {
        if (startTime != null) {
            this.setStartTime(startTime.getTime());
        }
    }

    /**
     * A finished trigger has no next fire time, so the null is skipped and the field keeps
     * whatever it held, which is null for a new snapshot.
     */
    public void setNextFireTime(final Date nextFireTime) {
        if (nextFireTime != null) {
            this.setNextFireTime(nextFireTime.getTime());
        }
    }

    /**
     * Before a trigger's first firing its previous fire time is null, so this column stays unset
     * for a new snapshot.
     */
    public void setPrevFireTime(final Date prevFireTime) {
        if (prevFireTime != null) {
            this.setPrevFireTime(prevFireTime.getTime());
        }
    }

    /**
     * 历史记录ID
     */
    public String getId() {
        return id;
    }

    /**
     * 历史记录ID
     */
    public void setId(final String id) {
        // Keys are stored trimmed, so a lookup must use the trimmed form: ' 42 ' is saved as '42'.
        this.id = id == null ? null : id.trim();
    }

    /**
     * 调度名称
     */
    public void setSchedName(final String schedName) {
        this.schedName = schedName == null ? null : schedName.trim();
    }

    /**
     * 调度名称
     */
    public String getSchedName() {
        return schedName;
    }

    /**
     * trigger的名字
     */
    public void setTriggerName(final String triggerName) {
        this.triggerName = triggerName == null ? null : triggerName.trim();
    }

    /**
     * trigger的名字
     */
    public String getTriggerName() {
        return triggerName;
    }

    /**
     * trigger所属组的名字
     */
    public void setTriggerGroup(final String triggerGroup) {
        this.triggerGroup = triggerGroup == null ? null : triggerGroup.trim();
    }

    /**
     * trigger所属组的名字
     */
    public String getTriggerGroup() {
        return triggerGroup;
    }

    /**
     * 任务名称
     */
    public void setJobName(final String jobName) {
        this.jobName = jobName == null ? null : jobName.trim();
    }

    /**
     * 任务名称
     */
    public String getJobName() {
        return jobName;
    }

    /**
     * 任务组名称
     */
    public void setJobGroup(final String jobGroup) {
        this.jobGroup = jobGroup == null ? null : jobGroup.trim();
    }

    /**
     * 任务组名称
     */
    public String getJobGroup() {
        return jobGroup;
    }

    public void setDescription(final String description) {
        this.description = description == null ? null : description.trim();
    }

    public String getDescription() {
        return description;
    }

    /**
     * 下一次触发时间
     */
    public void setNextFireTime(final Long nextFireTime) {
        // Unlike the Date overload, this Long overload stores null as given, so it can clear the
        // field.
        this.nextFireTime = nextFireTime;
    }

    /**
     * 下一次触发时间
     */
    public Long getNextFireTime() {
        return nextFireTime;
    }

    /**
     * 上一次触发时间
     */
    public void setPrevFireTime(final Long prevFireTime) {
        this.prevFireTime = prevFireTime;
    }

    /**
     * 上一次触发时间
     */
    public Long getPrevFireTime() {
        return prevFireTime;
    }

    /**
     * 优先级
     */
    public void setPriority(final Integer priority) {
        this.priority = priority;
    }

    /**
     * 优先级
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * 当前trigger状态
     */
    public void setTriggerState(final String triggerState) {
        this.triggerState = triggerState == null ? null : triggerState.trim();
    }

    /**
     * 当前trigger状态
     */
    public String getTriggerState() {
        return triggerState;
    }

    /**
     * trigger 类型
     */
    public void setTriggerType(final String triggerType) {
        this.triggerType = triggerType == null ? null : triggerType.trim();
    }

    /**
     * trigger 类型
     */
    public String getTriggerType() {
        return triggerType;
    }

    /**
     * trigger 开始执行时间
     */
    public void setStartTime(final Long startTime) {
        this.startTime = startTime;
    }

    /**
     * trigger 开始执行时间
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * trigger 结束执行时间
     */
    public void setEndTime(final Long endTime) {
        // Same Long/Date split as the fire times: only this overload can reset the end time to
        // null.
        this.endTime = endTime;
    }

    /**
     * trigger 结束执行时间
     */
    public Long getEndTime() {
        return endTime;
    }

    public void setCalendarName(final String calendarName) {
        this.calendarName = calendarName == null ? null : calendarName.trim();
    }

    public String getCalendarName() {
        return calendarName;
    }

    /**
     * 当misfire发生时用于判断应该如何处理
     */
    public void setMisfireInstr(final Integer misfireInstr) {
        this.misfireInstr = misfireInstr;
    }

    /**
     * 当misfire发生时用于判断应该如何处理
     */
    public Integer getMisfireInstr() {
        return misfireInstr;
    }

    /**
     * 关联job detail 中的job data
     */
    public void setJobData(final byte[] jobData) {
        // The array is kept by reference, so later changes to the caller's array show through in
        // this record.
        this.jobData = jobData;
    }

    /**
     * 关联job detail 中的job data
     */
    public byte[] getJobData() {
        // Returns the internal array itself, so changes made by a caller alter the stored job
        // data.
        return jobData;
    }
}
