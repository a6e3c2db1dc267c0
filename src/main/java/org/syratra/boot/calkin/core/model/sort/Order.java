package org.syratra.boot.calkin.core.model.sort;

import lombok.Data;

/**
 * DataTables 的排序信息
 */
@Data
public class Order {

    /**
     * 排序列的下标
     */
    private Integer column;

    /**
     * 排序方向 asc/desc
     */
    private String dir;

}
