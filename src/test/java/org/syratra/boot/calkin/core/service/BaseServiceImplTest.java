/*
 * Exercises BaseServiceImpl and ReactiveBaseServiceImpl over a MyBatis Mapper against an in-memory
 * H2 database in MySQL mode. A small Spring Boot context wires the data source, transactions,
 * MyBatis, PageHelper and a mapper scan. Two service subclasses hand the scanned UserMapper to the
 * base classes through getMapper(). Both tests write to the same database, using ids 1 to 3 and 9
 * respectively.
 */
package org.syratra.boot.calkin.core.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;
import com.github.pagehelper.autoconfigure.PageHelperAutoConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.junit.jupiter.api.Test;
import org.mybatis.spring.boot.autoconfigure.MybatisAutoConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.syratra.boot.calkin.core.config.AbstractDataSourceConfig;
import org.syratra.boot.calkin.core.config.AbstractMybatisConfig;
import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.model.mapper.Example;
import org.syratra.boot.calkin.core.model.query.QueryExample;
import org.syratra.boot.calkin.core.model.query.QueryOrder;

import tk.mybatis.mapper.common.Mapper;
import tk.mybatis.spring.annotation.MapperScan;

/**
 * DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM. INIT creates t_user on
 * each new connection if the table is missing.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:svc;MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1;"
                + "INIT=CREATE TABLE IF NOT EXISTS t_user(`id` BIGINT PRIMARY KEY, `user_name` VARCHAR(20), `age` INT)",
        "mybatis.mapper-locations=classpath:org/syratra/boot/calkin/core/service/UserMapper.xml"})
class BaseServiceImplTest {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Table(name = "t_user")
    public static class User {
        @Id
        @Column(name = "`id`")
        private Long id;

        @Column(name = "`user_name`")
        private String userName;

        @Column(name = "`age`")
        private Integer age;
    }

    public interface UserMapper extends Mapper<User> {
    }

    static class UserService extends BaseServiceImpl<User, Long> {
        @Autowired
        private UserMapper userMapper;

        @Override
        public Mapper<User> getMapper() {
            return userMapper;
        }
    }

    static class ReactiveUserService extends ReactiveBaseServiceImpl<User, Long> {
        @Autowired
        private UserMapper userMapper;

        @Override
        public Mapper<User> getMapper() {
            return userMapper;
        }
    }

    static class MybatisConfig extends AbstractMybatisConfig {
    }

    // markerInterface limits the scan to interfaces extending Mapper under this test's package,
    // which picks up UserMapper.
    @SpringBootConfiguration
    @ImportAutoConfiguration({DataSourceAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class,
            MybatisAutoConfiguration.class, PageHelperAutoConfiguration.class})
    @MapperScan(basePackageClasses = BaseServiceImplTest.class, markerInterface = Mapper.class)
    @Import({MybatisConfig.class, UserService.class, ReactiveUserService.class})
    static class App extends AbstractDataSourceConfig {
    }

    @Autowired
    private UserService userService;

    @Autowired
    private ReactiveUserService reactiveUserService;

    @Test
    void crudExamplesAndSortedPage() {
        // Inserts three rows: ann aged 20, bob aged 30 and cid aged 40.
        assertThat(userService.batchAdd(List.of(new User(1L, "ann", 20), new User(2L, "bob", 30), new User(3L, "cid", 40)))).isEqualTo(3);
        // Id 3 already exists, so one row is updated and its name becomes dan. Its age stays 40,
        // as the age > 25 query below proves.
        assertThat(userService.addOrUpdate(new User(3L, "dan", null))).isEqualTo(1);
        // The first User holds the match (userName bob) and the second holds the new value (age
        // 31). Exactly one row, id 2, changes.
        assertThat(userService.updateByExampleSelective(new QueryExample<>(new User(null, "bob", null), new User(null, null, 31)))).isEqualTo(1);
        assertThat(userService.findById(2L).getAge()).isEqualTo(31);

        Example example = new Example(User.class);
        // Age above 25 leaves bob at 31 and dan at 40. Ascending age orders them bob, then dan.
        example.and().andGreaterThan("age", 25);
        example.orderBy(List.of(new QueryOrder("age", OrderDirEnum.ASC)));
        assertThat(userService.findByExample(example)).extracting(User::getUserName).containsExactly("bob", "dan");

        List<QueryOrder> orders = new ArrayList<>(List.of(new QueryOrder("userName", null), new QueryOrder("none", null)));
        // The property userName maps to the column user_name, the unknown name none is dropped,
        // and the null direction is filled with DESC.
        userService.mappingSortColumns(orders);
        assertThat(orders).containsExactly(new QueryOrder("user_name", OrderDirEnum.DESC));
        PageHelper.orderBy(orders.get(0).getOrderColumn() + " " + orders.get(0).getOrderDir());
        // PageHelper applies user_name DESC to this query. Over ann, bob and dan, page 1 of size 2
        // is dan and bob, while the total stays 3.
        PageInfo<User> page = userService.findPage(new User(), 1, 2);
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(page.getList()).extracting(User::getUserName).containsExactly("dan", "bob");

        // Deleting ann leaves bob and dan, so the count for an empty User probe is 2.
        assertThat(userService.deleteById(1L)).isEqualTo(1);
        assertThat(userService.findCount(new User())).isEqualTo(2);
    }

    @Test
    void reactiveCrud() {
        assertThat(reactiveUserService.add(new User(9L, "eve", 50)).block()).isEqualTo(1);
        assertThat(reactiveUserService.findById(9L).block().getUserName()).isEqualTo("eve");
        // A missing id completes empty rather than failing, so blockOptional returns an empty
        // Optional.
        assertThat(reactiveUserService.findById(99L).blockOptional()).isEmpty();
        assertThat(reactiveUserService.deleteById(9L).block()).isEqualTo(1);
    }
}
