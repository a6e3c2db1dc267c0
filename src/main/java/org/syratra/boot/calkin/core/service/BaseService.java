/*
 * Declares blocking data operations on entities of type T keyed by ID: writes return an Integer,
 * and lookups return entities, lists, pages or counts.
 */
package org.syratra.boot.calkin.core.service;

import com.github.pagehelper.PageInfo;

import java.util.List;

import org.syratra.boot.calkin.core.model.query.QueryExample;

public interface BaseService<T, ID> {
	
	Integer add(T t);
	
	Integer addOrUpdate(T t);
	
	Integer batchAdd(List<T> list);
	
	Integer batchAddOrUpdate(List<T> list);
	
	Integer deleteById(ID id);
	
	Integer delete(T t);
	
	Integer updateByPrimaryKey(T t);
	
	Integer batchUpdateByPrimaryKey(List<T> list);
	
	T findOne(T t);
	
	List<T> findAll();
	
	T findById(ID id);
	
	List<T> find(T t);
	
	Integer updateByExampleSelective(QueryExample<T> queryExample);
	
	/**
	 * Returns a PageHelper PageInfo, which holds the requested page's rows together with paging
	 * totals.
	 */
	PageInfo<T> findPage(T t, Integer pageNum, Integer pageSize);
	
	Integer findCount(T t);
}
