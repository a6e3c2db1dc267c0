package org.syratra.boot.calkin.core.druid;

import com.alibaba.druid.pool.DruidDataSource;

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


    public DruidMeterBinder(DataSource druidDataSource, String database) {
        this(druidDataSource, database, Tags.empty());
    }

    public DruidMeterBinder(DataSource druidDataSource, String database, Iterable<Tag> tags) {
        this.druidDataSource = (DruidDataSource) druidDataSource;
        this.database = database;
        this.tags = Tags.of(tags).and(createDbTag(database));
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        Gauge.builder("druid.database.poolingCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getPoolingCount())
                .tags(tags).description("The database poolingCount").register(registry);

        Gauge.builder("druid.database.poolingPeak", this.druidDataSource, ds -> ds.getStatValueAndReset().getPoolingPeak())
                .tags(tags).description("The database poolingPeak").register(registry);

        TimeGauge.builder("druid.database.poolingPeakTime", this.druidDataSource, TimeUnit.MILLISECONDS, ds -> ds.getStatValueAndReset().getPoolingPeakTime().getTime())
                .tags(tags).description("The database poolingPeakTime").register(registry);

        Gauge.builder("druid.database.activeCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getActiveCount())
                .tags(tags).description("The database activeCount").register(registry);

        Gauge.builder("druid.database.activePeak", this.druidDataSource, ds -> ds.getStatValueAndReset().getActivePeak())
                .tags(tags).description("The database activePeak").register(registry);

        TimeGauge.builder("druid.database.activePeakTime", this.druidDataSource, TimeUnit.MILLISECONDS, ds -> ds.getStatValueAndReset().getActivePeakTime().getTime())
                .tags(tags).description("The database activePeakTime").register(registry);

        Gauge.builder("druid.database.connectCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getConnectCount())
                .tags(tags).description("The database connectCount").register(registry);

        Gauge.builder("druid.database.closeCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getCloseCount())
                .tags(tags).description("The database closeCount").register(registry);

        Gauge.builder("druid.database.waitThreadCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getWaitThreadCount())
                .tags(tags).description("The database waitThreadCount").register(registry);

        Gauge.builder("druid.database.notEmptyWaitCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getNotEmptyWaitCount())
                .tags(tags).description("The database notEmptyWaitCount").register(registry);

        Gauge.builder("druid.database.notEmptyWaitNanos", this.druidDataSource, ds -> ds.getStatValueAndReset().getNotEmptyWaitNanos())
                .tags(tags).description("The database notEmptyWaitNanos").register(registry);

        Gauge.builder("druid.database.keepAliveCheckCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getKeepAliveCheckCount())
                .tags(tags).description("The database keepAliveCheckCount").register(registry);

        Gauge.builder("druid.database.connectErrorCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getLogicConnectErrorCount())
                .tags(tags).description("The database connectErrorCountUpdater").register(registry);

        Gauge.builder("druid.database.createCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getPhysicalConnectCount())
                .tags(tags).description("The database createCountUpdater").register(registry);

        Gauge.builder("druid.database.destroyCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getPhysicalCloseCount())
                .tags(tags).description("The database destroyCountUpdater").register(registry);

        Gauge.builder("druid.database.createErrorCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getPhysicalConnectErrorCount())
                .tags(tags).description("The database createErrorCountUpdater").register(registry);

        Gauge.builder("druid.database.executeCount", this.druidDataSource, ds -> ds.getStatValueAndReset().getExecuteCount())
                .tags(tags).description("The database executeCount").register(registry);

        Gauge.builder("druid.database.errorCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getErrorCount())
                .tags(tags).description("The database errorCountUpdater").register(registry);

        Gauge.builder("druid.database.commitCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getCommitCount())
                .tags(tags).description("The database commitCountUpdater").register(registry);

        Gauge.builder("druid.database.rollbackCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getRollbackCount())
                .tags(tags).description("The database rollbackCountUpdater").register(registry);

        Gauge.builder("druid.database.cachedPreparedStatementHitCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getPstmtCacheHitCount())
                .tags(tags).description("The database cachedPreparedStatementHitCountUpdater").register(registry);

        Gauge.builder("druid.database.cachedPreparedStatementMissCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getPstmtCacheMissCount())
                .tags(tags).description("The database cachedPreparedStatementMissCountUpdater").register(registry);

        Gauge.builder("druid.database.startTransactionCountUpdater", this.druidDataSource, ds -> ds.getStatValueAndReset().getStartTransactionCount())
                .tags(tags).description("The database startTransactionCountUpdater").register(registry);
    }

    private static Tag createDbTag(String database) {
        return Tag.of("database", database);
    }

}
