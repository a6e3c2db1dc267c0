/*
 * A trigger record used as search criteria, adding a job-name pattern and sort orders that
 * ScheduleTriggersService.getTriggersPage applies on top of exact matches.
 */
package org.syratra.boot.calkin.core.quartz.model.query;

import java.util.List;

import org.syratra.boot.calkin.core.model.query.QueryOrder;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleTriggers;

public class ScheduleTriggersQuery extends ScheduleTriggers {

    private static final long serialVersionUID = 5524118102974246477L;

    /**
     * Text for a LIKE match on the job name. A blank value adds no filter.
     */
    private String jobNameLike;

    private List<QueryOrder> orders;

    public String getJobNameLike() {
        return jobNameLike;
    }

    public void setJobNameLike(final String jobNameLike) {
        // The value is trimmed first, so text made only of spaces becomes empty and is then
        // skipped as blank.
        this.jobNameLike = jobNameLike == null ? null : jobNameLike.trim();
    }

    public List<QueryOrder> getOrders() {
        return orders;
    }

    public void setOrders(final List<QueryOrder> orders) {
        this.orders = orders;
    }
}
