/*
 * Evaluates a SpEL expression against a caller-supplied map, sharing one parser across calls and
 * building a fresh evaluation context for each.
 */
package org.syratra.boot.calkin.core.utils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class SpelUtils {
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * 以map为根对象解析SpEL表达式, map的键既可作属性(如 args[0].name)也可作变量(如 #retVal)使用; 表达式为空时返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(final String expression, final Map<String, Object> root) {
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        final StandardEvaluationContext context = new StandardEvaluationContext(root);
        // Without MapAccessor a bare name such as args would be looked up as a Java property of
        // the map and fail; with it the name resolves to the map entry.
        context.addPropertyAccessor(new MapAccessor());
        context.setVariables(root);
        return (T) PARSER.parseExpression(expression).getValue(context);
    }
}
