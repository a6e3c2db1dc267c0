/*
 * Parses DataTables-style request JSON with Jackson and checks the QueryOrder that
 * DataTableRequest derives from its order entry and column list. The order's column index selects
 * a column. The expected values show that an orderable column yields its data name with the given
 * direction, while a non-orderable column yields a null field and a missing dir yields DESC.
 */
package org.syratra.boot.calkin.core.model.sort;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.syratra.boot.calkin.core.enums.OrderDirEnum;
import org.syratra.boot.calkin.core.model.query.QueryOrder;

class DataTableRequestTest {

    private static final String COLUMNS = "\"columns\":[{\"data\":\"id\",\"orderable\":true},{\"data\":\"name\",\"orderable\":false}]";

    @Test
    void ordersByOrderableColumn() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        DataTableRequest byId = mapper.readValue("{" + COLUMNS + ",\"order\":{\"column\":0,\"dir\":\"asc\"}}", DataTableRequest.class);
        assertThat(byId.getQueryOrder()).isEqualTo(new QueryOrder("id", OrderDirEnum.ASC));

        DataTableRequest byName = mapper.readValue("{" + COLUMNS + ",\"order\":{\"column\":1}}", DataTableRequest.class);
        assertThat(byName.getQueryOrder()).isEqualTo(new QueryOrder(null, OrderDirEnum.DESC));
    }
}
