/*
 * Holds the search text and regex flag sent with a DataTables request.
 */
package org.syratra.boot.calkin.core.model.sort;

import lombok.Data;

/**
 * DataTables 的搜索信息
 */
@Data
public class Search {

    private String value;

    private Boolean regex;

}
