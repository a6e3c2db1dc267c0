/*
 * Serializable holder that pairs a sort column name with a sort direction, either built empty and
 * filled through the Lombok-generated setters or set all at once.
 */
package org.syratra.boot.calkin.core.model.query;

import java.io.Serializable;

import org.syratra.boot.calkin.core.enums.OrderDirEnum;

import lombok.Data;

/**
 * 排序及排序字段
 */
@Data
public class QueryOrder implements Serializable {

    private static final long serialVersionUID = -9000234649344308930L;

    /**
     * 排序方向
     */
    private OrderDirEnum orderDir;

    /**
     * 排序字段
     */
    private String orderColumn;

    public QueryOrder() {
    }

    /**
     * Arguments come column first, then direction.
     */
    public QueryOrder(final String orderColumn, final OrderDirEnum orderDir) {
        this.orderColumn = orderColumn;
        this.orderDir = orderDir;
    }

}
