/*
 * A job-details history record used as a query template, with an added list of sort orders for the
 * results.
 */
package org.syratra.boot.calkin.core.quartz.model.query;

import java.util.List;

import org.syratra.boot.calkin.core.model.query.QueryOrder;
import org.syratra.boot.calkin.core.quartz.model.entity.ScheduleJobDetailsHistory;

public class ScheduleJobDetailsHistoryQuery extends ScheduleJobDetailsHistory {


    private static final long serialVersionUID = 731846807864784385L;


    /**
     * Sort orders to apply; this is not a column of the history table.
     */
    private List<QueryOrder> orders;

    public List<QueryOrder> getOrders() {
        return orders;
    }

    public void setOrders(final List<QueryOrder> orders) {
        this.orders = orders;
    }
}
