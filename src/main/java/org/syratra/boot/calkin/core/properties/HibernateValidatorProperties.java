/*
 * Holds Hibernate Validator settings and turns them into validator property keys through toMap.
 * Each toMap call builds a new map with one entry per field, and each value is passed through
 * putIfNonNull. The four Boolean flags have defaults. The four String fields start as null until
 * they are set.
 */
package org.syratra.boot.calkin.core.properties;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;
import org.hibernate.validator.Incubating;
import org.syratra.boot.calkin.core.utils.MapUtils;

/**
 * JSR 303, Bean 校验属性
 */
@Data
public class HibernateValidatorProperties {

	/**
	 * 当一个字段校验不通过的时候,是否就不校验其他字段
	 */
	private Boolean failFast = true;

	/**
	 * 是否允许子类覆盖父类的参数约束
	 */
	private Boolean allowParameterConstraintOverride = false;

	/**
	 * 方法返回值是否允许多次级联校验
	 */
	private Boolean allowMultipleCascadedValidationOnResult = false;

	/**
	 * 是否允许并行方法定义参数约束
	 */
	private Boolean allowParallelMethodsDefineParameterConstraints = false;

	/**
	 * <em>约束映射提供者</em>(ConstraintMappingContributor)
	 */
	private String constraintMappingContributors;

	/**
	 * 是否启用<em>可遍历性解析器</em>结果缓存
	 */
	private Boolean enableTraversableResolverResultCache = false;

	/**
	 * 脚本求值工厂类名
	 */
	@Incubating
	private String scriptEvaluatorFactoryClassname;

	/**
	 * 日期/时间约束校验的时间容差
	 */
	@Incubating
	private String temporalValidationTolerance;

	/**
	 * The key strings are Hibernate Validator configuration property names. For example, failFast
	 * maps to "hibernate.validator.fail_fast", and allowParallelMethodsDefineParameterConstraints
	 * maps to "hibernate.validator.allow_parallel_method_parameter_constraint".
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = Maps.newHashMap();

		putIfNonNull(map, "hibernate.validator.fail_fast", failFast);
		putIfNonNull(map, "hibernate.validator.allow_parameter_constraint_override", allowParameterConstraintOverride);
		putIfNonNull(map, "hibernate.validator.allow_multiple_cascaded_validation_on_result",
				allowMultipleCascadedValidationOnResult);
		putIfNonNull(map, "hibernate.validator.allow_parallel_method_parameter_constraint",
				allowParallelMethodsDefineParameterConstraints);
		putIfNonNull(map, "hibernate.validator.constraint_mapping_contributors", constraintMappingContributors);
		putIfNonNull(map, "hibernate.validator.enable_traversable_resolver_result_cache",
				enableTraversableResolverResultCache);
		putIfNonNull(map, "hibernate.validator.script_evaluator_factory", scriptEvaluatorFactoryClassname);
		putIfNonNull(map, "hibernate.validator.temporal_validation_tolerance", temporalValidationTolerance);

		return map;
	}

	/**
	 * Delegates to MapUtils.putIfNonNull and passes Object::toString as the converter that fills
	 * the String-valued map. A Boolean such as failFast = true is therefore written as the text
	 * "true".
	 */
	private void putIfNonNull(Map<String, String> map, String key, Object val) {
		MapUtils.putIfNonNull(map, key, val, Object::toString);
	}
}
