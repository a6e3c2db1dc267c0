/*
 * One column entry of a DataTables request, with Lombok-generated accessors.
 */
package org.syratra.boot.calkin.core.model.sort;

import lombok.Data;

/**
 * DataTables 的列信息
 */
@Data
public class Column {

    private String data;

    private String name;

    private Boolean searchable;

    private Boolean orderable;

    private Search search;

}
