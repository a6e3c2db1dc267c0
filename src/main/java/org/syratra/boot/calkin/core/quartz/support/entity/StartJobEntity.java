/*
 * Carries a cron expression together with any serializable business payload for a scheduled job,
 * and the date and delay setters turn a moment in time into a cron string that fires once.
 */
package org.syratra.boot.calkin.core.quartz.support.entity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 任务bean：泛型可接受任何实体业务 ，该数据可以在实际执行的时候取出来用
 */
public class StartJobEntity<T> implements Serializable {

  /**
   * Fields run from seconds to year, with '?' for day of week, so 09:05:30 on day 7 of month 3
   * becomes "30 05 09 07 03 ? " followed by the year.
   */
  private final static String CRON_FORMAT = "ss mm HH dd MM ? yyyy";
  private static final long serialVersionUID = -5292211530901956799L;

  /**
   * 触发器规则表达式
   */
  private String cronExpression;

  /**
   * 该数据可以在实际执行的时候取出来用
   */
  private T businessData;

  public String getCronExpression() {
    return cronExpression;
  }

  public void setCronExpression(String cronExpression) {
    this.cronExpression = cronExpression == null ? null : cronExpression.trim();
  }

  public void setCronExpression(Date date) {
    this.cronExpression = date == null ? null : getCronExpression(date);
  }

  /**
   * time is a millisecond offset from now; for example, 60000 schedules the job one minute ahead.
   */
  public void setCronExpression(Long time) {
    this.setCronExpression(new Date(System.currentTimeMillis() + time));
  }

  public String getCronExpression(Date date) {
    // SimpleDateFormat非线程安全，每次调用新建
    return new SimpleDateFormat(CRON_FORMAT).format(date);
  }

  public T getBusinessData() {
    return businessData;
  }

  public void setBusinessData(T businessData) {
    this.businessData = businessData;
  }
}
