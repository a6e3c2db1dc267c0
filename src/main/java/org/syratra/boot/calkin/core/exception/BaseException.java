/*
 * Unchecked exception that carries an error code. When it is built from a ResultInfoMessage, it
 * also keeps that object and any format arguments. Those constructors take both the exception
 * message and errCode from the ResultInfoMessage. The string-based constructors leave
 * resultInfoMessage null, and the constructors without an errCode parameter leave errCode null as
 * well.
 */
package org.syratra.boot.calkin.core.exception;

public class BaseException extends RuntimeException {
    private static final long serialVersionUID = 9099870129853554138L;
    private String errCode;
    private ResultInfoMessage resultInfoMessage;
    /**
     * The array starts empty, so constructors that take no args leave getArgs non-null. The
     * varargs constructors and setArgs replace the array with whatever they are given.
     */
    private Object[] args = new Object[]{};

    public BaseException(ResultInfoMessage resultInfoMessage, Object... args) {
        super(resultInfoMessage.getMessage());
        this.args = args;
        this.errCode = resultInfoMessage.getCode();
        this.resultInfoMessage = resultInfoMessage;
    }

    public BaseException(ResultInfoMessage resultInfoMessage, Throwable e, Object... args) {
        super(resultInfoMessage.getMessage(), e);
        this.args = args;
        this.errCode = resultInfoMessage.getCode();
        this.resultInfoMessage = resultInfoMessage;
    }

    /**
     * This constructor does not set resultInfoMessage, so code calling getResultInfoMessage must
     * handle null.
     */
    public BaseException(String errCode, String errMsg) {
        super(errMsg);
        this.errCode = errCode;
    }

    public Object[] getArgs() {
        return this.args;
    }

    public BaseException(Throwable cause) {
        super(cause);
    }

    public BaseException(String errMsg, Throwable cause) {
        super(errMsg, cause);
    }

    public BaseException(String errMsg) {
        super(errMsg);
    }

    public String getErrCode() {
        return this.errCode;
    }

    public ResultInfoMessage getResultInfoMessage() {
        return this.resultInfoMessage;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setResultInfoMessage(ResultInfoMessage resultInfoMessage) {
        this.resultInfoMessage = resultInfoMessage;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }
}
