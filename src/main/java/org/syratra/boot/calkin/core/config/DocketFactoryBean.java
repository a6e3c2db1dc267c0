package org.syratra.boot.calkin.core.config;

import com.fasterxml.classmate.TypeResolver;
import com.google.common.collect.Sets;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.ClassUtils;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.syratra.boot.calkin.core.annotation.SwaggerPathProvider;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import springfox.documentation.PathProvider;
import springfox.documentation.RequestHandler;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.AlternateTypeRule;
import springfox.documentation.schema.AlternateTypeRules;
import springfox.documentation.schema.WildcardType;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.paths.DefaultPathProvider;
import springfox.documentation.spring.web.plugins.Docket;

/**
 * swagger docket bean.
 */
public class DocketFactoryBean extends AbstractFactoryBean<Docket> {
    private final static Logger logger = LoggerFactory.getLogger(DocketFactoryBean.class);
    private String groupName;
    private ApiInfo apiInfo;
    private TypeResolver typeResolver;
    /**
     * Empty by default; with no packages the selector matches no handler, because anyMatch on an
     * empty stream is false.
     */
    private Set<String> basePackages = Sets.newHashSet();
     @Autowired
     private ServerProperties serverProperties;
    // strips the servlet context path from operation paths
    @SwaggerPathProvider
    @Autowired(required = false)
    private PathProvider pathProvider = new DefaultPathProvider() {
        @Override
        public String getOperationPath(String operationPath) {
            String contextPath = serverProperties.getServlet().getContextPath();
            if (contextPath != null && operationPath.startsWith(contextPath)) {
                operationPath = operationPath.substring(contextPath.length());
            }
            return super.getOperationPath(operationPath);
        }
    };

    /**
     * Checked once per instance with this class's loader; the two flags decide which framework
     * types are hidden or unwrapped in docket().
     */
    private boolean webMvcPresent = ClassUtils.isPresent("org.springframework.web.servlet.config.annotation.EnableWebMvc",
            this.getClass().getClassLoader());
    private boolean reactorPresent = ClassUtils.isPresent("reactor.core.publisher.Mono",
            this.getClass().getClassLoader());

    /**
     * @return swagger docket
     */
    public Docket docket() {
        // Called by createInstance, so the properties set on the bean definition must already be
        // in place.
        Docket docket = new Docket(DocumentationType.SWAGGER_2)
                .pathProvider(pathProvider)
                .groupName(groupName)
                .select()
                .apis(basePackages())
                .paths(PathSelectors.any())
                .build()
                .apiInfo(apiInfo);
        // ModelAndView and RedirectAttributes are supplied by Spring MVC, not sent by clients, so
        // they are left out of the documented parameters.
        if (webMvcPresent) {
            docket.ignoredParameterTypes(ModelAndView.class, RedirectAttributes.class);
        }
        // The rules document Mono<T> and Flux<T> as plain T, so a Flux<User> result appears as
        // User; typeResolver must be set for this branch.
        if (reactorPresent) {
            docket.ignoredParameterTypes(ServerWebExchange.class, ServerHttpRequest.class, ServerHttpResponse.class)
                    .alternateTypeRules(
                            AlternateTypeRules.newRule(
                                    typeResolver.resolve(Mono.class, WildcardType.class),
                                    typeResolver.resolve(WildcardType.class)),
                            AlternateTypeRules.newRule(
                                    typeResolver.resolve(Flux.class, WildcardType.class),
                                    typeResolver.resolve(WildcardType.class))
                    );
        }
        return docket;
    }

    /**
     * A handler is accepted when any package selector matches it; with {a.controller,
     * b.controller}, handlers from either package are documented.
     */
    private Predicate<RequestHandler> basePackages() {
        return requestHandler -> basePackages
                .stream()
                .map(RequestHandlerSelectors::basePackage)
                .anyMatch(requestHandlerPredicate -> requestHandlerPredicate.test(requestHandler));
    }

    /**
     * Lets Spring match this factory by type before the Docket exists.
     */
    @Override
    public Class<?> getObjectType() {
        return Docket.class;
    }

    @Override
    protected Docket createInstance() throws Exception {
        return docket();
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String groupName) {
        // Surrounding whitespace is trimmed, and null stays null.
        this.groupName = groupName == null ? null : groupName.trim();
    }

    public ApiInfo getApiInfo() {
        return apiInfo;
    }

    public void setApiInfo(final ApiInfo apiInfo) {
        this.apiInfo = apiInfo;
    }

    public Set<String> getBasePackages() {
        return basePackages;
    }

    public void setBasePackages(final Set<String> basePackages) {
        // Stores the given set itself, so later changes to it affect this bean.
        this.basePackages = basePackages;
    }

    public TypeResolver getTypeResolver() {
        return typeResolver;
    }

    public void setTypeResolver(final TypeResolver typeResolver) {
        this.typeResolver = typeResolver;
    }

}
