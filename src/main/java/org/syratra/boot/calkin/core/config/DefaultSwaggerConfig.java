/*
 * Registers one springfox Docket factory-bean definition for the class that imports this
 * registrar, driven by that class's @EnableSwaggerConfig annotation. registerBeanDefinitions reads
 * the annotation and passes it to merge. There its non-blank values seed a SwaggerInfo, and
 * properties from the Spring environment under a group-specific or default prefix are bound over
 * it. The result gives the scanned packages, the group name and the API info for a
 * DocketFactoryBean registered as "swagger-" plus the group. The login controller's package is
 * added to the scanned packages in every case.
 */
package org.syratra.boot.calkin.core.config;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.syratra.boot.calkin.core.annotation.EnableSwaggerConfig;
import org.syratra.boot.calkin.core.properties.SwaggerProperties;
import org.syratra.boot.calkin.core.security.controller.DefaultLoginController;
import org.syratra.boot.calkin.core.utils.PropertyPlaceholder;
import org.syratra.boot.calkin.core.utils.SpringContextUtils;

import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;

@Configuration
@ConditionalOnClass({ApiInfo.class})
public class DefaultSwaggerConfig implements ImportBeanDefinitionRegistrar {

    private static final Logger log = LoggerFactory.getLogger(DefaultSwaggerConfig.class);
    private static final String CONTROLLER_PACKAGE = "controller";
    // Serves only as the outer instance for creating SwaggerInfo inner objects in merge.
    private SwaggerProperties swaggerProperties = new SwaggerProperties();

    @SuppressWarnings("deprecation")
    private ApiInfo apiInfo(final SwaggerProperties.SwaggerInfo.ApiInfo apiInfo, final String appName) {
        return new ApiInfo(StringUtils.isNotBlank(apiInfo.getTitle()) ? apiInfo.getTitle() : appName + " Platform API",
                StringUtils.isNotBlank(apiInfo.getDescription()) ? apiInfo.getDescription() : appName + " Platform's REST API, all the" +
                        " applications could access the Object model data via JSON.",
                apiInfo.getVersion(),
                apiInfo.getTermsOfServiceUrl(),
                new Contact(apiInfo.getContact().getName(), apiInfo.getContact().getUrl(), apiInfo.getContact().getEmail()),
                apiInfo.getLicense(),
                apiInfo.getLicenseUrl(),
                Lists.newArrayList());
    }

    /**
     * 合并属性文件中的数据
     */
    private SwaggerProperties.SwaggerInfo merge(EnableSwaggerConfig enableSwaggerConfig) {
        // Each call starts from a fresh SwaggerInfo, so values from one importing class never
        // carry over to another.
        SwaggerProperties.SwaggerInfo swaggerInfo = swaggerProperties.new SwaggerInfo();
        // An empty basePackages array leaves the SwaggerInfo's own value in place, and
        // registerBeanDefinitions then derives a package if that list is empty.
        if (enableSwaggerConfig.basePackages().length > 0) {
            swaggerInfo.setBasePackages(Arrays.asList(enableSwaggerConfig.basePackages()));
        }
        // annotation values
        SwaggerProperties.SwaggerInfo.ApiInfo apiInfo = swaggerInfo.getApiInfo();
        EnableSwaggerConfig.ApiInfo annotationApiInfo = enableSwaggerConfig.apiInfo();
        // initialize ApiInfo
        setIfNotBlank(annotationApiInfo.title(), apiInfo::setTitle);
        setIfNotBlank(annotationApiInfo.description(), apiInfo::setDescription);
        setIfNotBlank(annotationApiInfo.license(), apiInfo::setLicense);
        setIfNotBlank(annotationApiInfo.licenseUrl(), apiInfo::setLicenseUrl);
        setIfNotBlank(annotationApiInfo.termsOfServiceUrl(), apiInfo::setTermsOfServiceUrl);
        setIfNotBlank(annotationApiInfo.version(), apiInfo::setVersion);
        // initialize Contact on ApiInfo
        SwaggerProperties.SwaggerInfo.ApiInfo.Contact contact = apiInfo.getContact();
        EnableSwaggerConfig.Contact annotationContact = annotationApiInfo.contact();
        setIfNotBlank(annotationContact.email(), contact::setEmail);
        setIfNotBlank(annotationContact.name(), contact::setName);
        setIfNotBlank(annotationContact.url(), contact::setUrl);
        // set group name and bind name
        String bindName;
        // For example, groupName "admin" binds properties under swagger.swagger-infos.admin and
        // sets the group to "admin".
        if (StringUtils.isNotBlank(enableSwaggerConfig.groupName())) {
            bindName = "swagger.swagger-infos." + enableSwaggerConfig.groupName();
            swaggerInfo.setGroupName(enableSwaggerConfig.groupName());
        } else {
            // the bind name and group name are the system defaults
            bindName = "swagger.default-swagger-info";
            swaggerInfo.setGroupName("default");
        }
        // bind the properties from spring env
        BindResult<SwaggerProperties.SwaggerInfo> bindResult = Binder.get(SpringContextUtils.getEnvironment())
                .bind(bindName, Bindable.ofInstance(swaggerInfo));
        return bindResult.orElse(swaggerInfo);

    }

    private void setIfNotBlank(final String val, final Consumer<String> set) {
        if (StringUtils.isNotBlank(val)) {
            set.accept(val);
        }
    }

    // Replaces the last package segment with "controller"; for example, a class in com.acme.app
    // yields com.acme.controller.
    protected String targetBasePackage(final String className) {
        String current = ClassUtils.getPackageName(className);
        return current.replaceFirst("[^.]+$", CONTROLLER_PACKAGE);
    }

    @Override
    @SneakyThrows
    public void registerBeanDefinitions(final AnnotationMetadata importingClassMetadata,
                                        final BeanDefinitionRegistry registry) {
        // The importing class is loaded so merged and meta-annotations are found; @SneakyThrows
        // rethrows ClassNotFoundException unchecked, and requireNonNull fails fast if the
        // annotation is absent.
        EnableSwaggerConfig enableSwaggerConfig = AnnotatedElementUtils.findMergedAnnotation(
                Class.forName(importingClassMetadata.getClassName()), EnableSwaggerConfig.class);
        SwaggerProperties.SwaggerInfo swaggerInfo = merge(Objects.requireNonNull(enableSwaggerConfig));

        List<String> basePackages = swaggerInfo.getBasePackages();
        String groupName = swaggerInfo.getGroupName();
        SwaggerProperties.SwaggerInfo.ApiInfo apiInfo = swaggerInfo.getApiInfo();
        // A linked set keeps the declared order and drops duplicates, such as a login controller
        // package that is already listed.
        Set<String> basePackagesSet = Sets.newLinkedHashSet();
        if (!CollectionUtils.isEmpty(basePackages)) {
            basePackagesSet.addAll(basePackages);
        } else {
            basePackagesSet.add(targetBasePackage(importingClassMetadata.getClassName()));
        }
        // Added in every case, so the login controller's endpoints are scanned in each group.
        basePackagesSet.add(ClassUtils.getPackageName(DefaultLoginController.class));
        String appName = PropertyPlaceholder.getProperty("spring.application.name", "default");
        // The "default" group from merge is renamed to the application name; with
        // spring.application.name=shop the bean becomes "swagger-shop", and with no name set it
        // stays "default".
        groupName = "default".equals(groupName) ? appName : groupName;
        final String beanName = "swagger-" + groupName;
        // A second import that yields the same bean name is logged and left alone instead of
        // replacing the first definition.
        if (!registry.containsBeanDefinition(beanName)) {
            // The resolved group name is passed as the fallback name, so default titles and
            // descriptions mention the group rather than always the application.
            BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder
                    .rootBeanDefinition(DocketFactoryBean.class)
                    .addPropertyValue("apiInfo", apiInfo(apiInfo, groupName))
                    .addPropertyValue("groupName", groupName)
                    .addPropertyValue("basePackages", basePackagesSet)
                    .addPropertyReference("typeResolver", "typeResolver");
            registry.registerBeanDefinition(beanName, beanDefinitionBuilder.getBeanDefinition());
        } else {
            log.warn("bean of name '{}' is already contains in registry with bean definition '{}'.",
                    beanName, registry.getBeanDefinition(beanName));
        }
    }
}
