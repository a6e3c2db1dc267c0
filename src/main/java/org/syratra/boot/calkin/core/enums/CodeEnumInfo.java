/*
 * Wraps a CodeEnum and returns its code and description by delegating to it on each call.
 */
package org.syratra.boot.calkin.core.enums;

public class CodeEnumInfo {
    private CodeEnum codeEnum;

    public CodeEnumInfo(CodeEnum codeEnum) {
        this.codeEnum = codeEnum;
    }

    public String getCode() {
        return codeEnum.getCode();
    }

    public String getDesc() {
        return codeEnum.getDesc();
    }

}
