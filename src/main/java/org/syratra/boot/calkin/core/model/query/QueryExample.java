/*
 * Holds two objects of the same type for a conditional update: one describing which records match
 * and one carrying the values to write.
 */
package org.syratra.boot.calkin.core.model.query;

import java.io.Serializable;

import lombok.Data;

/**
 * 按条件更新：查询条件及要写入的值
 */
@Data
public class QueryExample<T> implements Serializable {

    private static final long serialVersionUID = 4418201639958071520L;

    /**
     * 查询条件(各非空属性相等)
     */
    private T query;

    /**
     * 要写入的值
     */
    private T record;

    /**
     * The no-argument constructor serves bean-style creation and deserialization; the other one
     * sets both parts at once.
     */
    public QueryExample() {
    }

    public QueryExample(final T query, final T record) {
        this.query = query;
        this.record = record;
    }

}
