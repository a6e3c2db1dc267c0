package org.syratra.boot.calkin.core.quartz.service;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.syratra.boot.calkin.core.model.mapper.Example;
import org.syratra.boot.calkin.core.quartz.mapper.ScheduleTriggersMapper;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetails;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggers;
import org.syratra.boot.calkin.core.quartz.model.query.ScheduleTriggersQuery;
import org.syratra.boot.calkin.core.quartz.model.vo.ScheduleTriggersVo;
import org.syratra.boot.calkin.core.utils.BeanCopierUtils;

import tk.mybatis.mapper.common.Mapper;

/**
 * Lists triggers one page at a time, filtered by exact-match fields, an optional job-name pattern
 * and sort orders. Each trigger is returned as a VO carrying its job details, which
 * ScheduleJobDetailsService loads by scheduler name, job group and job name.
 */
public class ScheduleTriggersService extends ScheduleBaseServiceImpl<ScheduleTriggers, String> {

    @Resource
    private ScheduleTriggersMapper scheduleTriggersMapper;

    @Resource
    private ScheduleJobDetailsService scheduleJobDetailsService;

    /**
     * 获取触发器列表
     *
     * @param pageNum  页号
     * @param pageSize 页码大小
     * @return ignore
     */
    public PageInfo<ScheduleTriggersVo> getTriggersPage(final ScheduleTriggersQuery query, final Integer pageNum, final Integer pageSize) {
        // PageHelper applies to the next query run on this thread, so nothing may query between
        // this call and selectByExample. pageNum and pageSize are unboxed, so a null value throws
        // NullPointerException. The query object must also be non-null.
        PageHelper.startPage(pageNum, pageSize);
        Example example = new Example(ScheduleTriggers.class);
        Example.Criteria criteria = example.and();
        criteria.andEqualTo(query);
        if (StringUtils.isNotBlank(query.getJobNameLike())) {
            // A pattern is added only for non-blank text. For example, null or '  ' leaves the job
            // name unfiltered.
            criteria.andLike("jobName", toLikeString(query.getJobNameLike()));
        }
        example.orderBy(query.getOrders());
        // The PageInfo keeps the total and page counts taken from the paged query's result, before
        // the rows are converted.
        PageInfo pageInfo = new PageInfo(scheduleTriggersMapper.selectByExample(example));
        List list = (List<ScheduleTriggersVo>) pageInfo.getList().stream()
                .map(scheduleTriggers -> {
                    ScheduleTriggersVo vo = BeanCopierUtils.copyProperties(scheduleTriggers, ScheduleTriggersVo.class);
                    ScheduleJobDetails jobDetails = new ScheduleJobDetails();
                    jobDetails.setSchedName(vo.getSchedName());
                    jobDetails.setJobGroup(vo.getJobGroup());
                    jobDetails.setJobName(vo.getJobName());
                    vo.setJobDetails(scheduleJobDetailsService.findById(jobDetails));
                    return vo;
                })
                .collect(Collectors.toList());
        // Only the list of rows is replaced with the VOs; the totals and page numbers stay from
        // the original query.
        pageInfo.setList(list);
        return pageInfo;
    }

    @Override
    public Mapper<ScheduleTriggers> getMapper() {
        return scheduleTriggersMapper;
    }


}
