/*
 * Records one row per job execution in RI_SCHEDULE_JOB_DETAILS_HISTORY. It repeats the Quartz job
 * detail columns and adds an exception message and a link to a trigger history row. The JobDetail
 * constructor copies the key, class name, flags and job data. It leaves id, schedName,
 * jobException and historyTriggerId null, so the caller fills those before inserting. Unlike
 * ScheduleJobDetails, the primary key is a single id column, so one job can have many history
 * rows.
 */
package org.syratra.boot.calkin.core.quartz.model.entity;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.quartz.JobDetail;

/**
 * 任务执行历史，每次执行记录一条
 */
@Data
@NoArgsConstructor
@Table(name = "RI_SCHEDULE_JOB_DETAILS_HISTORY")
public class ScheduleJobDetailsHistory implements Serializable {

    private static final long serialVersionUID = 5561243279930145932L;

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
     * 任务名称
     */
    @Column(name = "`job_name`")
    private String jobName;

    /**
     * 任务组名称
     */
    @Column(name = "`job_group`")
    private String jobGroup;

    @Column(name = "`description`")
    private String description;

    /**
     * 任务类名
     */
    @Column(name = "`job_class_name`")
    private String jobClassName;

    /**
     * 没有触发器时是否保留
     */
    @Column(name = "`is_durable`")
    private Boolean isDurable;

    /**
     * 是否禁止并发执行
     */
    @Column(name = "`is_nonconcurrent`")
    private Boolean isNonconcurrent;

    /**
     * 执行后是否保存job data
     */
    @Column(name = "`is_update_data`")
    private Boolean isUpdateData;

    /**
     * 是否恢复执行
     */
    @Column(name = "`requests_recovery`")
    private Boolean requestsRecovery;

    /**
     * job data(JSON)
     */
    @Column(name = "`job_data`")
    private byte[] jobData;

    /**
     * 执行异常信息
     */
    @Column(name = "`job_exception`")
    private String jobException;

    /**
     * 关联的触发器历史记录ID
     */
    @Column(name = "`history_trigger_id`")
    private String historyTriggerId;

    /**
     * The JobDetail must be non-null with a key and job class, since each is dereferenced without
     * a check.
     */
    public ScheduleJobDetailsHistory(final JobDetail jobDetail) {
        this.jobName = jobDetail.getKey().getName();
        this.jobGroup = jobDetail.getKey().getGroup();
        this.description = jobDetail.getDescription();
        // Stores the fully qualified class name, not the Class object, so the row stays plain
        // text.
        this.jobClassName = jobDetail.getJobClass().getName();
        this.isDurable = jobDetail.isDurable();
        // True when Quartz reports that the job class disallows concurrent execution.
        this.isNonconcurrent = jobDetail.isConcurrentExectionDisallowed();
        // True when Quartz reports that job data is persisted after each execution.
        this.isUpdateData = jobDetail.isPersistJobDataAfterExecution();
        this.requestsRecovery = jobDetail.requestsRecovery();
        // Stores the JobDataMap as fastjson JSON bytes; for example, a map holding count=3 becomes
        // the bytes of {"count":3}.
        this.jobData = JSONObject.toJSONBytes(jobDetail.getJobDataMap());
    }
}
