/*
 * Records each job run as a trigger-history row plus a linked job-detail-history row, and pages
 * those records back out. addLog builds both rows from the execution context, gives each its own
 * UUID and stores the trigger row's id on the job-detail row as historyTriggerId. It then inserts
 * both rows in one quartz transaction. getTriggersHistoryPage runs a paged trigger-history query,
 * then fetches the matching job-detail row for each result using that link. A StdJDBCDelegate
 * created with the service is used only to find the trigger type name.
 */
package org.syratra.boot.calkin.core.quartz.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.impl.jdbcjobstore.NoSuchDelegateException;
import org.quartz.impl.jdbcjobstore.StdJDBCDelegate;
import org.quartz.impl.jdbcjobstore.TriggerPersistenceDelegate;
import org.quartz.spi.OperableTrigger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.syratra.boot.calkin.core.config.DefaultQuartzMybatisConfig;
import org.syratra.boot.calkin.core.enums.YesAndNoEnum;
import org.syratra.boot.calkin.core.model.mapper.Example;
import org.syratra.boot.calkin.core.quartz.mapper.ScheduleTriggersHistoryMapper;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetailsHistory;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggersHistory;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersHistoryQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersHistoryVo;
import org.syratra.boot.calkin.core.utils.BeanCopierUtils;
import org.syratra.boot.calkin.core.utils.UUIDUtils;

import tk.mybatis.mapper.common.Mapper;

public class ScheduleTriggersHistoryService extends ScheduleBaseServiceImpl<ScheduleTriggersHistory, String> {

    @Resource
    private ScheduleTriggersHistoryMapper scheduleTriggersHistoryMapper;

    @Resource
    private ScheduleJobDetailsHistoryService scheduleJobDetailsHistoryService;

    /**
     * Shared by every call on this service and used only by getTriggerType to pick a trigger
     * persistence delegate.
     */
    private StdJDBCDelegate stdJDBCDelegate = new StdJDBCDelegate();

    public ScheduleTriggersHistoryService() {
        // Table prefix, scheduler name, instance id and class load helper are all passed as null;
        // a NoSuchDelegateException is swallowed so construction still succeeds.
        try {
            //初始化StdJDBCDelegate
            stdJDBCDelegate.initialize(LoggerFactory.getLogger(this.getClass()), null, null, null, null, false, null);
        } catch (NoSuchDelegateException ignore) {
        }
    }

    @Override
    public Mapper<ScheduleTriggersHistory> getMapper() {
        return scheduleTriggersHistoryMapper;
    }

    private String getTriggerType(final Trigger trigger) {
        // The cast requires the trigger to implement OperableTrigger; the type is the
        // discriminator of the delegate that handles this trigger, or null when none is found.
        TriggerPersistenceDelegate triggerPersistenceDelegate = stdJDBCDelegate.findTriggerPersistenceDelegate((OperableTrigger) trigger);
        return triggerPersistenceDelegate == null ? null : triggerPersistenceDelegate.getHandledTriggerTypeDiscriminator();
    }

    /**
     * 添加日志，用于执行后记录调用信息
     *
     * @param context      触发器执行上下文
     * @param jobException 执行异常信息
     */
    @Transactional(rollbackFor = Exception.class, transactionManager = DefaultQuartzMybatisConfig.QUARTZ_TRANSACTION_MANAGER_NAME)
    public void addLog(final JobExecutionContext context, final JobExecutionException jobException) {
        Scheduler scheduler = context.getScheduler();

        //构造触发器历史对象数据
        Trigger trigger = context.getTrigger();
        ScheduleTriggersHistory scheduleTriggersHistory = new ScheduleTriggersHistory(trigger);
        scheduleTriggersHistory.setId(UUIDUtils.getUUID());
        scheduleTriggersHistory.setTriggerType(this.getTriggerType(trigger));
        // Stays null if the name lookup fails, and the same value is written to both history rows.
        String schedulerName = null;
        try {
            schedulerName = scheduler.getSchedulerName();
        } catch (SchedulerException ignore) {
        }
        scheduleTriggersHistory.setSchedName(schedulerName);
        try {
            // A failed state lookup only prints the trace and leaves triggerState unset, so the
            // history is still saved.
            scheduleTriggersHistory.setTriggerState(scheduler.getTriggerState(trigger.getKey()).name());
        } catch (SchedulerException e) {
            e.printStackTrace();
        }

        //构造任务执行信息对象
        JobDetail jobDetail = context.getJobDetail();
        ScheduleJobDetailsHistory scheduleJobDetailsHistory = new ScheduleJobDetailsHistory(jobDetail);
        scheduleJobDetailsHistory.setId(UUIDUtils.getUUID());
        scheduleJobDetailsHistory.setSchedName(schedulerName);
        // This link is what getTriggersHistoryPage later uses to find the job-detail row for a
        // trigger row.
        scheduleJobDetailsHistory.setHistoryTriggerId(scheduleTriggersHistory.getId());
        if (jobException != null) {
            // The exception flag is set only when the job threw; the full stack trace goes on the
            // job-detail row as text.
            scheduleTriggersHistory.setHasException(YesAndNoEnum.YES.getCode());
            StringWriter stringWriter = new StringWriter();
            jobException.printStackTrace(new PrintWriter(stringWriter));
            scheduleJobDetailsHistory.setJobException(stringWriter.toString());
        }
        // 将job detail历史对象的job data拷贝一份到scheduleTriggersHistory中
        scheduleTriggersHistory.setJobData(scheduleJobDetailsHistory.getJobData());
        // The trigger row is inserted before the job-detail row; because rollbackFor covers any
        // Exception, a failure on the second insert also undoes the first.
        this.add(scheduleTriggersHistory);
        scheduleJobDetailsHistoryService.add(scheduleJobDetailsHistory);
    }

    /**
     * 获取触发器历史列表
     *
     * @param pageNum  页号
     * @param pageSize 页码大小
     * @return ignore
     */
    public PageInfo<ScheduleTriggersHistoryVo> getTriggersHistoryPage(final ScheduleTriggersHistoryQuery query, final Integer pageNum, final Integer pageSize) {
        // PageHelper pages only the next query on this thread, so findByExample must be the first
        // query after it; the per-row findOne lookups below are not paged.
        PageHelper.startPage(pageNum, pageSize);
        Example example = new Example(ScheduleTriggersHistory.class);
        Example.Criteria criteria = example.and();
        // The query object itself supplies the equality conditions; jobNameLike is added
        // separately as a LIKE on jobName.
        criteria.andEqualTo(query);
        if (StringUtils.isNotBlank(query.getJobNameLike())) {
            criteria.andLike("jobName", toLikeString(query.getJobNameLike()));
        }
        example.orderBy(query.getOrders());

        // Total and page counts come from the paged query; only the list is swapped for VOs at the
        // end, so the counts stay valid.
        PageInfo pageInfo = new PageInfo(this.findByExample(example));
        List list = (List<ScheduleTriggersHistoryVo>) pageInfo.getList().stream()
                .map(scheduleTriggersHistory -> {
                    ScheduleTriggersHistoryVo vo = BeanCopierUtils.copyProperties(scheduleTriggersHistory, ScheduleTriggersHistoryVo.class);
                    ScheduleJobDetailsHistory jobDetailsHistory = new ScheduleJobDetailsHistory();
                    jobDetailsHistory.setSchedName(vo.getSchedName());
                    jobDetailsHistory.setJobGroup(vo.getJobGroup());
                    jobDetailsHistory.setJobName(vo.getJobName());
                    // Matches on scheduler name, group, name and the history trigger id that
                    // addLog stored, giving the one job-detail row written for that run.
                    jobDetailsHistory.setHistoryTriggerId(vo.getId());
                    vo.setJobDetailsHistory(scheduleJobDetailsHistoryService.findOne(jobDetailsHistory));
                    return vo;
                })
                .collect(Collectors.toList());
        pageInfo.setList(list);
        return pageInfo;
    }
}
