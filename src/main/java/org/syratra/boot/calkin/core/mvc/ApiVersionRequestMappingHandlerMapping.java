/*
 * Spring MVC handler mapping that turns an @ApiVersion annotation on a controller class or handler
 * method into an extra request condition, added next to the usual path and method matching. Spring
 * calls the two overridden hooks while it registers handlers. Each listed version becomes an
 * expression on a request parameter or header named by paramName. A blank version becomes a "must
 * be absent" expression. The match mode picks parameters, headers, or both, and the expressions
 * are passed to OrCompositeRequestCondition.
 */
package org.syratra.boot.calkin.core.mvc;

import com.google.common.collect.Sets;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.mvc.condition.HeadersRequestCondition;
import org.springframework.web.servlet.mvc.condition.ParamsRequestCondition;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.syratra.boot.calkin.core.annotation.ApiVersion;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.mvc.condition.OrCompositeRequestCondition;

public class ApiVersionRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    @Override
    protected RequestCondition<?> getCustomTypeCondition(Class<?> handlerType) {
        // findMergedAnnotation also finds @ApiVersion used as a meta-annotation; with none found,
        // the parent hook runs, which in Spring returns null, so no custom condition is added.
        ApiVersion apiVersion = AnnotatedElementUtils.findMergedAnnotation(handlerType, ApiVersion.class);
        if (apiVersion != null) {
            return getRequestCondition(handlerType, apiVersion);
        }
        return super.getCustomTypeCondition(handlerType);
    }

    @Override
    protected RequestCondition<?> getCustomMethodCondition(Method method) {
        ApiVersion apiVersion = AnnotatedElementUtils.findMergedAnnotation(method, ApiVersion.class);
        if (apiVersion != null) {
            return getRequestCondition(method, apiVersion);
        }
        return super.getCustomMethodCondition(method);
    }

    private RequestCondition<?> getRequestCondition(AnnotatedElement element, ApiVersion apiVersion) {
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(element, RequestMapping.class);
        // The @RequestMapping check runs on the same element that carries @ApiVersion, so a
        // versioned class or method without its own merged @RequestMapping makes registration fail
        // with BaseException.
        if (requestMapping == null) {
            throw new BaseException("@ApiVersion must annotated @RequestMapping");
        }
        switch (apiVersion.matchMode()) {
            case PARAM:
                return getParamsCondition(apiVersion);
            case HEADER:
                return getHeadersCondition(apiVersion);
            // Any mode other than PARAM or HEADER builds both conditions and passes them together
            // to OrCompositeRequestCondition.
            default:
                return new OrCompositeRequestCondition(getParamsCondition(apiVersion), getHeadersCondition(apiVersion));
        }
    }

    private RequestCondition<?> getPatternsCondition(ApiVersion apiVersion, RequestMapping requestMapping) {
        Set<String> set = Sets.newHashSet();
        for (String v : apiVersion.version()) {
            for (String path : requestMapping.path()) {
                set.add("/" + v + (path.startsWith("/") ? path : ("/" + path)));
            }
        }
        return new PatternsRequestCondition(set.toArray(new String[0]));
    }

    private RequestCondition<?> getHeadersCondition(ApiVersion apiVersion) {
        return new OrCompositeRequestCondition(Arrays.stream(apiVersion.version())
                .map(v -> {
                    // A blank version yields "!name", which matches only requests without that
                    // header; e.g. versions {"1", " "} with paramName "v" give "v=1" and "!v".
                    if (StringUtils.isBlank(v)) {
                        return "!" + apiVersion.paramName();
                    } else {
                        return apiVersion.paramName() + "=" + v;
                    }
                })
                .map(expression -> new HeadersRequestCondition(expression))
                .collect(Collectors.toList()).toArray(new HeadersRequestCondition[0]));
    }

    private RequestCondition<?> getParamsCondition(ApiVersion apiVersion) {
        return new OrCompositeRequestCondition(Arrays.stream(apiVersion.version())
                .map(v -> {
                    // Same mapping as for headers, but as request parameter expressions, so "v=2"
                    // matches a query such as ?v=2 and "!v" matches a request with no v parameter.
                    if (StringUtils.isBlank(v)) {
                        return "!" + apiVersion.paramName();
                    } else {
                        return apiVersion.paramName() + "=" + v;
                    }
                })
                .map(expression -> new ParamsRequestCondition(expression))
                .collect(Collectors.toList()).toArray(new ParamsRequestCondition[0]));
    }

}
