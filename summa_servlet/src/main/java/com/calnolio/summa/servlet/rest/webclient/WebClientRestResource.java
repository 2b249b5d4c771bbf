package com.calnolio.summa.servlet.rest.webclient;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.servlet.rest.validation.Required;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.viewconfig.FinancialViewConfigModel;
import com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.content.DimensionConfiguration;
import com.calnolio.summa.servlet.rest.webclient.content.DisplayMode;
import com.calnolio.summa.servlet.rest.webclient.content.ViewMode;
import com.calnolio.summa.servlet.rest.webclient.dimension.DimensionsContext;
import com.calnolio.summa.servlet.rest.webclient.dimension.DimensionsProperty;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownProperty;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpandMode;
import com.calnolio.summa.servlet.rest.webclient.expansion.ExpansionStateProperty;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.user.database.model.User;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

/**
 * Root resource of the web client API: the user's web reports (the financial view configs available as web
 * reports), their content on a workspace (a financial position model), and the expansion and drill down of their
 * rows and the dimension elements they are shown in, kept in the session; also holds the stream helper the other
 * resources use.
 */
@Path("/")
public class WebClientRestResource {

    @Context
    WebClientSession session;

    /**
     * The web reports of the public view configs and of the user's own, in the order of their folders.
     */
    @GET
    @Path("webreport/list")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWebReports() {
        return session.withSarahReadAccess(() -> {
            FinancialViewConfigModel model = SummaRoot.current().getFinancialViewConfigModel();
            User user = IdentifiableManager.current().getIdentifiable(session.getSessionUser().getObjectID());
            return Stream.of(model.getPublicRootFolder(), model.getUserSpecificRootFolder(user))
                .flatMap(root -> asStream(root.getTreeIterator()))
                .filter(PersistentFinancialViewConfig.class::isInstance)
                .map(PersistentFinancialViewConfig.class::cast)
                .filter(PersistentFinancialViewConfig::isValidWebReport)
                .map(WebReportUtil::createWebReport)
                .collect(Collectors.toList());
        });
    }

    /**
     * The content of the web report on the workspace, with the session's expansion (or all accounts or items
     * expanded), drill downs and dimension selections.
     */
    @GET
    @Path("webreport/content")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getWebReportContent(@Required @QueryParam("workspaceOid") long workspaceOid,
                                        @Required @QueryParam("webReportOid") long webReportOid,
                                        @Required @QueryParam("expandMode") ExpandMode expandMode,
                                        @Required @QueryParam("displayMode") DisplayMode displayMode,
                                        @Required @QueryParam("viewMode") ViewMode viewMode) {
        return session.withSarahReadAccess(() -> {
            FinancialViewConfig config = find(PersistentFinancialViewConfig.class, webReportOid).createContainer();
            return WebReportUtil.createWebReportContent(find(FinancialPositionModel.class, workspaceOid), config,
                ExpansionStateProperty.getSessionExpansionState(session, expandMode, workspaceOid, webReportOid),
                DrillDownProperty.getSessionDrillDownConfiguration(session, workspaceOid, webReportOid),
                displayMode, viewMode, DimensionConfiguration.loadFromSession(session, displayMode, webReportOid, config));
        });
    }

    /**
     * Expands the tree node by the levels and answers it with its children.
     */
    @PUT
    @Path("webreport/expand")
    @Produces(MediaType.APPLICATION_JSON)
    public Response expandElement(@Required @QueryParam("workspaceOid") long workspaceOid,
                                  @Required @QueryParam("webReportOid") long webReportOid,
                                  @Required @QueryParam("treeNodeId") String treeNodeId,
                                  @Required @QueryParam("level") int level,
                                  @Required @QueryParam("displayMode") DisplayMode displayMode,
                                  @Required @QueryParam("viewMode") ViewMode viewMode) {
        return session.withSarahReadAccess(() -> WebReportUtil.expandElement(session, find(FinancialPositionModel.class, workspaceOid),
            find(PersistentFinancialViewConfig.class, webReportOid), treeNodeId, level, displayMode, viewMode));
    }

    /**
     * Sets the drill down dimension (its id, as the tree nodes give it) of the tree node and answers the node
     * with its children in that dimension.
     */
    @PUT
    @Path("webreport/drilldown")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDrillDownDimension(@Required @QueryParam("workspaceOid") long workspaceOid,
                                          @Required @QueryParam("webReportOid") long webReportOid,
                                          @Required @QueryParam("treeNodeId") String treeNodeId,
                                          @Required @QueryParam("dimension") int dimension,
                                          @Required @QueryParam("displayMode") DisplayMode displayMode,
                                          @Required @QueryParam("viewMode") ViewMode viewMode) {
        return session.withSarahReadAccess(() -> WebReportUtil.setDrillDownDimension(session, find(FinancialPositionModel.class, workspaceOid),
            find(PersistentFinancialViewConfig.class, webReportOid), treeNodeId, DrillDownDimension.of(dimension), displayMode, viewMode));
    }

    /**
     * Chooses the dimension elements of the report's first (master) or second (compare) result row, in the form the
     * content gives them; the content and the expanded and drilled down nodes then show their values.
     */
    @PUT
    @Path("webreport/dimensions")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveDimensions(@Required @QueryParam("webReportOid") long webReportOid,
                                   @Required @QueryParam("context") DimensionsContext context,
                                   Dimensions dimensions) {
        // A missing body is rejected with 400, as the localization's is.
        if (dimensions == null) {
            throw new BadRequestException();
        }
        // In a read access, as the session's first use of the property loads the user's saved choices.
        return session.withSarahReadAccess(() -> {
            DimensionsProperty.saveDimensions(session, webReportOid, context, dimensions);
            return Response.ok().build();
        });
    }

    /** A sequential, lazy stream over the remaining elements of the iterator. */
    @NotNull
    public static <T> Stream<T> asStream(@NotNull Iterator<? extends T> iterator) {
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    /**
     * @throws NotFoundException (404) if the model holds no element of the type under the object ID
     */
    @NotNull
    private static <T> T find(@NotNull Class<T> type, long objectID) {
        return IdentifiableManager.current().getIdentifiableOptional(objectID).filter(type::isInstance).map(type::cast)
            .orElseThrow(() -> new NotFoundException("no " + type.getSimpleName() + " " + objectID));
    }
}
