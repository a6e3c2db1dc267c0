/*
 * Wraps several Spring MVC request conditions into one that matches when at least one of them
 * matches. Matching builds a new instance holding only the sub-conditions that matched. Combining
 * lets the later, method-level condition replace the class-level one, and any two instances
 * compare as equal.
 */
package org.syratra.boot.calkin.core.mvc.condition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.AbstractRequestCondition;
import org.springframework.web.servlet.mvc.condition.RequestCondition;

/**
 * 组合请求条件：任一条件匹配即匹配
 */
public class OrCompositeRequestCondition extends AbstractRequestCondition<OrCompositeRequestCondition> {

    private final RequestCondition<?>[] requestConditions;

    public OrCompositeRequestCondition(RequestCondition<?>... requestConditions) {
        this.requestConditions = requestConditions;
    }

    @Override
    protected Collection<?> getContent() {
        // The content list and the infix feed the inherited equals, hashCode and toString; for
        // example, two conditions A and B print as [A || B].
        return Arrays.asList(this.requestConditions);
    }

    @Override
    protected String getToStringInfix() {
        return " || ";
    }

    /**
     * 方法级的条件覆盖类级的条件
     */
    @Override
    public OrCompositeRequestCondition combine(OrCompositeRequestCondition other) {
        return other;
    }

    /**
     * 返回由匹配的条件组成的新条件，均不匹配时返回null
     */
    @Override
    public OrCompositeRequestCondition getMatchingCondition(HttpServletRequest request) {
        List<RequestCondition<?>> matches = new ArrayList<>();
        for (RequestCondition<?> requestCondition : this.requestConditions) {
            // Each sub-condition is declared with a wildcard type, so its result is taken as
            // Object and cast back when non-null.
            Object match = requestCondition.getMatchingCondition(request);
            if (match != null) {
                matches.add((RequestCondition<?>) match);
            }
        }
        // Example: with conditions A, B and C where only B matches, the result is a new condition
        // holding just B; with no matches, null tells Spring the mapping does not apply.
        return matches.isEmpty() ? null : new OrCompositeRequestCondition(matches.toArray(new RequestCondition<?>[0]));
    }

    /**
     * 各条件之间没有优先级
     */
    @Override
    public int compareTo(OrCompositeRequestCondition other, HttpServletRequest request) {
        return 0;
    }

}
