package org.syratra.boot.calkin.core.enums;

/**
 * 编码枚举接口，所有的code编码接口
 */
public interface CodeEnum {
    /**
     * 获取编码编码
     *
     * @return
     */
    String getCode();

    /**
     * 获取描述
     *
     * @return
     */
    String getDesc();

}
