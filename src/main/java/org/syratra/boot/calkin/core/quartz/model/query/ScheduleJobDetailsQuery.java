/*
 * A job-details record used as query criteria, with an added list of sort orders that is not a
 * column of its own.
 */
package org.syratra.boot.calkin.core.quartz.model.query;

import java.util.List;

import org.syratra.boot.calkin.core.model.query.QueryOrder;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetails;

public class ScheduleJobDetailsQuery extends ScheduleJobDetails {

    private static final long serialVersionUID = -8658132849430017873L;

    private List<QueryOrder> orders;

    public List<QueryOrder> getOrders() {
        return orders;
    }

    public void setOrders(final List<QueryOrder> orders) {
        this.orders = orders;
    }
}
