/*
 * Extends the mybatis Example so that a list of QueryOrder entries can be applied as ORDER BY
 * clauses, in list order, on top of the inherited criteria support.
 */
package org.syratra.boot.calkin.core.model.mapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.model.query.QueryOrder;

/**
 * 增强的Example，支持按QueryOrder列表排序
 */
public class Example extends tk.mybatis.mapper.entity.Example {

    private static final Logger logger = LoggerFactory.getLogger(Example.class);

    public Example(final Class<?> entityClass) {
        super(entityClass);
    }

    public Example(final Class<?> entityClass, final boolean exists) {
        super(entityClass, exists);
    }

    public Example(final Class<?> entityClass, final boolean exists, final boolean notNull) {
        super(entityClass, exists, notNull);
    }

    /**
     * A null or empty list leaves ordering untouched. Each entry appends its column. A null
     * direction and every value other than ASC sort descending, so [(name, null), (id, ASC)] gives
     * name DESC, id ASC. Returning this allows chaining.
     */
    public Example orderBy(final List<QueryOrder> orders) {
        if (!CollectionUtils.isEmpty(orders)) {
            orders.forEach(queryOrder -> {
                OrderBy orderBy = orderBy(queryOrder.getOrderColumn());
                OrderDirEnum dir = queryOrder.getOrderDir();
                switch (dir == null ? OrderDirEnum.DESC : dir) {
                case ASC:
                    orderBy.asc();
                    break;
                default:
                    orderBy.desc();
                    break;
                }
            });
        }
        return this;
    }

}
