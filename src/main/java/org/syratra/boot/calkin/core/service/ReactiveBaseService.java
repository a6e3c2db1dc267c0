/*
 * Mirrors BaseService with each result wrapped in a Reactor Mono, so callers compose or subscribe
 * rather than block; it omits the addOrUpdate and batchAddOrUpdate operations.
 */
package org.syratra.boot.calkin.core.service;

import com.github.pagehelper.PageInfo;

import java.util.List;

import org.syratra.boot.calkin.core.model.query.QueryExample;

import reactor.core.publisher.Mono;

public interface ReactiveBaseService<T, ID> {
	
	Mono<Integer> add(T t);
	
	Mono<Integer> batchAdd(List<T> list);
	
	Mono<Integer> deleteById(ID id);
	
	Mono<Integer> delete(T t);
	
	Mono<Integer> updateByPrimaryKey(T t);
	
	Mono<Integer> batchUpdateByPrimaryKey(List<T> list);
	
	Mono<T> findOne(T t);
	
	/**
	 * The whole result list arrives as one Mono value rather than as a stream of single items.
	 */
	Mono<List<T>> findAll();
	
	Mono<T> findById(ID id);
	
	Mono<List<T>> find(T t);
	
	Mono<Integer> updateByExampleSelective(QueryExample<T> queryExample);
	
	Mono<PageInfo<T>> findPage(T t, Integer pageNum, Integer pageSize);
	
	Mono<Integer> findCount(T t);
}
