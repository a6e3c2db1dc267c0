/*
 * Boots a non-web application with Quartz on a JDBC job store in H2, plus a history table schema,
 * and exercises QuartzManageService and a DynamicAbstractJob subclass. The first test schedules
 * three cron jobs, filters, sorts and pages them, then pauses, resumes and removes them by key and
 * by trigger name. The second runs a job once with data that makes it throw and reads the recorded
 * history. The third starts and stops a job named from business data and checks that a disabled
 * start leaves no job.
 */
package org.syratra.boot.calkin.core.quartz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.syratra.boot.calkin.core.annotation.EnableQuartzConfig;
import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.enums.YesAndNoEnum;
import org.syratra.boot.calkin.core.model.query.QueryOrder;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJob;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersHistoryQuery;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersHistoryVo;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersVo;
import org.syratra.boot.calkin.core.quartz.service.QuartzManageService;
import org.syratra.boot.calkin.core.quartz.support.DynamicAbstractJob;
import org.syratra.boot.calkin.core.quartz.support.entity.StartJobEntity;

@SpringBootTest(classes = QuartzManageServiceTest.QuartzApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = {"spring.datasource.url=jdbc:h2:mem:quartz;MODE=MySQL;DB_CLOSE_DELAY=-1",
                "spring.datasource.schema=classpath:quartz/sql/schedule_history.sql", "spring.quartz.job-store-type=jdbc", "spring.flyway.enabled=false"})
class QuartzManageServiceTest {

    // The only firing time is years ahead, so the triggers exist but do not fire during the tests.
    private static final String CRON = "0 0 0 1 1 ? 2099";

    @Resource
    private QuartzManageService quartzManageService;

    @Resource
    private Scheduler scheduler;

    @Resource
    private ReportJob reportJob;

    @Test
    void managesCronJobs() throws Exception {
        quartzManageService.enableSchedule(new ScheduleJob("report-b", "test", CRON, ReportJob.class), new JobDataMap(Map.of("k", "v")));
        quartzManageService.enableSchedule(new ScheduleJob("report-a", "test", CRON, ReportJob.class), null);
        quartzManageService.enableSchedule(new ScheduleJob("other", "test", CRON, ReportJob.class), null);
        // Reads back the job data that was stored with report-b, using its name and group.
        assertEquals("v", quartzManageService.getJobDataMap("report-b", "test").get("k"));

        ScheduleTriggersQuery query = new ScheduleTriggersQuery();
        // The like filter on "report" keeps report-b and report-a but drops other; descending
        // jobName order puts report-b first.
        query.setJobNameLike("report");
        query.setOrders(List.of(new QueryOrder("jobName", OrderDirEnum.DESC)));
        // Page 1 with size 10 holds both matches, so getList returns the whole result.
        List<ScheduleTriggersVo> triggers = quartzManageService.getTriggersPage(query, 1, 10).getList();
        assertEquals(List.of("report-b", "report-a"), triggers.stream().map(ScheduleTriggersVo::getJobName).collect(Collectors.toList()));
        // Each trigger row carries its job details, which give the ReportJob class name.
        assertEquals(ReportJob.class.getName(), triggers.get(0).getJobDetails().getJobClassName());

        quartzManageService.pauseSchedule("report-a", "test");
        // Quartz trigger states are read back as strings through the same trigger query: PAUSED
        // after pause and WAITING after resume.
        assertEquals("PAUSED", triggerState("report-a"));
        quartzManageService.resumeSchedule("report-a", "test");
        assertEquals("WAITING", triggerState("report-a"));

        quartzManageService.removeSchedule("report-a", "test");
        // triggers.get(0) is report-b, so this removes it by trigger name alone, while other stays
        // scheduled.
        quartzManageService.removeSchedule(triggers.get(0).getTriggerName());
        assertFalse(scheduler.checkExists(JobKey.jobKey("report-a", "test")));
        assertFalse(scheduler.checkExists(JobKey.jobKey("report-b", "test")));
        assertTrue(scheduler.checkExists(JobKey.jobKey("other", "test")));
    }

    @Test
    void execOnceSyncRecordsHistory() throws Exception {
        quartzManageService.enableSchedule(new ScheduleJob("failing", "test", CRON, ReportJob.class), null);
        // The fail entry makes ReportJob throw. After this call the job no longer exists, and one
        // history row is expected.
        quartzManageService.execSchedule("failing", "test", new JobDataMap(Map.of("fail", true)), true, true);
        assertFalse(scheduler.checkExists(JobKey.jobKey("failing", "test")));

        ScheduleTriggersHistoryQuery query = new ScheduleTriggersHistoryQuery();
        query.setJobName("failing");
        PageInfo<ScheduleTriggersHistoryVo> page = quartzManageService.getTriggersHistoryPage(query, 1, 10);
        assertEquals(1, page.getList().size());
        ScheduleTriggersHistoryVo history = page.getList().get(0);
        // hasException holds YesAndNoEnum.YES's code, and the stored exception text contains the
        // message thrown by execute.
        assertEquals(YesAndNoEnum.YES.getCode(), history.getHasException());
        assertTrue(history.getJobDetailsHistory().getJobException().contains("report failed"));
    }

    @Test
    void dynamicJobStartsAndStops() throws Exception {
        StartJobEntity<String> data = new StartJobEntity<>();
        data.setCronExpression(CRON);
        data.setBusinessData("daily");
        // getJobName below turns business data "daily" into "dynamic-daily", in Quartz's default
        // group.
        JobKey jobKey = JobKey.jobKey("dynamic-daily", Scheduler.DEFAULT_GROUP);
        reportJob.startJob(data);
        // getJobDataMap stored the business data under the key data.
        assertEquals("daily", scheduler.getJobDetail(jobKey).getJobDataMap().get("data"));
        reportJob.stopJob(data);
        assertFalse(scheduler.checkExists(jobKey));

        reportJob.startJob(data);
        reportJob.setEnabled(false);
        // The job started just before no longer exists after this disabled start. Re-enabling
        // afterwards restores the shared singleton for later tests.
        reportJob.startJob(data);
        reportJob.setEnabled(true);
        assertFalse(scheduler.checkExists(jobKey));
    }

    private String triggerState(final String jobName) {
        // Looks up a job's trigger by exact job name and returns the state from the first row of
        // the page.
        ScheduleTriggersQuery query = new ScheduleTriggersQuery();
        query.setJobName(jobName);
        return quartzManageService.getTriggersPage(query, 1, 10).getList().get(0).getTriggerState();
    }

    public static class ReportJob extends DynamicAbstractJob<String> {

        @Override
        public JobDataMap getJobDataMap(final StartJobEntity<String> data) {
            // Map.of rejects null values, so business data must be set before startJob.
            return new JobDataMap(Map.of("data", data.getBusinessData()));
        }

        @Override
        public String getJobName(final StartJobEntity<String> data) {
            // Names derive only from business data, so starts with equal data address the same
            // job.
            return "dynamic-" + data.getBusinessData();
        }

        @Override
        public void execute(final JobExecutionContext context) {
            // The merged map combines job and trigger data, so a fail entry from either one makes
            // the run throw.
            if (context.getMergedJobDataMap().containsKey("fail")) {
                throw new IllegalStateException("report failed");
            }
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableQuartzConfig
    static class QuartzApplication {

        @Bean
        public ReportJob reportJob() {
            // Registered as a bean so the test injects the context-managed instance and calls
            // startJob and stopJob on it.
            return new ReportJob();
        }
    }
}
