/*
 * Binds a table-style request and lazily resolves its sort settings: values set directly on
 * orderColumn and orderDir win, otherwise each is derived from the order and columns entries and
 * cached in its field.
 */
package org.syratra.boot.calkin.core.model.sort;

import java.util.List;

import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.model.query.QueryOrder;

import lombok.Data;

@Data
public class DataTableRequest {

    private List<Column> columns;

    private Order order;

    private Search search;

    /**
     * 接收前端
     */
    private String orderColumn;

    /**
     * 接收前端
     */
    private OrderDirEnum orderDir;

    /**
     * 带查询的排序信息
     */
    private QueryOrder queryOrder;

    /**
     * Built once on the first call, so later changes to orderColumn or orderDir are not copied
     * into it.
     */
    public QueryOrder getQueryOrder() {
        if (this.queryOrder == null) {
            this.queryOrder = new QueryOrder();
            this.queryOrder.setOrderColumn(getOrderColumn());
            this.queryOrder.setOrderDir(getOrderDir());
        }
        return this.queryOrder;
    }

    public String getOrderColumn() {
        if (this.orderColumn == null) {
            if (this.columns != null && this.order != null) {
                // The column index in order must be a valid position in columns; for example,
                // index 2 picks the third entry.
                Column column = this.columns.get(this.order.getColumn());
                if (column.getOrderable()) {
                    this.orderColumn = column.getData();
                }
            }
        }
        return this.orderColumn;
    }

    public OrderDirEnum getOrderDir() {
        if ((this.orderDir == null) && (this.order != null) && (this.order.getDir() != null)) {
            // 转成大写，否则valueof会报异常
            this.orderDir = OrderDirEnum.valueOf(this.order.getDir().toUpperCase());
        }
        // With no direction available, DESC is returned but not stored in orderDir.
        return (this.orderDir == null) ? OrderDirEnum.DESC : orderDir;
    }

}
