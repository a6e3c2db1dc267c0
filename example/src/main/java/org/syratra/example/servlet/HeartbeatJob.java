/*
 * Schedules a Quartz job once the application is ready, using a five-second cron and "heartbeat"
 * as business data. The overrides turn that data into both the job name and the "name" job-data
 * entry. Each run reads the first page of up to 100 trigger-history records for its own job name
 * and logs the total count along with how many records on that page carry job details.
 */
package org.syratra.example.servlet;

import com.github.pagehelper.PageInfo;

import java.util.Map;

import javax.annotation.Resource;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersHistoryQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersHistoryVo;
import org.syratra.boot.calkin.core.quartz.service.QuartzManageService;
import org.syratra.boot.calkin.core.quartz.support.DynamicAbstractJob;
import org.syratra.boot.calkin.core.quartz.support.entity.StartJobEntity;

/**
 * 示例定时任务：每5秒执行一次，并从执行历史中统计之前的执行记录
 */
@Component
public class HeartbeatJob extends DynamicAbstractJob<String> {

    @Resource
    private QuartzManageService quartzManageService;

    @EventListener(ApplicationReadyEvent.class)
    public void start() throws Exception {
        StartJobEntity<String> data = new StartJobEntity<>();
        // Quartz cron with a seconds field: fires at seconds 0, 5, …, 55 of every minute.
        data.setCronExpression("0/5 * * * * ?");
        data.setBusinessData("heartbeat");
        startJob(data);
    }

    @Override
    public JobDataMap getJobDataMap(final StartJobEntity<String> data) {
        // Map.of rejects null values, so the business data must not be null.
        return new JobDataMap(Map.of("name", data.getBusinessData()));
    }

    @Override
    public String getJobName(final StartJobEntity<String> data) {
        // The job key name read in execute is therefore "heartbeat".
        return data.getBusinessData();
    }

    @Override
    public void execute(final JobExecutionContext context) {
        ScheduleTriggersHistoryQuery query = new ScheduleTriggersHistoryQuery();
        query.setJobName(context.getJobDetail().getKey().getName());
        // Page 1 with size 100: getTotal counts all matching records, but the filter below sees
        // only this page, so past 100 records the two numbers cover different sets.
        PageInfo<ScheduleTriggersHistoryVo> history = quartzManageService.getTriggersHistoryPage(query, 1, 100);
        long withDetails = history.getList().stream().filter(vo -> vo.getJobDetailsHistory() != null).count();
        // The first placeholder is the "name" data entry, read from the merged job data map.
        logger.info("{} runs, {} earlier runs in history ({} with job details)",
                context.getMergedJobDataMap().get("name"), history.getTotal(), withDetails);
    }
}
