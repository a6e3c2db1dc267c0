/*
 * Maps rows of the Quartz QRTZ_JOB_DETAILS table for tk.mybatis. The three @Id fields together
 * form the composite key, so a lookup by primary key needs all of them set. Each column name is
 * wrapped in backquotes, and the quotes are written into the generated SQL as given. The flags and
 * job data columns hold what Quartz stored for each job.
 */
package org.syratra.boot.calkin.core.quartz.model.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * quartz任务信息，主键为(sched_name, job_name, job_group)
 */
@Data
@Table(name = "QRTZ_JOB_DETAILS")
public class ScheduleJobDetails implements Serializable {

    private static final long serialVersionUID = -3186419405817203575L;

    /**
     * 调度名称
     */
    @Id
    @Column(name = "`sched_name`")
    private String schedName;

    /**
     * 任务名称
     */
    @Id
    @Column(name = "`job_name`")
    private String jobName;

    /**
     * 任务组名称
     */
    @Id
    @Column(name = "`job_group`")
    private String jobGroup;

    /**
     * Holds the description text the job was built with; unlike the other columns it has no
     * Javadoc of its own.
     */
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
     * job data
     */
    @Column(name = "`job_data`")
    private byte[] jobData;
}
