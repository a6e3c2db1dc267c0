/*
 * Generic CRUD service over a tk.mybatis Mapper that the subclass supplies through getMapper. Once
 * Spring builds the bean, postConstruct resolves the SqlSessionFactory and one
 * PlatformTransactionManager. After that, every mapper write runs through the shared
 * TransactionTemplate, while reads call the mapper directly. The SqlSessionFactory also feeds a
 * lazily cached property-to-column map taken from the mapper's BaseResultMap, which
 * mappingSortColumns uses to turn sort fields into table columns. Paging methods depend on
 * PageHelper.startPage being followed at once by the query.
 */
package org.syratra.boot.calkin.core.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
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

import tk.mybatis.mapper.common.Mapper;

public abstract class BaseServiceImpl<T, ID> implements BaseService<T, ID> {
	
	private SqlSessionFactory sqlSessionFactory;
	
	private TransactionTemplate transactionTemplate;
	
	/**
	 * Cache for getBaseResultMap, mapping property name to column name. It is filled on first use
	 * and then reused for the life of the bean.
	 */
	private Map<String, String> baseResultMap;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	public abstract Mapper<T> getMapper();
	
	@PostConstruct
	protected void postConstruct() {
		// The bean name comes from the overridable sqlSessionFactoryName(). getResultMap reads its
		// configuration, so result-map lookups need this bean.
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
		// The template keeps default settings, so its propagation is REQUIRED. A nested execute
		// call made inside another one joins the outer transaction instead of starting a new one.
		transactionTemplate = new TransactionTemplate(transactionManager);
	}
	
	protected String sqlSessionFactoryName() {
		return "sqlSessionFactory";
	}
	
	protected String transactionManagerName() {
		return "transactionManager";
	}
	
	@Override
	public Integer add(final T t) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				// insertSelective leaves null fields out of the INSERT, and the method returns the
				// affected row count.
				return getMapper().insertSelective(t);
			}
		});
	}
	
	@Override
	public Integer deleteById(final ID id) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().deleteByPrimaryKey(id);
			}
		});
	}
	
	@Override
	public Integer updateByPrimaryKey(final T t) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByPrimaryKeySelective(t);
			}
		});
	}
	
	@Override
	public List<T> findAll() {
		return getMapper().selectAll();
	}
	
	@Override
	public T findOne(final T t) {
		// A null probe returns null without querying.
		if (t != null) {
			return getMapper().selectOne(t);
		}
		return null;
	}
	
	@Override
	public Integer delete(final T t) {
		// A null probe returns 0 and opens no transaction.
		if (t != null) {
			return transactionTemplate.execute(new TransactionCallback<Integer>() {
				
				@Override
				public Integer doInTransaction(TransactionStatus status) {
					return getMapper().delete(t);
				}
			});
		}
		return 0;
	}
	
	@Override
	public T findById(final ID id) {
		if (id == null) {
			return null;
		}
		return getMapper().selectByPrimaryKey(id);
	}
	
	@Override
	public Integer batchAdd(@NonNull final List<T> list) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				int i = 0;
				for (T t : list) {
					i += getMapper().insertSelective(t);
				}
				return i;
			}
		});
	}
	
	@Override
	public Integer batchUpdateByPrimaryKey(@NonNull final List<T> list) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				int i = 0;
				for (T t : list) {
					i += getMapper().updateByPrimaryKeySelective(t);
				}
				return i;
			}
		});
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
		// The lookup is keyed by the type name of the first interface that the mapper object's
		// class implements. For a MyBatis mapper proxy, that interface is the mapper interface
		// itself.
		return getResultMap(getMapper().getClass().getGenericInterfaces()[0].getTypeName(), resultMapId);
	}
	
	protected Map<String, String> getResultMap(final String mapperClassName, final String resultMapId) {
		Map<String, String> resultMap = new HashMap<>();
		// MyBatis ids are namespace plus id, so a UserMapper's map is found as its type name
		// followed by .BaseResultMap. The result maps property to column, such as createTime to
		// create_time.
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
				// Null entries are skipped and stay in the list.
				if (o == null)
					continue;
				// orderColumn arrives as a property name and is replaced by its column. For
				// example, createTime becomes create_time, and an unknown name becomes null.
				o.setOrderColumn(getBaseResultMap().get(o.getOrderColumn()));
				// Orders whose column did not map are removed through the iterator, which edits
				// the caller's list in place. Kept orders without a direction default to DESC.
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
	public List<T> find(final T t) {
		return getMapper().select(t);
	}
	
	@Override
	public Integer updateByExampleSelective(final QueryExample<T> queryExample) {
		// Rows matching the query object's values are updated with the record's non-null fields,
		// inside one transaction.
		Example example = new Example(queryExample.getQuery().getClass());
		example.and().andEqualTo(queryExample.getQuery());
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(queryExample.getRecord(), example);
			}
		});
	}
	
	@Override
	public PageInfo<T> findPage(final T t, final Integer pageNum, final Integer pageSize) {
		// startPage sets paging for the next query on this thread, so find must run directly after
		// it. PageInfo then reads the totals from the paged list.
		PageHelper.startPage(pageNum, pageSize);
		return new PageInfo<>(find(t));
	}
	
	@Override
	public Integer findCount(final T record) {
		return getMapper().selectCount(record);
	}
	
	@Override
	public Integer addOrUpdate(T t) {
		// A fresh insert counts its rows. On a duplicate key the exception is caught here and the
		// row is updated by primary key instead. updateByPrimaryKey's execute joins this
		// transaction, so the result is the insert's count or the update's count.
		return transactionTemplate.execute(status -> {
			try {
				// 不经add()的内层事务, 否则主键冲突会把整个事务标记为rollback-only
				return getMapper().insertSelective(t);
			} catch (DuplicateKeyException dke) {
				return updateByPrimaryKey(t);
			}
		});
	}
	
	@Override
	public Integer batchAddOrUpdate(List<T> list) {
		// One outer transaction covers the whole list, and each addOrUpdate joins it, so a failure
		// on any element rolls back all of them. AtomicInteger holds the running sum because a
		// lambda cannot assign a local int.
		return transactionTemplate.execute(status -> {
			AtomicInteger i = new AtomicInteger(0);
			list.forEach(t -> {
				i.updateAndGet(v -> v + addOrUpdate(t));
			});
			return i.get();
		});
	}
	
	protected List<T> findByExample(final Example example) {
		return getMapper().selectByExample(example);
	}
	
	protected Integer updateByExampleSelective(final T record, final Example query) {
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(record, query);
			}
		});
	}
	
	protected Integer updateByExampleSelective(final T record, final T query) {
		Example example = new Example(query.getClass());
		example.and().andEqualTo(query);
		return transactionTemplate.execute(new TransactionCallback<Integer>() {
			
			@Override
			public Integer doInTransaction(TransactionStatus status) {
				return getMapper().updateByExampleSelective(record, example);
			}
		});
	}
	
	protected Integer findCountByExample(final Example query) {
		return getMapper().selectCountByExample(query);
	}
	
	protected List<T> findPageByExample(final Example example, final Integer pageNum, final Integer pageSize) {
		// The query must follow startPage directly; the returned list carries PageHelper's page
		// data.
		PageHelper.startPage(pageNum, pageSize);
		return findByExample(example);
	}
	
	protected Integer deleteByExample(final Example example) {
		return transactionTemplate.execute(transactionStatus -> getMapper().deleteByExample(example));
	}
	
	/**
	 * Null matches anything. Otherwise each % and _ gets a backslash so it matches literally, so
	 * 50%_off becomes %50\%\_off%.
	 */
	protected String toLikeString(final String like) {
		if (like == null) {
			return "%";
		}
		return "%" + like.replaceAll("([%_])", "\\\\$1") + "%";
	}
}
