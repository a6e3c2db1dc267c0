/*
 * Exposes a Druid pool's statistics as Micrometer gauges, all tagged with the caller's tags plus a
 * database tag. bindTo registers each gauge with the data source as its state object and a
 * function that reads one field through stat, so values are pulled only when the registry samples
 * them. The only shared state lives in stat: a snapshot taken with getStatValueAndReset and reused
 * for up to a second. As a result, counters and peaks describe the interval since the previous
 * snapshot rather than the pool's whole lifetime.
 */
package org.syratra.boot.calkin.core.druid;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceStatValue;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.TimeGauge;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.lang.NonNullApi;
import io.micrometer.core.lang.NonNullFields;

import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

@NonNullApi
@NonNullFields
public class DruidMeterBinder implements MeterBinder {


    private final DruidDataSource druidDataSource;
    private final String database;
    private final Iterable<Tag> tags;
    /**
     * These hold the last snapshot and the wall-clock millisecond it was taken; both are read and
     * written only inside the synchronized stat method.
     */
    private DruidDataSourceStatValue statValue;
    private long statTime;


    public DruidMeterBinder(DataSource druidDataSource, String database) {
        this(druidDataSource, database, Tags.empty());
    }

    /**
     * The argument must be a DruidDataSource at runtime; any other DataSource fails here with a
     * ClassCastException.
     */
    public DruidMeterBinder(DataSource druidDataSource, String database, Iterable<Tag> tags) {
        this.druidDataSource = (DruidDataSource) druidDataSource;
        this.database = database;
        // The database tag is appended to the caller's tags, and the resulting tags are shared by
        // every gauge registered below.
        this.tags = Tags.of(tags).and(createDbTag(database));
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        // The gauge functions run when the registry polls, not at registration. Each one goes
        // through stat, so gauges read within the same second see the same snapshot.
        Gauge.builder("druid.database.poolingCount", this.druidDataSource, ds -> stat(ds).getPoolingCount())
                .tags(tags).description("The database poolingCount").register(registry);

        Gauge.builder("druid.database.poolingPeak", this.druidDataSource, ds -> stat(ds).getPoolingPeak())
                .tags(tags).description("The database poolingPeak").register(registry);

        // The peak time is a Date turned into epoch milliseconds, which the TimeGauge converts to
        // the registry's base time unit.
        TimeGauge.builder("druid.database.poolingPeakTime", this.druidDataSource, TimeUnit.MILLISECONDS, ds -> stat(ds).getPoolingPeakTime().getTime())
                .tags(tags).description("The database poolingPeakTime").register(registry);

        Gauge.builder("druid.database.activeCount", this.druidDataSource, ds -> stat(ds).getActiveCount())
                .tags(tags).description("The database activeCount").register(registry);

        Gauge.builder("druid.database.activePeak", this.druidDataSource, ds -> stat(ds).getActivePeak())
                .tags(tags).description("The database activePeak").register(registry);

        TimeGauge.builder("druid.database.activePeakTime", this.druidDataSource, TimeUnit.MILLISECONDS, ds -> stat(ds).getActivePeakTime().getTime())
                .tags(tags).description("The database activePeakTime").register(registry);

        Gauge.builder("druid.database.connectCount", this.druidDataSource, ds -> stat(ds).getConnectCount())
                .tags(tags).description("The database connectCount").register(registry);

        Gauge.builder("druid.database.closeCount", this.druidDataSource, ds -> stat(ds).getCloseCount())
                .tags(tags).description("The database closeCount").register(registry);

        Gauge.builder("druid.database.waitThreadCount", this.druidDataSource, ds -> stat(ds).getWaitThreadCount())
                .tags(tags).description("The database waitThreadCount").register(registry);

        Gauge.builder("druid.database.notEmptyWaitCount", this.druidDataSource, ds -> stat(ds).getNotEmptyWaitCount())
                .tags(tags).description("The database notEmptyWaitCount").register(registry);

        // This is registered as a plain gauge, so the value stays in nanoseconds with no unit
        // conversion.
        Gauge.builder("druid.database.notEmptyWaitNanos", this.druidDataSource, ds -> stat(ds).getNotEmptyWaitNanos())
                .tags(tags).description("The database notEmptyWaitNanos").register(registry);

        Gauge.builder("druid.database.keepAliveCheckCount", this.druidDataSource, ds -> stat(ds).getKeepAliveCheckCount())
                .tags(tags).description("The database keepAliveCheckCount").register(registry);

        // Several metric names differ from the getters they read: this one reports the logical
        // connect error count, and the next two report physical connects and physical closes.
        Gauge.builder("druid.database.connectErrorCountUpdater", this.druidDataSource, ds -> stat(ds).getLogicConnectErrorCount())
                .tags(tags).description("The database connectErrorCountUpdater").register(registry);

        Gauge.builder("druid.database.createCountUpdater", this.druidDataSource, ds -> stat(ds).getPhysicalConnectCount())
                .tags(tags).description("The database createCountUpdater").register(registry);

        Gauge.builder("druid.database.destroyCountUpdater", this.druidDataSource, ds -> stat(ds).getPhysicalCloseCount())
                .tags(tags).description("The database destroyCountUpdater").register(registry);

        Gauge.builder("druid.database.createErrorCountUpdater", this.druidDataSource, ds -> stat(ds).getPhysicalConnectErrorCount())
                .tags(tags).description("The database createErrorCountUpdater").register(registry);

        Gauge.builder("druid.database.executeCount", this.druidDataSource, ds -> stat(ds).getExecuteCount())
                .tags(tags).description("The database executeCount").register(registry);

        Gauge.builder("druid.database.errorCountUpdater", this.druidDataSource, ds -> stat(ds).getErrorCount())
                .tags(tags).description("The database errorCountUpdater").register(registry);

        Gauge.builder("druid.database.commitCountUpdater", this.druidDataSource, ds -> stat(ds).getCommitCount())
                .tags(tags).description("The database commitCountUpdater").register(registry);

        Gauge.builder("druid.database.rollbackCountUpdater", this.druidDataSource, ds -> stat(ds).getRollbackCount())
                .tags(tags).description("The database rollbackCountUpdater").register(registry);

        Gauge.builder("druid.database.cachedPreparedStatementHitCountUpdater", this.druidDataSource, ds -> stat(ds).getPstmtCacheHitCount())
                .tags(tags).description("The database cachedPreparedStatementHitCountUpdater").register(registry);

        Gauge.builder("druid.database.cachedPreparedStatementMissCountUpdater", this.druidDataSource, ds -> stat(ds).getPstmtCacheMissCount())
                .tags(tags).description("The database cachedPreparedStatementMissCountUpdater").register(registry);

        Gauge.builder("druid.database.startTransactionCountUpdater", this.druidDataSource, ds -> stat(ds).getStartTransactionCount())
                .tags(tags).description("The database startTransactionCountUpdater").register(registry);
    }

    /**
     * 同一次采集(1秒内)的各指标共用一份统计快照, 否则每读一个指标都会把其他指标的统计清零
     */
    private synchronized DruidDataSourceStatValue stat(DruidDataSource ds) {
        // The method is synchronized so two polling threads cannot each take a snapshot and reset
        // the counters between them.
        long now = System.currentTimeMillis();
        // A new snapshot is taken on the first call or once more than 1000 ms have passed. With
        // statTime at 5000, calls from 5000 through 6000 reuse it, and a call at 6001 takes and
        // resets again.
        if (statValue == null || now - statTime > 1000) {
            statValue = ds.getStatValueAndReset();
            statTime = now;
        }
        return statValue;
    }

    private static Tag createDbTag(String database) {
        return Tag.of("database", database);
    }

}
