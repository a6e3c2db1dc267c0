/*
 * Registers web defaults when an EnabledRestAutoConfig bean exists. These are a Hibernate
 * validator whose messages resolve through the container's MessageSource, a Jackson customizer, a
 * RestTemplate builder chain, WebClient beans and, for reactive apps, a Tomcat context path, an
 * exception handler, an exchange-context filter and a reflective hook into the WebFlux handler
 * adapter. Several nested configurations also need an EnabledWebAutoConfig bean, and most beans
 * back off through ConditionalOnMissingBean so an application can replace them. It runs after
 * Spring Boot's RestTemplate and WebClient auto-configuration and before
 * ValidationAutoConfiguration, so its validator is registered before that class checks for a
 * missing Validator.
 */
package org.syratra.boot.calkin.core.autoconfigure;

import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Validator;

import lombok.SneakyThrows;

import org.apache.catalina.startup.Tomcat;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.hibernate.validator.HibernateValidator;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.boot.autoconfigure.jackson.Jackson2ObjectMapperBuilderCustomizer;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.function.client.WebClientAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.web.client.ClientHttpRequestFactorySupplier;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatReactiveWebServerFactory;
import org.springframework.boot.web.reactive.function.client.WebClientCustomizer;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Role;
import org.springframework.context.annotation.Scope;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.method.ControllerAdviceBean;
import org.springframework.web.method.annotation.ExceptionHandlerMethodResolver;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.result.method.HandlerMethodArgumentResolver;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.server.MethodNotAllowedException;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebExceptionHandler;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriBuilderFactory;
import org.syratra.boot.calkin.core.config.EnabledRestAutoConfig;
import org.syratra.boot.calkin.core.config.EnabledWebAutoConfig;
import org.syratra.boot.calkin.core.customizer.Customizable;
import org.syratra.boot.calkin.core.properties.HibernateValidatorProperties;
import org.syratra.boot.calkin.core.properties.WebProperties;
import org.syratra.boot.calkin.core.rest.LoggingClientHttpRequestInterceptor;
import org.syratra.boot.calkin.core.rest.QueryParamsUrlTemplateHandler;
import org.syratra.boot.calkin.core.rest.mapper.DefaultResultInfoMapper;
import org.syratra.boot.calkin.core.rest.mapper.ResultInfoMapper;
import org.syratra.boot.calkin.core.utils.ReactiveExceptionUtils;
import org.syratra.boot.calkin.core.utils.ReactiveWebUtils;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;
import org.syratra.boot.calkin.core.utils.WebUtils;

import reactor.core.publisher.Mono;

/**
 * Web 层配置.
 *
 * 1: 默认全局的 {@link RestTemplate#getUriTemplateHandler()} 为 {@link QueryParamsUrlTemplateHandler} 为了支持模糊参数列表<br><code>
 *     GET /items?color=red&color=blue&size=small</code>
 * <p>
 * 2: Jackson: 日期序列化为时间戳
 *
 * @see HttpClient
 * @see LocalValidatorFactoryBean
 * @see SerializationFeature
 * @see Jackson2ObjectMapperBuilder
 * @see RestTemplateBuilder
 * @see RestTemplate
 * @see WebClient
 * @see Tomcat
 * @see MessageSource
 * @see RequestMappingHandlerAdapter
 * @see HandlerMethodArgumentResolver
 */
@Configuration
@ConditionalOnBean(EnabledRestAutoConfig.class)
@AutoConfigureAfter({RestTemplateAutoConfiguration.class, WebClientAutoConfiguration.class})
@AutoConfigureBefore(ValidationAutoConfiguration.class)
@EnableConfigurationProperties({WebProperties.class})
public class DefaultWebAutoConfiguration {

    /**
     * 绑定 "hibernate.validator" 配置, 未找到时返回默认配置.
     */
    @Bean
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    public HibernateValidatorProperties hibernateValidatorProperties(final Environment environment) {
        // Binder reads every property under the "hibernate.validator" prefix; when nothing binds,
        // the result is empty and a freshly constructed default is returned, so the injected
        // properties object is never null.
        return Binder.get(environment).bind("hibernate.validator", HibernateValidatorProperties.class).orElseGet(HibernateValidatorProperties::new);
    }

    /**
     * {@link ValidationAutoConfiguration} 在之后配置, 因此此处优先.
     */
    @Bean
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    @ConditionalOnMissingBean({Validator.class})
    public LocalValidatorFactoryBean defaultValidator(final HibernateValidatorProperties hibernateValidatorProperties) {
        final var factoryBean = new LocalValidatorFactoryBean();
        // Fixes Hibernate Validator as the provider instead of letting the bootstrap pick
        // whichever provider it discovers.
        factoryBean.setProviderClass(HibernateValidator.class);
        // Interpolated constraint messages go through the delegating source, which resolves the
        // container's MessageSource on each lookup rather than once when this factory bean is
        // built.
        factoryBean.setValidationMessageSource(new DelegateMessageSource());
        // The map from toMap() is handed to the validation configuration as provider properties,
        // so its keys must be ones the Hibernate provider understands.
        factoryBean.setValidationPropertyMap(hibernateValidatorProperties.toMap());
        return factoryBean;
    }

    @Configuration
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    @ConditionalOnClass({Jackson2ObjectMapperBuilderCustomizer.class})
    static class Jackson2Configuration {
        // Lower order values are applied first, so with order 1 this runs after customizers
        // ordered 0 or lower. featuresToEnable only adds to the builder's enabled set and leaves
        // other features alone.
        @Bean
        @Order(1)
        @ConditionalOnMissingBean(name = "jackson2DateCustomizer")
        public Jackson2ObjectMapperBuilderCustomizer jackson2DateCustomizer() {
            // With this feature on, a java.util.Date is written as a number of epoch milliseconds
            // instead of a formatted string.
            return jacksonObjectMapperBuilder -> jacksonObjectMapperBuilder.featuresToEnable(
                    SerializationFeature.WRITE_DATES_AS_TIMESTAMPS
            );
        }
    }

    /**
     * 每次调用时从容器中获取 {@link MessageSource} 并委托给它.
     */
    private class DelegateMessageSource implements MessageSource {

        /**
         * No instance is cached, so each message resolution does a fresh container lookup through
         * SpringBeanUtils.
         */
        public MessageSource getMessageSource() {
            return SpringBeanUtils.getBean(MessageSource.class);
        }

        /**
         * All three overloads forward arguments unchanged, so default-message fallback and
         * NoSuchMessageException behaviour are exactly those of the container's MessageSource.
         */
        @Override
        public String getMessage(final String code, final Object[] args, final String defaultMessage, final Locale locale) {
            return getMessageSource().getMessage(code, args, defaultMessage, locale);
        }

        @Override
        public String getMessage(final String code, final Object[] args, final Locale locale) throws NoSuchMessageException {
            return getMessageSource().getMessage(code, args, locale);
        }

        @Override
        public String getMessage(final MessageSourceResolvable resolvable, final Locale locale) throws NoSuchMessageException {
            return getMessageSource().getMessage(resolvable, locale);
        }
    }

    @Configuration
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    @ConditionalOnClass({Tomcat.class})
    static class TomcatReactiveWebServerConfiguration {

        /**
         * 使用 server.servlet.context-path 作为 Tomcat 的 context path
         */
        @Bean
        public WebServerFactoryCustomizer<TomcatReactiveWebServerFactory> webServerFactoryCustomizer(final ServerProperties serverProperties) {
            // The lambda keeps the ServerProperties object and reads the context path only when
            // Tomcat creates a Context, so the value comes from the bound
            // server.servlet.context-path at server start-up.
            return factory -> factory.addContextCustomizers(context -> context
                    .setPath(serverProperties.getServlet().getContextPath()));
        }
    }

    // Unlike its siblings it has no EnabledWebAutoConfig condition, only the outer
    // EnabledRestAutoConfig one. Its beans chain as restTemplateBuilder, then
    // defaultRestTemplateBuilder, then prototype RestTemplate instances.
    @Configuration
    static class RestTemplateConfiguration {

        @Bean
        @ConditionalOnMissingBean(name = "restTemplateBuilder")
        public RestTemplateBuilder restTemplateBuilder(final ObjectProvider<HttpMessageConverters> messageConverters,
                                                       final ObjectProvider<RestTemplateCustomizer> restTemplateCustomizers) {
            return getRestTemplateBuilder(messageConverters, restTemplateCustomizers);
        }

        private RestTemplateBuilder getRestTemplateBuilder(final ObjectProvider<HttpMessageConverters> messageConverters,
                                                           final ObjectProvider<RestTemplateCustomizer> restTemplateCustomizers) {

            // RestTemplateBuilder is immutable and each call returns a new builder, hence the
            // reassignment after each step.
            var builder = new RestTemplateBuilder();
            // getIfUnique yields null when there are zero or several HttpMessageConverters beans;
            // the builder then keeps its own default converters.
            final var converters = messageConverters.getIfUnique();
            if (converters != null) {
                builder = builder.messageConverters(converters.getConverters());
            }

            // orderedStream sorts customizers by Ordered or @Order. The empty check below skips
            // the call when none exist, because customizers(...) replaces any set already on the
            // builder.
            final var customizers = restTemplateCustomizers.orderedStream().collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(customizers)) {
                builder = builder.customizers(customizers);
            }

            return builder;
        }

        /**
         * <p>1: 追加使用默认字符集的 {@link StringHttpMessageConverter}。
         * <p>2: 重新设置 {@link RestTemplate#getUriTemplateHandler()} 以达到支持 "?name=hello&name=world" 这样的 URL 请求
         * <p>3: 拦截并且记录请求和返回参数日志
         *
         * @see ClientHttpRequestFactorySupplier#get()
         * @see #defaultRestTemplate(RestTemplateBuilder)
         */
        @Bean
        @Primary
        @ConditionalOnMissingBean(name = "defaultRestTemplateBuilder")
        public RestTemplateBuilder defaultRestTemplateBuilder(
                                @Qualifier("restTemplateBuilder") final RestTemplateBuilder restTemplateBuilder,
                                final WebProperties webProperties,
                                final ObjectProvider<ClientHttpRequestFactory> defaultClientHttpRequestFactory,
                                final LoggingClientHttpRequestInterceptor loggingClientHttpRequestInterceptor) {

            // The string converter uses WebUtils' default charset and is appended after the
            // converters from the base builder. The factory is wrapped in
            // BufferingClientHttpRequestFactory so a response body can be read more than once, for
            // example by an interceptor and then by the converters. Without a
            // ClientHttpRequestFactory bean, Spring Boot's classpath-based supplier is used.
            // queryParamsUrlTemplateHandler() is a static method called directly, so each builder
            // gets its own instance, independent of any UriBuilderFactory bean. interceptors(...)
            // replaces earlier interceptors, and both timeouts come from the rest section of
            // WebProperties.
            return restTemplateBuilder
                    .additionalMessageConverters(new StringHttpMessageConverter(WebUtils.getDefaultCharset()))
                    .requestFactory(() -> new BufferingClientHttpRequestFactory(defaultClientHttpRequestFactory
                            .getIfAvailable(() -> new ClientHttpRequestFactorySupplier().get())))
                    .uriTemplateHandler(queryParamsUrlTemplateHandler())
                    .interceptors(loggingClientHttpRequestInterceptor)
                    .setReadTimeout(webProperties.getRest().getReadTimeout())
                    .setConnectTimeout(webProperties.getRest().getConnectTimeout());
        }

        @Bean
        @ConditionalOnMissingBean
        public LoggingClientHttpRequestInterceptor loggingClientHttpRequestInterceptor() {
            // defaultRestTemplateBuilder requires this interceptor as a parameter, so this
            // fallback guarantees one exists unless the application defines its own.
            return new LoggingClientHttpRequestInterceptor();
        }

        /**
         * 每次通过 {@link #defaultRestTemplateBuilder(RestTemplateBuilder, WebProperties, ObjectProvider, LoggingClientHttpRequestInterceptor)} 构建器构建新的实例.
         * @see ClientHttpRequestFactorySupplier#get()
         */
        @Bean
        @Primary
        @ConditionalOnMissingBean(name = "defaultRestTemplate")
        @ConditionalOnBean({RestTemplateBuilder.class})
        @Scope(BeanDefinition.SCOPE_PROTOTYPE)
        public RestTemplate defaultRestTemplate(@Qualifier("defaultRestTemplateBuilder") final RestTemplateBuilder builder) {
            // As a prototype, each injection or getBean call builds a new RestTemplate from the
            // shared primary builder, and the request factory supplier runs again for each one.
            return builder.build();
        }

        /**
         * This configuration and DefaultRequestFactoryConfiguration both declare a
         * ClientHttpRequestFactory named defaultClientHttpRequestFactory behind
         * ConditionalOnMissingBean, so whichever is registered first suppresses the other. This
         * one applies only when Apache HttpClient is on the classpath.
         */
        @Order(0)
        @Configuration
        @ConditionalOnClass({HttpClient.class})
        static class HttpClientConfiguration {

            @Bean
            @ConditionalOnMissingBean
            @Customizable(HttpComponentsClientHttpRequestFactory.class)
            public ClientHttpRequestFactory defaultClientHttpRequestFactory(final HttpClientBuilder httpClientBuilder) {
                // httpClientBuilder is prototype-scoped, so this method receives a fresh builder
                // and build() creates a new client with the connection limits set there.
                return new HttpComponentsClientHttpRequestFactory(httpClientBuilder.build());
            }

            // Prototype scope gives each injection point its own mutable builder. The explicit
            // limits of 100 connections per route and 200 in total are set after
            // useSystemProperties(). cookieStore() is called on the proxied @Configuration class,
            // which returns the singleton CookieStore bean, so clients built here share one cookie
            // jar.
            @Bean
            @Customizable
            @ConditionalOnMissingBean
            @Scope(BeanDefinition.SCOPE_PROTOTYPE)
            public HttpClientBuilder httpClientBuilder() {
                // useSystemProperties(): -Dhttp.maxConnections=5 -Dhttps.maxConnections=5
                return HttpClientBuilder.create().useSystemProperties()
                    .setDefaultCookieStore(cookieStore()).setMaxConnPerRoute(100).setMaxConnTotal(200);
            }

            @Bean
            @ConditionalOnMissingBean
            public CookieStore cookieStore() {
                // BasicCookieStore keeps cookies in memory only, so they last as long as the
                // application context.
                return new BasicCookieStore();
            }
        }

        @Configuration
        static class DefaultRequestFactoryConfiguration {
            @Bean
            @ConditionalOnMissingBean
            public ClientHttpRequestFactory defaultClientHttpRequestFactory() {
                // Spring Boot's supplier picks a request factory implementation from the HTTP
                // libraries found on the classpath, falling back to the JDK-based simple factory.
                return new ClientHttpRequestFactorySupplier().get();
            }
        }
    }

    // Like RestTemplateConfiguration it has no EnabledWebAutoConfig condition, but it needs a
    // reactive web application and WebClient on the classpath.
    @Configuration
    @ConditionalOnClass({WebClient.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class WebClientConfiguration {

        @Bean
        @Primary
        @ConditionalOnMissingBean
        @Scope(BeanDefinition.SCOPE_PROTOTYPE)
        public WebClient webClient(final WebClient.Builder builder) {
            // Runs after Spring Boot has applied WebClientCustomizers to the injected builder, so
            // this VALUES_ONLY handler replaces the one set by defaultWebClientCustomizer. Being
            // prototype, each injection builds a new WebClient.
            return builder.uriBuilderFactory(queryParamsUrlTemplateHandler()).build();
        }

        @Bean
        @ConditionalOnMissingBean(name = "defaultWebClientCustomizer")
        public WebClientCustomizer defaultWebClientCustomizer() {
            // Every customized WebClient.Builder gets a new handler with its default encoding
            // mode, not the VALUES_ONLY mode set by queryParamsUrlTemplateHandler().
            return builder -> builder.uriBuilderFactory(new QueryParamsUrlTemplateHandler());
        }
    }

    @Configuration
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    @ConditionalOnClass({RequestMappingHandlerAdapter.class})
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
    static class ReactiveConfiguration {

        /**
         * 针对 {@link MethodNotAllowedException} 单独处理, 其他异常原样向后传递.
         */
        @Bean
        @ConditionalOnMissingBean(name = "globalWebExceptionHandler")
        @Order(Ordered.HIGHEST_PRECEDENCE + 1000)
        public WebExceptionHandler globalWebExceptionHandler() {
            // Only MethodNotAllowedException passes the filter and goes to ReactiveExceptionUtils.
            // Any other exception empties the Mono, and switchIfEmpty re-emits it as an error,
            // which tells the web handler chain the exception is unhandled so later handlers see
            // it. The order HIGHEST_PRECEDENCE + 1000 puts this before handlers with larger order
            // values.
            return (exchange, ex) -> Mono.just(ex)
                    .filter(throwable -> throwable instanceof MethodNotAllowedException)
                    .switchIfEmpty(Mono.error(ex))
                    .flatMap(throwable -> ReactiveExceptionUtils.handleException(exchange, throwable));
        }

        /**
         * 每个请求都把当前 {@link ServerWebExchange} 放入订阅上下文, 供 {@link ReactiveWebUtils} 读取.
         */
        @Bean
        @ConditionalOnMissingBean(name = "serverWebExchangeContextFilter")
        @Order(Ordered.HIGHEST_PRECEDENCE)
        public WebFilter serverWebExchangeContextFilter() {
            // The context write applies upstream, to everything run inside chain.filter, so later
            // filters and handlers can read the exchange under the ServerWebExchange.class key.
            // HIGHEST_PRECEDENCE makes it the outermost filter, so every later filter and handler
            // runs inside that context.
            return (exchange, chain) -> chain.filter(exchange)
                    .subscriberContext(context -> context.put(ServerWebExchange.class, exchange));
        }

        /**
         * 通过反射读取 {@link RequestMappingHandlerAdapter} 内部的异常处理缓存, 交给 {@link ReactiveExceptionUtils} 初始化.
         */
        @Bean
        @ConditionalOnMissingBean(name = "requestMappingHandlerAdapterBeanPostProcessor")
        public BeanPostProcessor requestMappingHandlerAdapterBeanPostProcessor() {
            return new BeanPostProcessor() {
                @SneakyThrows
                @Override
                public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
                    // postProcessAfterInitialization runs after the adapter's own initialization
                    // callbacks, so the resolver state read below has gone through that
                    // initialization. All other beans pass through untouched.
                    if (bean instanceof RequestMappingHandlerAdapter) {
                        final RequestMappingHandlerAdapter requestMappingHandlerAdapter = (RequestMappingHandlerAdapter) bean;

                        // findField returns null when no field with that name exists on the class
                        // or its superclasses, and makeAccessible on null then throws.
                        final Field methodResolverField = ReflectionUtils.findField(RequestMappingHandlerAdapter.class, "methodResolver");
                        ReflectionUtils.makeAccessible(methodResolverField);
                        final Object methodResolver = ReflectionUtils.getField(methodResolverField, requestMappingHandlerAdapter);
                        // The resolver class is loaded by name with Class.forName. @SneakyThrows
                        // lets its checked ClassNotFoundException propagate without a throws
                        // clause.
                        final var exceptionHandlerAdviceCacheField = ReflectionUtils.findField(Class.forName("org.springframework.web.reactive.result.method.annotation.ControllerMethodResolver"), "exceptionHandlerAdviceCache");
                        final var exceptionHandlerResolversField = ReflectionUtils.findField(Class.forName("org.springframework.web.reactive.result.method.annotation.ControllerMethodResolver"), "exceptionHandlerResolvers");
                        ReflectionUtils.makeAccessible(exceptionHandlerAdviceCacheField);
                        ReflectionUtils.makeAccessible(exceptionHandlerResolversField);
                        @SuppressWarnings("unchecked")  // @formatter:off
                        final Map<ControllerAdviceBean, ExceptionHandlerMethodResolver> exceptionHandlerAdviceCache = (Map<ControllerAdviceBean, ExceptionHandlerMethodResolver>) ReflectionUtils.getField(exceptionHandlerAdviceCacheField, methodResolver);
                        @SuppressWarnings("unchecked")
                        final List<HandlerMethodArgumentResolver> exceptionHandlerResolvers = (List<HandlerMethodArgumentResolver>) ReflectionUtils.getField(exceptionHandlerResolversField, methodResolver);// @formatter:on

                        // Hands the advice-to-resolver map and the argument resolver list read
                        // from the adapter to ReactiveExceptionUtils, which the exception handler
                        // above uses for MethodNotAllowedException.
                        ReactiveExceptionUtils.init(exceptionHandlerAdviceCache, exceptionHandlerResolvers);
                    }
                    // The bean is returned as is, so the adapter in the container is the same
                    // object, only read here.
                    return bean;
                }
            };
        }
    }

    /**
     * 支持对参数为 "?name=hello&name=world" 这样的 URL 请求进行 URI 模板填充
     */
    @Bean
    @Customizable(DefaultUriBuilderFactory.class)
    @ConditionalOnMissingBean
    public static UriBuilderFactory queryParamsUrlTemplateHandler() {
        // Static so nested configurations can call it directly; each direct call creates a new
        // handler rather than returning the container bean.
        final var queryParamsUrlTemplateHandler = new QueryParamsUrlTemplateHandler();
        // With VALUES_ONLY the template itself is not encoded, while each URI variable value is
        // strictly encoded before expansion, so a value "a&b" is inserted as "a%26b".
        queryParamsUrlTemplateHandler.setEncodingMode(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY);
        return queryParamsUrlTemplateHandler;
    }

    @Bean
    @ConditionalOnBean(EnabledWebAutoConfig.class)
    @ConditionalOnMissingBean
    public ResultInfoMapper<?> resultInfoMapper() {
        // ConditionalOnMissingBean matches any ResultInfoMapper bean whatever its type argument,
        // so one defined by the application replaces this default.
        return new DefaultResultInfoMapper();
    }

}
