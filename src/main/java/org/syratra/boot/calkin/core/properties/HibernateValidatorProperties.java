package org.syratra.boot.calkin.core.properties;

import com.google.common.collect.Maps;

import java.util.Map;

import org.hibernate.validator.Incubating;
import org.syratra.boot.calkin.core.utils.MapUtils;

/**
 * JSR 303, Bean 校验属性
 */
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

	private void putIfNonNull(Map<String, String> map, String key, Object val) {
		MapUtils.putIfNonNull(map, key, val, Object::toString);
	}

	public Boolean getFailFast() {
		return failFast;
	}

	public Boolean getAllowParameterConstraintOverride() {
		return allowParameterConstraintOverride;
	}

	public Boolean getAllowMultipleCascadedValidationOnResult() {
		return allowMultipleCascadedValidationOnResult;
	}

	public Boolean getAllowParallelMethodsDefineParameterConstraints() {
		return allowParallelMethodsDefineParameterConstraints;
	}

	public String getConstraintMappingContributors() {
		return constraintMappingContributors;
	}

	public Boolean getEnableTraversableResolverResultCache() {
		return enableTraversableResolverResultCache;
	}

	public String getScriptEvaluatorFactoryClassname() {
		return scriptEvaluatorFactoryClassname;
	}

	public String getTemporalValidationTolerance() {
		return temporalValidationTolerance;
	}

	public void setFailFast(final Boolean failFast) {
		this.failFast = failFast;
	}

	public void setAllowParameterConstraintOverride(final Boolean allowParameterConstraintOverride) {
		this.allowParameterConstraintOverride = allowParameterConstraintOverride;
	}

	public void setAllowMultipleCascadedValidationOnResult(final Boolean allowMultipleCascadedValidationOnResult) {
		this.allowMultipleCascadedValidationOnResult = allowMultipleCascadedValidationOnResult;
	}

	public void setAllowParallelMethodsDefineParameterConstraints(
			final Boolean allowParallelMethodsDefineParameterConstraints) {
		this.allowParallelMethodsDefineParameterConstraints = allowParallelMethodsDefineParameterConstraints;
	}

	public void setConstraintMappingContributors(final String constraintMappingContributors) {
		this.constraintMappingContributors = constraintMappingContributors;
	}

	public void setEnableTraversableResolverResultCache(final Boolean enableTraversableResolverResultCache) {
		this.enableTraversableResolverResultCache = enableTraversableResolverResultCache;
	}

	public void setScriptEvaluatorFactoryClassname(final String scriptEvaluatorFactoryClassname) {
		this.scriptEvaluatorFactoryClassname = scriptEvaluatorFactoryClassname;
	}

	public void setTemporalValidationTolerance(final String temporalValidationTolerance) {
		this.temporalValidationTolerance = temporalValidationTolerance;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof HibernateValidatorProperties)) return false;
		final HibernateValidatorProperties other = (HibernateValidatorProperties) o;
		if (!other.canEqual(this)) return false;
		final Object this$failFast = this.getFailFast();
		final Object other$failFast = other.getFailFast();
		if (this$failFast == null ? other$failFast != null : !this$failFast.equals(other$failFast)) return false;
		final Object this$allowParameterConstraintOverride = this.getAllowParameterConstraintOverride();
		final Object other$allowParameterConstraintOverride = other.getAllowParameterConstraintOverride();
		if (this$allowParameterConstraintOverride == null ? other$allowParameterConstraintOverride != null : !this$allowParameterConstraintOverride.equals(other$allowParameterConstraintOverride)) return false;
		final Object this$allowMultipleCascadedValidationOnResult = this.getAllowMultipleCascadedValidationOnResult();
		final Object other$allowMultipleCascadedValidationOnResult = other.getAllowMultipleCascadedValidationOnResult();
		if (this$allowMultipleCascadedValidationOnResult == null ? other$allowMultipleCascadedValidationOnResult != null : !this$allowMultipleCascadedValidationOnResult.equals(other$allowMultipleCascadedValidationOnResult))
			return false;
		final Object this$allowParallelMethodsDefineParameterConstraints = this.getAllowParallelMethodsDefineParameterConstraints();
		final Object other$allowParallelMethodsDefineParameterConstraints = other.getAllowParallelMethodsDefineParameterConstraints();
		if (this$allowParallelMethodsDefineParameterConstraints == null ? other$allowParallelMethodsDefineParameterConstraints != null : !this$allowParallelMethodsDefineParameterConstraints.equals(other$allowParallelMethodsDefineParameterConstraints))
			return false;
		final Object this$constraintMappingContributors = this.getConstraintMappingContributors();
		final Object other$constraintMappingContributors = other.getConstraintMappingContributors();
		if (this$constraintMappingContributors == null ? other$constraintMappingContributors != null : !this$constraintMappingContributors.equals(other$constraintMappingContributors))
			return false;
		final Object this$enableTraversableResolverResultCache = this.getEnableTraversableResolverResultCache();
		final Object other$enableTraversableResolverResultCache = other.getEnableTraversableResolverResultCache();
		if (this$enableTraversableResolverResultCache == null ? other$enableTraversableResolverResultCache != null : !this$enableTraversableResolverResultCache.equals(other$enableTraversableResolverResultCache))
			return false;
		final Object this$scriptEvaluatorFactoryClassname = this.getScriptEvaluatorFactoryClassname();
		final Object other$scriptEvaluatorFactoryClassname = other.getScriptEvaluatorFactoryClassname();
		if (this$scriptEvaluatorFactoryClassname == null ? other$scriptEvaluatorFactoryClassname != null : !this$scriptEvaluatorFactoryClassname.equals(other$scriptEvaluatorFactoryClassname))
			return false;
		final Object this$temporalValidationTolerance = this.getTemporalValidationTolerance();
		final Object other$temporalValidationTolerance = other.getTemporalValidationTolerance();
		if (this$temporalValidationTolerance == null ? other$temporalValidationTolerance != null : !this$temporalValidationTolerance.equals(other$temporalValidationTolerance))
			return false;
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof HibernateValidatorProperties;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		final Object $failFast = this.getFailFast();
		result = result * PRIME + ($failFast == null ? 43 : $failFast.hashCode());
		final Object $allowParameterConstraintOverride = this.getAllowParameterConstraintOverride();
		result = result * PRIME + ($allowParameterConstraintOverride == null ? 43 : $allowParameterConstraintOverride.hashCode());
		final Object $allowMultipleCascadedValidationOnResult = this.getAllowMultipleCascadedValidationOnResult();
		result = result * PRIME + ($allowMultipleCascadedValidationOnResult == null ? 43 : $allowMultipleCascadedValidationOnResult.hashCode());
		final Object $allowParallelMethodsDefineParameterConstraints = this.getAllowParallelMethodsDefineParameterConstraints();
		result = result * PRIME + ($allowParallelMethodsDefineParameterConstraints == null ? 43 : $allowParallelMethodsDefineParameterConstraints.hashCode());
		final Object $constraintMappingContributors = this.getConstraintMappingContributors();
		result = result * PRIME + ($constraintMappingContributors == null ? 43 : $constraintMappingContributors.hashCode());
		final Object $enableTraversableResolverResultCache = this.getEnableTraversableResolverResultCache();
		result = result * PRIME + ($enableTraversableResolverResultCache == null ? 43 : $enableTraversableResolverResultCache.hashCode());
		final Object $scriptEvaluatorFactoryClassname = this.getScriptEvaluatorFactoryClassname();
		result = result * PRIME + ($scriptEvaluatorFactoryClassname == null ? 43 : $scriptEvaluatorFactoryClassname.hashCode());
		final Object $temporalValidationTolerance = this.getTemporalValidationTolerance();
		result = result * PRIME + ($temporalValidationTolerance == null ? 43 : $temporalValidationTolerance.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "HibernateValidatorProperties(failFast=" + this.getFailFast() + ", allowParameterConstraintOverride=" + this.getAllowParameterConstraintOverride() + ", allowMultipleCascadedValidationOnResult=" + this.getAllowMultipleCascadedValidationOnResult() + ", allowParallelMethodsDefineParameterConstraints=" + this.getAllowParallelMethodsDefineParameterConstraints() + ", constraintMappingContributors=" + this.getConstraintMappingContributors() + ", enableTraversableResolverResultCache=" + this.getEnableTraversableResolverResultCache() + ", scriptEvaluatorFactoryClassname=" + this.getScriptEvaluatorFactoryClassname() + ", temporalValidationTolerance=" + this.getTemporalValidationTolerance() + ")";
	}
}
