/*
 * Extends Spring Boot's request factory supplier so that each factory it produces is passed
 * through a list of customizers before being returned. The customizers are gathered once at
 * construction and reused on every get call. They come either in the order an ObjectProvider
 * streams them or as the given list.
 */
package org.syratra.boot.calkin.core.rest.client;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.syratra.boot.calkin.core.customizer.Customizer;
import org.syratra.boot.calkin.core.customizer.Customizers;

/**
 * @deprecated 属性自定义接口 ClientHttpRequestFactory
 * 推荐使用 {@link org.springframework.boot.web.client.ClientHttpRequestFactorySupplier} 来配置实现
 *
 */
@Deprecated
public class ClientHttpRequestFactorySupplier extends
        org.springframework.boot.web.client.ClientHttpRequestFactorySupplier {

    private List<Customizer<ClientHttpRequestFactory>> customizers;

    public ClientHttpRequestFactorySupplier(ObjectProvider<Customizer<ClientHttpRequestFactory>> customizers) {
        this.customizers = customizers.orderedStream().collect(Collectors.toList());
    }

    public ClientHttpRequestFactorySupplier(List<Customizer<ClientHttpRequestFactory>> customizers) {
        this.customizers = customizers;
    }

    @Override
    public ClientHttpRequestFactory get() {
        ClientHttpRequestFactory clientHttpRequestFactory = super.get();
        // Customizers run after the base supplier has chosen and built the factory, so they act on
        // the concrete instance that is returned.
        Customizers.customize(customizers, clientHttpRequestFactory);
        return clientHttpRequestFactory;
    }
}
