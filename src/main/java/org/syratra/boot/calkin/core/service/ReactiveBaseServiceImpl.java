/*
 * Generic CRUD service over a tk.mybatis Mapper from getMapper that returns each result wrapped in
 * a Mono. postConstruct resolves the SqlSessionFactory and one PlatformTransactionManager, and
 * writes run through the shared TransactionTemplate while reads call the mapper directly. Every
 * mapper call runs when the method is called, not on subscription, and the Mono only carries the
 * finished value. Mono.just rejects null, so template results are guarded by requireNonNull, and
 * justOrEmpty turns a null row or count into an empty Mono. Sort-column mapping uses a lazily
 * cached property-to-column map from the mapper's BaseResultMap.
 */
package org.syratra.boot.calkin.core.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.exception.BaseException;
import org.syratra.boot.calkin.core.model.mapper.Example;
import org.syratra.boot.calkin.core.model.query.QueryExample;
import org.syratra.boot.calkin.core.model.query.QueryOrder;
import org.syratra.boot.calkin.core.utils.SpringBeanUtils;

import reactor.core.publisher.Mono;

import tk.mybatis.mapper.common.Mapper;

public abstract class ReactiveBaseServiceImpl<T, ID> implements ReactiveBaseService<T, ID> {
	
	private SqlSessionFactory sqlSessionFactory;
	
	private TransactionTemplate transactionTemplate;
	
	/**
	 * Property-to-column cache for getBaseResultMap. It is built on first use and reused
	 * afterwards.
	 */
	private Map<String, String> baseResultMap;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	public abstract Mapper<T> getMapper();
	
	@PostConstruct
	protected void postConstruct() {
		// The name comes from sqlSessionFactoryName(), and getResultMap reads this factory's
		// configuration.
		sqlSessionFactory = (SqlSessionFactory) SpringBeanUtils.getBeanIfAvailable(sqlSessionFactoryName());
		String[] transactionManagers = SpringBeanUtils.getBeanFactory().getBeanNamesForType(PlatformTransactionManager.class);
		PlatformTransactionManager transactionManager;
		// 当spring中只有一个PlatformTransactionManager实例时通过类型注入,比通过名称获取更加精确
		if (transactionManagers.length == 0) {
			throw new BaseException("PlatformTransactionManager bean not found in spring");
		} else
			if (transactionManagers.length == 1) {
				transactionManager = (PlatformTransactionManager) SpringBeanUtils.getBean(transactionManagers[0]);
			} else {
				transactionManager = (PlatformTransactionManager) SpringBeanUtils.getBean(transactionManagerName());
			}
		// Default propagation is REQUIRED, so a nested execute joins an existing transaction.
		transactionTemplate = new TransactionTemplate(transactionManager);
	}
	
	protected String sqlSessionFactoryName() {
		return "sqlSessionFactory";
	}
	
	protected String transactionManagerName() {
		return "transactionManager";
	}
	
	@Override
	public Mono<Integer> add(final T t) {
		// The insert has already run when this Mono is created. requireNonNull turns a null
		// template result into a NullPointerException here rather than inside Mono.just.
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().insertSelective(t);
			}
		})));
	}
	
	@Override
	public Mono<Integer> deleteById(final ID id) {
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().deleteByPrimaryKey(id);
			}
		})));
	}
	
	@Override
	public Mono<Integer> updateByPrimaryKey(final T t) {
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByPrimaryKeySelective(t);
			}
		})));
	}
	
	@Override
	public Mono<List<T>> findAll() {
		return Mono.just(getMapper().selectAll());
	}
	
	@Override
	public Mono<T> findOne(final T t) {
		if (t != null) {
			// A probe with no matching row yields an empty Mono instead of a null value.
			return Mono.justOrEmpty(getMapper().selectOne(t));
		}
		return Mono.empty();
	}
	
	@Override
	public Mono<Integer> delete(final T t) {
		// A null probe yields a Mono of 0 without touching the database.
		if (t != null) {
			return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
				
				@Override
				public Integer doInTransaction(TransactionStatus status) {
					return getMapper().delete(t);
				}
			})));
		}
		return Mono.just(0);
	}
	
	@Override
	public Mono<T> findById(final ID id) {
		// A null id gives an empty Mono and skips the query.
		if (id == null) {
			return Mono.empty();
		}
		return Mono.justOrEmpty(getMapper().selectByPrimaryKey(id));
	}
	
	@Override
	public Mono<Integer> batchAdd(@NonNull final List<T> list) {
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				int i = 0;
				for (T t : list) {
					i += getMapper().insertSelective(t);
				}
				return i;
			}
		})));
	}
	
	@Override
	public Mono<Integer> batchUpdateByPrimaryKey(@NonNull final List<T> list) {
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				int i = 0;
				for (T t : list) {
					i += getMapper().updateByPrimaryKeySelective(t);
				}
				return i;
			}
		})));
	}
	
	protected Map<String, String> getBaseResultMap() {
		if (baseResultMap == null)
			baseResultMap = getResultMap("BaseResultMap");
		return baseResultMap;
	}
	
	protected Map<String, String> getResultMap(final Class<?> mapperClass, final String resultMapId) {
		return getResultMap(mapperClass.getTypeName(), resultMapId);
	}
	
	protected Map<String, String> getResultMap(final String resultMapId) {
		// The key uses the type name of the first interface of the mapper object's class. For a
		// MyBatis mapper proxy, that is the mapper interface.
		return getResultMap(getMapper().getClass().getGenericInterfaces()[0].getTypeName(), resultMapId);
	}
	
	protected Map<String, String> getResultMap(final String mapperClassName, final String resultMapId) {
		Map<String, String> resultMap = new HashMap<>();
		// The lookup id is namespace plus id, such as the mapper type name followed by
		// .BaseResultMap. Entries map property to column, such as createTime to create_time.
		ResultMap map = sqlSessionFactory.getConfiguration().getResultMap(mapperClassName + "." + resultMapId);
		for (ResultMapping mapping : map.getPropertyResultMappings()) {
			resultMap.put(mapping.getProperty(), mapping.getColumn());
		}
		return resultMap;
	}
	
	/**
	 * sortColumn字段转换到表字段
	 */
	protected void mappingSortColumns(final List<QueryOrder> orderList) {
		if (orderList != null && orderList.size() > 0) {
			QueryOrder o = null;
			ListIterator<QueryOrder> it = orderList.listIterator();
			while (it.hasNext()) {
				o = it.next();
				// Null orders are skipped and left in place.
				if (o == null)
					continue;
				// A known property becomes its column, and an unknown one becomes null: createTime
				// gives create_time.
				o.setOrderColumn(getBaseResultMap().get(o.getOrderColumn()));
				// Orders with an unmapped column are removed from the caller's list through the
				// iterator. Kept orders lacking a direction get DESC.
				if (StringUtils.isNotBlank(o.getOrderColumn())) {
					if (o.getOrderDir() == null) {
						o.setOrderDir(OrderDirEnum.DESC);
					}
				} else {
					it.remove();
				}
			}
		}
	}
	
	@Override
	public Mono<List<T>> find(final T t) {
		return Mono.just(getMapper().select(t));
	}
	
	@Override
	public Mono<Integer> updateByExampleSelective(final QueryExample<T> queryExample) {
		// The WHERE clause comes from the query object, and only the record's non-null fields are
		// written. The row count is wrapped after the transaction commits.
		Example example = new Example(queryExample.getQuery().getClass());
		example.and().andEqualTo(queryExample.getQuery());
		return Mono.just(Objects.requireNonNull(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(queryExample.getRecord(), example);
			}
		})));
	}
	
	@Override
	public Mono<PageInfo<T>> findPage(final T t, final Integer pageNum, final Integer pageSize) {
		// startPage sets paging for the next query on this thread. find(t) runs its select at
		// once, before map, so that query consumes the paging and PageInfo wraps the paged list.
		PageHelper.startPage(pageNum, pageSize);
		return find(t).map(PageInfo::new);
	}
	
	@Override
	public Mono<Integer> findCount(final T record) {
		// A null count from the mapper gives an empty Mono rather than an error.
		return Mono.justOrEmpty(getMapper().selectCount(record));
	}
	
	protected Mono<List<T>> findByExample(final Example example) {
		return Mono.justOrEmpty(getMapper().selectByExample(example));
	}
	
	protected Mono<Integer> updateByExampleSelective(final T record, final Example query) {
		// Unlike the public updates, justOrEmpty maps a null template result to an empty Mono
		// instead of throwing.
		return Mono.justOrEmpty(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(record, query);
			}
		}));
	}
	
	protected Mono<Integer> updateByExampleSelective(final T record, final T query) {
		Example example = new Example(query.getClass());
		example.and().andEqualTo(query);
		return Mono.justOrEmpty(transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(record, example);
			}
		}));
	}
	
	protected Mono<Integer> findCountByExample(final Example query) {
		return Mono.justOrEmpty(getMapper().selectCountByExample(query));
	}
	
	protected Mono<List<T>> findPageByExample(final Example example, final Integer pageNum, final Integer pageSize) {
		// The select in findByExample runs immediately, so it is the query that startPage pages.
		PageHelper.startPage(pageNum, pageSize);
		return findByExample(example);
	}
	
	protected Mono<Integer> deleteByExample(final Example example) {
		// Emits the deleted row count, or an empty Mono if the template returns null.
		return Mono.justOrEmpty(transactionTemplate.execute((TransactionCallback<Integer>) transactionStatus -> getMapper().deleteByExample(example)));
	}
	
	protected String toLikeString(final String like) {
		if (like == null) {
			return "%";
		}
		// Null matches everything. Otherwise % and _ are escaped with a backslash and the text is
		// wrapped in %, so a_b becomes %a\_b%.
		return "%" + like.replaceAll("([%_])", "\\\\$1") + "%";
	}
}
