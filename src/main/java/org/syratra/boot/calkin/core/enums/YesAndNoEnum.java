/*
 * Maps a yes/no flag between a string code ("1" or "0"), a display label and a boolean. It
 * implements CodeEnum so that CodeEnumRepository can index the constants by code.
 */
package org.syratra.boot.calkin.core.enums;

import java.util.Map;

public enum YesAndNoEnum implements CodeEnum {
    YES("1", "是", true), NO("0", "否", false);

    private String code;
    private String desc;
    private boolean result;

    YesAndNoEnum(String code, String desc, boolean result) {
        this.code = code;
        this.desc = desc;
        this.result = result;
    }

    /**
     * This method differs from the built-in valueOf by letter case. It looks up the per-class map
     * from CodeEnumRepository, and a code that is not in the map gets whatever Map.get returns for
     * a missing key.
     */
    public static YesAndNoEnum valueof(String code) {
        Map<String, YesAndNoEnum> codeEnumMap = CodeEnumRepository.getCodeEnumMap(YesAndNoEnum.class);
        return codeEnumMap.get(code);
    }

    public String getCode() {
        return this.code;
    }

    public String getDesc() {
        return this.desc;
    }

    public boolean isResult() {
        return this.result;
    }
}
