/*
 * Merges the security config attributes of several filter-invocation metadata sources into one
 * source for Spring Security. Delegates are registered one at a time and kept in a list. For each
 * request, getAttributes asks every delegate in registration order and pools the non-empty results
 * into an insertion-ordered set, so duplicates collapse and the first-seen order is kept.
 * getAllConfigAttributes pools the same way. supports is true only when every delegate agrees.
 */
package org.syratra.boot.calkin.core.security.matcher;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.access.intercept.FilterInvocationSecurityMetadataSource;
import org.springframework.util.CollectionUtils;

public class CompsiteFilterInvocationSecurityMetadataSource implements
        FilterInvocationSecurityMetadataSource {

    /**
     * Grows by one on each setter call with no duplicate check, so a source registered twice is
     * queried twice.
     */
    private List<FilterInvocationSecurityMetadataSource> metadataSources = Lists.newArrayList();

    /**
     * Despite the setter name, this appends another delegate rather than replacing the earlier
     * ones.
     */
    public void setMetadataSource(FilterInvocationSecurityMetadataSource metadataSource) {
        metadataSources.add(metadataSource);
    }

    @Override
    public Collection<ConfigAttribute> getAttributes(Object object) throws IllegalArgumentException {
        // The linked set keeps first occurrence order; for example, delegates returning [A,B] then
        // [B,C] yield [A,B,C].
        LinkedHashSet<ConfigAttribute> linkedHashSet = Sets.newLinkedHashSet();
        metadataSources.forEach((filterInvocationSecurityMetadataSource -> {
            Collection<ConfigAttribute> attributes = filterInvocationSecurityMetadataSource.getAttributes(object);
            // Null or empty delegate results are skipped; with no delegates the result is an empty
            // set, never null.
            if (!CollectionUtils.isEmpty(attributes)) {
                linkedHashSet.addAll(attributes);
            }
        }));
        return linkedHashSet;
    }

    @Override
    public Collection<ConfigAttribute> getAllConfigAttributes() {
        LinkedHashSet<ConfigAttribute> linkedHashSet = Sets.newLinkedHashSet();
        metadataSources.forEach((filterInvocationSecurityMetadataSource -> {
            Collection<ConfigAttribute> attributes = filterInvocationSecurityMetadataSource.getAllConfigAttributes();
            if (!CollectionUtils.isEmpty(attributes)) {
                linkedHashSet.addAll(attributes);
            }
        }));
        return linkedHashSet;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        for (Iterator<FilterInvocationSecurityMetadataSource> iter = this.metadataSources.iterator()
                ; iter
                .hasNext(); ) {
            FilterInvocationSecurityMetadataSource delegate = iter.next();
            // Stops at the first delegate that rejects the class; an empty delegate list therefore
            // returns true.
            if (!delegate.supports(clazz)) {
                return false;
            }
        }
        return true;
    }

}
