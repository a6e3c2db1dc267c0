/*
 * Redis serializer that writes strings as plain string bytes and other objects with JDK
 * serialization, and on reading tries JDK deserialization first, falling back to string decoding.
 */
package org.syratra.boot.calkin.core.redis.serializer;

import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class StringOrJdkRedisSerializer extends JdkSerializationRedisSerializer {

    private StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();

    /**
     * The class loader is passed to the JDK serializer, which uses it to resolve classes during
     * deserialization.
     */
    public StringOrJdkRedisSerializer(final ClassLoader classLoader) {
        super(classLoader);
    }

    public StringOrJdkRedisSerializer() {
    }

    /**
     * 如果实参是{link String}类型,则用{link StringRedisSerializer}序列化,其他的方式一样
     */
    @Override
    public byte[] serialize(final Object o) throws SerializationException {

        if (o instanceof String) {
            return stringRedisSerializer.serialize((String) o);
        }

        return super.serialize(o);
    }

    /**
     * 优先使用jdk反序列化为对象,如果失败了则使用 StringRedisSerializer 反序列化为字符串
     */
    @Override
    public Object deserialize(final byte[] bytes) throws SerializationException {
        try {
            return super.deserialize(bytes);
        } catch (Exception e) {
            return stringRedisSerializer.deserialize(bytes);
        }
    }
}
