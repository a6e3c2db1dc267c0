/*
 * Binds settings under the kaptcha.config prefix to string fields and turns them into a
 * java.util.Properties keyed by kaptcha.* names. Some fields start with defaults: a drawn border,
 * a 200 by 50 image, four characters from a fixed character set, and blue text and noise. The
 * other fields start null. Each call to getProperties builds a new Properties and hands every key
 * and field value to putVal, which passes MapUtils.put a not-blank check on the value.
 */
package org.syratra.boot.calkin.core.properties;

import java.util.Properties;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.syratra.boot.calkin.core.utils.MapUtils;

/**
 * Lombok generates the setters that Spring's property binding fills and the plain getters;
 * getProperties is a derived view, not a field getter.
 */
@Data
@ConfigurationProperties(prefix = "kaptcha.config")
public class KaptchaProperties {

    private String borderDrawn = "yes";

    private String borderColor = "105,179,90";

    private String borderThickness;

    private String producerImpl;

    private String textProducerImpl;

    private String textProducerCharString = "ACDEFHKPRSTWX345679";

    /**
     * Numbers are kept as strings because they go straight into Properties values without
     * conversion.
     */
    private String textProducerCharLength = "4";

    private String textProducerFonts;

    private String textProducerFontSize;

    private String textProducerFontColor = "blue";

    private String textProducerCharSpace;

    private String noiseImpl;

    private String noiseColor = "blue";

    private String obscurificatorImpl;

    private String wordRendererImpl;

    private String backgroundImpl;

    private String backgroundColorFrom;

    private String backgroundColorTo;

    private String width = "200";

    private String height = "50";

    private String sessionKey = "KAPTCHA_SESSION_KEY";

    private String sessionDate;

    /**
     * Because a new object is returned each time, changing it does not affect this bean or later
     * calls.
     */
    public Properties getProperties(){
        Properties properties = new Properties();
        putVal(properties, "kaptcha.border", borderDrawn);
        putVal(properties, "kaptcha.border.color", borderColor);
        putVal(properties, "kaptcha.border.thickness", borderThickness);
        putVal(properties, "kaptcha.producer.impl", producerImpl);
        putVal(properties, "kaptcha.textproducer.impl", textProducerImpl);
        putVal(properties, "kaptcha.textproducer.char.string", textProducerCharString);
        putVal(properties, "kaptcha.textproducer.char.length", textProducerCharLength);
        putVal(properties, "kaptcha.textproducer.font.names", textProducerFonts);
        putVal(properties, "kaptcha.textproducer.font.size", textProducerFontSize);
        putVal(properties, "kaptcha.textproducer.font.color", textProducerFontColor);
        putVal(properties, "kaptcha.textproducer.char.space", textProducerCharSpace);
        putVal(properties, "kaptcha.noise.impl", noiseImpl);
        putVal(properties, "kaptcha.noise.color", noiseColor);
        putVal(properties, "kaptcha.obscurificator.impl", obscurificatorImpl);
        putVal(properties, "kaptcha.word.impl", wordRendererImpl);
        putVal(properties, "kaptcha.background.impl", backgroundImpl);
        putVal(properties, "kaptcha.background.clear.from", backgroundColorFrom);
        putVal(properties, "kaptcha.background.clear.to", backgroundColorTo);
        putVal(properties, "kaptcha.image.width", width);
        putVal(properties, "kaptcha.image.height", height);
        putVal(properties, "kaptcha.session.key", sessionKey);
        putVal(properties, "kaptcha.session.date", sessionDate);
        return properties;
    }

    /**
     * Null, empty and whitespace-only values such as " " all fail isNotBlank. Both lambdas read
     * val only when MapUtils.put invokes them.
     */
    private void putVal(final Properties properties, final String key, final String val) {
        MapUtils.put(properties, key, () -> StringUtils.isNotBlank(val), () -> val);
    }

}
