/*
 * JAXB-bound model of the XML reply to a WeChat Pay unified-order request: the root element "xml"
 * maps onto these String fields by the element names given in each @XmlElement. Binding goes
 * through the fields themselves, and the public getters and setters serve application code only.
 * Each setter stores its value trimmed, so the same reply reads alike whether it came from parsing
 * or was filled in by hand. The class is also Serializable, so instances can be written to Java
 * object streams.
 */
package org.syratra.boot.calkin.core.model.wechat.pay.resp;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * 统一下单
 */
@XmlRootElement(name = "xml")
public class UnifiedorderResponse implements Serializable {

    /**
     * Fixed serialVersionUID, so compatible edits to the class keep earlier serialized instances
     * readable; changing this value makes those old streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 3743386159962409275L;

    /**
     * SUCCESS/FAIL
     */
    @XmlElement(name = "return_code")
    private String returnCode;
    /**
     * 返回信息，如非空，为错误原因 签名失败 参数格式校验错误
     */
    @XmlElement(name = "return_msg")
    private String returnMsg;
    /**
     * 调用接口提交的小程序ID
     */
    @XmlElement(name = "appid")
    private String appid;
    /**
     * 调用接口提交的商户号
     */
    @XmlElement(name = "mch_id")
    private String mchId;
    /**
     * 调用接口提交的终端设备号，
     */
    @XmlElement(name = "device_info")
    private String deviceInfo;
    /**
     * 微信返回的随机字符串
     */
    @XmlElement(name = "nonce_str")
    private String nonceStr;
    /**
     * 微信返回的签名
     */
    @XmlElement(name = "sign")
    private String sign;
    /**
     * 错误代码
     */
    @XmlElement(name = "err_code")
    private String errCode;
    /**
     * 错误返回的信息描述
     */
    @XmlElement(name = "err_code_des")
    private String errCodeDes;
    /**
     * 交易类型
     */
    @XmlElement(name = "trade_type")
    private String tradeType;
    /**
     * Like every field here, this is filled by JAXB straight from the element named in its
     * annotation, with no description of its own beyond that name.
     */
    @XmlElement(name = "prepay_id")
    private String prepayId;
    /**
     * trade_type为NATIVE时有返回，用于生成二维码，展示给用户进行扫码支付
     */
    @XmlElement(name = "code_url")
    private String codeUrl;
    /**
     * SUCCESS FAIL
     */
    @XmlElement(name = "result_code")
    private String resultCode;

    @XmlTransient
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(final String resultCode) {
        // Null is stored as null and anything else loses leading and trailing whitespace, e.g. "
        // SUCCESS " becomes "SUCCESS"; every setter in the class does the same. JAXB writes the
        // annotated fields directly, so text parsed from XML is not trimmed by this.
        this.resultCode = resultCode == null ? null : resultCode.trim();
    }

    @XmlTransient
    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(final String returnCode) {
        this.returnCode = returnCode == null ? null : returnCode.trim();
    }

    @XmlTransient
    public String getReturnMsg() {
        return returnMsg;
    }

    public void setReturnMsg(final String returnMsg) {
        this.returnMsg = returnMsg == null ? null : returnMsg.trim();
    }

    @XmlTransient
    public String getAppid() {
        return appid;
    }

    public void setAppid(final String appid) {
        this.appid = appid == null ? null : appid.trim();
    }

    @XmlTransient
    public String getMchId() {
        return mchId;
    }

    public void setMchId(final String mchId) {
        this.mchId = mchId == null ? null : mchId.trim();
    }

    @XmlTransient
    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(final String deviceInfo) {
        this.deviceInfo = deviceInfo == null ? null : deviceInfo.trim();
    }

    @XmlTransient
    public String getNonceStr() {
        return nonceStr;
    }

    public void setNonceStr(final String nonceStr) {
        this.nonceStr = nonceStr == null ? null : nonceStr.trim();
    }

    @XmlTransient
    public String getSign() {
        return sign;
    }

    public void setSign(final String sign) {
        this.sign = sign == null ? null : sign.trim();
    }

    @XmlTransient
    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(final String errCode) {
        this.errCode = errCode == null ? null : errCode.trim();
    }

    @XmlTransient
    public String getErrCodeDes() {
        return errCodeDes;
    }

    public void setErrCodeDes(final String errCodeDes) {
        this.errCodeDes = errCodeDes == null ? null : errCodeDes.trim();
    }

    @XmlTransient
    public String getTradeType() {
        return tradeType;
    }

    public void setTradeType(final String tradeType) {
        this.tradeType = tradeType == null ? null : tradeType.trim();
    }

    @XmlTransient
    public String getPrepayId() {
        return prepayId;
    }

    public void setPrepayId(final String prepayId) {
        // Same trim rule: "  abc " is stored as "abc", and null stays null.
        this.prepayId = prepayId == null ? null : prepayId.trim();
    }

    @XmlTransient
    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeUrl(final String codeUrl) {
        this.codeUrl = codeUrl == null ? null : codeUrl.trim();
    }

}
