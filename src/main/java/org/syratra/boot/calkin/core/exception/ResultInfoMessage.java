/*
 * Contract for a result outcome: a success flag, a code and a message.
 */
package org.syratra.boot.calkin.core.exception;

public interface ResultInfoMessage {
    Boolean getSuccess();

    String getCode();

    String getMessage();
}
