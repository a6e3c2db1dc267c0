/*
 * Serializable value object describing one cron-driven Quartz job: its name, group, cron
 * expression and the Job class to run. It is passed to the scheduling service together with a
 * JobDataMap.
 */
package org.syratra.boot.calkin.core.quartz.model.entity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.quartz.Job;

/**
 * 调度信息：按cron表达式执行的任务
 */
@Data
@AllArgsConstructor
public class ScheduleJob implements Serializable {

    private static final long serialVersionUID = 2917345582381104621L;

    /**
     * 任务名称
     */
    private String jobName;

    /**
     * 任务组名称
     */
    private String jobGroup;

    /**
     * cron表达式
     */
    private String cronExpression;

    /**
     * 任务类
     */
    private Class<? extends Job> jobClass;
}
