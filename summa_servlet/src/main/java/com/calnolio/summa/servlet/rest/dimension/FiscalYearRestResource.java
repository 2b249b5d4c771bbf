/*
 * Serves the list of fiscal-year configurations as JSON objects, and only for the report context.
 * getFiscalYears runs inside the session's read-access wrapper. It reads the deviant-year
 * configurations from the current SummaRoot's period model and turns each one into a node through
 * toYearNode, using one shared ObjectMapper. Any other context throws IllegalStateException.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.sarah.database.model.time.PersistentDeviantYearConfig;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.PeriodType;

import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("/fiscalyear")
public class FiscalYearRestResource {
    /**
     * These are the JSON property names that toYearNode writes, so renaming one changes the field
     * that clients receive.
     */
    private static final String idKey = "id";
    private static final String nameKey = "name";
    private static final String descriptionKey = "description";
    private static final String abbreviationKey = "abbreviation";
    private static final String firstMonthKey = "firstMonth";
    private static final String periodicitiesKey = "periodicities";

    @Context
    WebClientSession session;

    @GET
    @Path("list/{context}")
    public Response getFiscalYears(@PathParam("context") DimensionTreeContext context) {
        return this.session.withSarahReadAccess(() -> {
            if (context == DimensionTreeContext.report) {
                // One mapper is created per request and reused for every year node in the stream.
                var mapper = new ObjectMapper();
                return SummaRoot.current().getPeriodModel().getDeviantYearConfigList().stream().map(year -> toYearNode(mapper, year)).collect(Collectors.toList());
            } else {
                // Only the report context is supported, and any other value fails inside the
                // read-access callback.
                throw new IllegalStateException();
            }
        });
    }

    @NotNull
    private static ObjectNode toYearNode(@NotNull ObjectMapper mapper, @NotNull PersistentDeviantYearConfig year) {
        var yearNode = mapper.createObjectNode();
        yearNode.put(FiscalYearRestResource.idKey, year.getObjectID());
        yearNode.put(FiscalYearRestResource.nameKey, WebReportUtil.getName(year));
        yearNode.put(FiscalYearRestResource.descriptionKey, year.getDescription());
        yearNode.put(FiscalYearRestResource.abbreviationKey, year.getMnemonic());
        yearNode.put(FiscalYearRestResource.firstMonthKey, year.getFirstMonthOfCalendarYear());

        // Each activated periodicity becomes the string form of its mapped PeriodType, in the
        // order that getActivatedPeriodicities returns them. A year with none activated still gets
        // an empty periodicities array rather than no field.
        var periodicitiesNode = mapper.createArrayNode();
        for (var periodicity : year.getActivatedPeriodicities()) {
            var periodType = PeriodType.mappedFrom(periodicity);
            periodicitiesNode.add(periodType.toString());
        }
        yearNode.set(FiscalYearRestResource.periodicitiesKey, periodicitiesNode);

        return yearNode;
    }
}
