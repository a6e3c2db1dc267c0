/*
 * Contract for job group kinds: a code plus a description.
 */
package org.syratra.boot.calkin.core.quartz.support.entity;

public interface JobGroupType {

  String getCode();

  String getDesc();

}
