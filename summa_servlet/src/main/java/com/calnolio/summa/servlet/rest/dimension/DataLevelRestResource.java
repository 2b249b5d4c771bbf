/*
 * Returns the time-level tree of the current TimeLevelModel as JSON, in the report context only.
 * getDataLevelTree assembles a filter and passes it with the root folder to createNode. createNode
 * recurses through folders and turns each TimeLevel into a selectable leaf carrying its usable
 * month range, closed and archived flags, and an actual or planning style. addWarnings then fills
 * a flags array for every node, checking the state model's open-month state to decide whether a
 * TimeLevel is flagged. Folders stay in the tree even when no child passes the filter.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevelStateOpenMonths;
import com.calnolio.summa.servlet.communication.imdb.datamodel.TimeLevelDataModelFilter;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.shared.StateType;

import java.util.function.Predicate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("datalevel")
public class DataLevelRestResource {

    private static final String ID = "id";
    private static final String PARENT_ID = "parentId";
    private static final String NAME = "name";
    private static final String STYLE = "style";
    private static final String FIRST_MONTH = "firstMonth";
    private static final String LAST_MONTH = "lastMonth";
    private static final String IS_CLOSED = "isClosed";
    private static final String IS_ARCHIVED = "isArchived";
    private static final String IS_SELECTABLE = "isSelectable";
    private static final String CHILDREN = "children";
    private static final String FLAGS = "flags";
    private static final String HAS_WARNINGS = "hasWarnings";

    @Context
    WebClientSession webClientSession;

    @GET
    @Path("tree/{context}")
    public Response getDataLevelTree(@PathParam("context") DimensionTreeContext context) {
        return webClientSession.withSarahReadAccess(() -> {
            if (context == DimensionTreeContext.report) {
                TimeLevelDataModelFilter filter = new TimeLevelDataModelFilter();
                // Reads as (TimeLevelFolder OR showTreeElement) AND not archived. The archive
                // check wins, so an archived TimeLevel is hidden even if showTreeElement accepts
                // it, while a TimeLevelFolder passes without consulting the filter.
                Predicate<FolderElement> treeFilter = ((Predicate<FolderElement>)TimeLevelFolder.class::isInstance)
                        .or(filter::showTreeElement).and(folderElement -> {
                            if (folderElement instanceof TimeLevel && ((TimeLevel) folderElement).isArchived()) {
                                // Archived TimeLevels are not displayed in reports.
                                return false;
                            }
                            return true;
                        });
                TimeLevelFolder root = SummaRoot.current().getTimeLevelModel().getTimeLevelRootFolder();
                // The root itself is not filtered; only its descendants are.
                return createNode(new ObjectMapper(), root, treeFilter);
            } else {
                throw new IllegalArgumentException();
            }
        });
    }

    /**
     * Never returns null; every element that is not a TimeLevel is treated as a folder and
     * recursed into.
     */
    @NotNull
    private static ObjectNode createNode(@NotNull ObjectMapper objectMapper, @NotNull FolderElement folderElement, @NotNull Predicate<FolderElement> treeFilter) {
        ObjectNode result = objectMapper.createObjectNode();
        result.put(ID, String.valueOf(folderElement.getObjectID()));
        result.put(NAME, WebReportUtil.getName(folderElement));

        Folder parent = folderElement.getParent();
        if (parent != null) {
            result.put(PARENT_ID, String.valueOf(parent.getObjectID()));
        }

        if (folderElement instanceof TimeLevel) {
            TimeLevel timeLevel = (TimeLevel) folderElement;
            MonthRange usable = timeLevel.getUsableMonthRange();
            result.put(FIRST_MONTH, formatMonth(usable.getFirstMonth()));
            result.put(LAST_MONTH, formatMonth(usable.getLastMonth()));
            result.put(IS_CLOSED, timeLevel.isClosed());
            result.put(IS_ARCHIVED, timeLevel.isArchived());
            result.put(STYLE, timeLevel.isActualTimeLevel() ? DataLevelStyle.actual.name() : DataLevelStyle.planning.name());
            result.put(IS_SELECTABLE, true);
        } else {
            assert folderElement instanceof Folder : "Can't convert instances of class " + folderElement.getClass().getName();

            result.put(STYLE, DataLevelStyle.folder.name());
            result.put(IS_SELECTABLE, false);

            ArrayNode children = objectMapper.createArrayNode();
            ((Folder) folderElement).getChildren().stream().filter(treeFilter).forEach(child ->
                    children.add(createNode(objectMapper, child, treeFilter))
            );
            result.set(CHILDREN, children);
        }

        // Runs for every node, so each node, folders included, carries a flags array that stays
        // empty unless addWarnings adds to it.
        addWarnings(folderElement, result.putArray(FLAGS));

        return result;
    }

    /**
     * Adds at most one entry, the string hasWarnings. It does so only for a TimeLevel that is
     * neither archived nor closed and is either unsynchronized or still has an open month, so
     * folders never get flags. Example: a synchronized level with an open month is flagged, and an
     * unsynchronized level is flagged even with no open months.
     */
    private static void addWarnings(FolderElement folderElement, ArrayNode target) {
        if (folderElement instanceof TimeLevel) {
            TimeLevel timeLevel = (TimeLevel) folderElement;
            if (timeLevel.isArchived() || timeLevel.isClosed()) {
                // Archived or closed TimeLevels have no warnings.
                return;
            }

            // The cast relies on the state registered for StateType.TimeLevelOpenMonths being a
            // TimeLevelStateOpenMonths.
            TimeLevelStateOpenMonths state = (TimeLevelStateOpenMonths) SummaRoot.current().getStateModel().getState(StateType.TimeLevelOpenMonths);
            if (timeLevel.getSyncState().isSynchronized() && !state.hasTimeLevelOpenMonth(timeLevel)) {
                // The TimeLevel is synchronized and doesn't have any open months.
                return;
            }

            target.add(HAS_WARNINGS);
        }
    }

    @NotNull
    private static String formatMonth(@NotNull Month month) {
        // The year is printed as is and the month is zero-padded to two digits, so month 3 yields
        // year-03 and month 11 yields year-11.
        return String.format("%s-%02d", month.getYear(), month.getMonthOfYear());
    }

    private enum DataLevelStyle {
        folder, actual, planning
    }

}
