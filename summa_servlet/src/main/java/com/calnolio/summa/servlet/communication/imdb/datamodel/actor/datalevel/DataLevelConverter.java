/*
 * Maps time-level model objects and tree nodes to API values. convert turns a TimeLevel into an
 * ActualDataLevel or a PlanningDataLevel. It carries over the first and last month of the level's
 * month range and, for planning levels, a state and a sync flag. convertNode and toNamedRef build
 * NamedRef entries and choose an actual, planning or folder ref by the node's or element's type.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.datalevel;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.document.attribute.Image;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.datalevel.ActualDataLevel;
import com.calnolio.fi_api.datalevel.ActualDataLevelRef;
import com.calnolio.fi_api.datalevel.DataLevel;
import com.calnolio.fi_api.datalevel.PlanningDataLevel;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.fi_api.datalevel.State;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevelElement;
import com.calnolio.summa.database.model.datalevel.TimeLevelFolder;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.ActorErrorWrapperUtil;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.RowFormat;

import org.jetbrains.annotations.NotNull;

public final class DataLevelConverter {

    private DataLevelConverter() { /* No instance required */ }

    @NotNull
    public static DataLevel convert(@NotNull Identifiable identifiable) {
        // Only TimeLevel instances can be converted; anything else throws an ActorRuntimeException
        // carrying a bad-request failure.
        if (identifiable instanceof TimeLevel) {
            @NotNull TimeLevel timeLevel = (TimeLevel) identifiable;
            Month fromTimeLevelMonth = timeLevel.getMonthRange().getFirstMonth();
            Month toTimeLevelMonth = timeLevel.getMonthRange().getLastMonth();
            // Both ends are copied as year and month-of-year pairs, so the interval covers the
            // whole month range, both ends included.
            MonthOfYear fromMonth = MonthOfYear.of(fromTimeLevelMonth.getYear(), fromTimeLevelMonth.getMonthOfYear());
            MonthOfYear toMonth = MonthOfYear.of(toTimeLevelMonth.getYear(), toTimeLevelMonth.getMonthOfYear());

            if (timeLevel.isActualTimeLevel()) {
                // Object creation goes through wrapObjectCreation with Failure::badRequest as the
                // failure factory, so a rejected value surfaces as an actor failure.
                return ActorErrorWrapperUtil.wrapObjectCreation(
                    () -> new ActualDataLevel(
                            ActualDataLevelRef.of(timeLevel.getObjectID()),
                            identifiable.getName().stringValue(),
                            MonthOfYearInterval.of(fromMonth, toMonth)),
                    Failure::badRequest);
            } else {
                State state;
                // The checks run in order: a level that is both closed and archived is LOCKED, and
                // only a level that is neither is OPEN.
                if (timeLevel.isClosed()) {
                    state = State.LOCKED;
                } else if (timeLevel.isArchived()) {
                    state = State.ARCHIVED;
                } else {
                    state = State.OPEN;
                }

                return ActorErrorWrapperUtil.wrapObjectCreation(
                    () -> new PlanningDataLevel(
                            PlanningDataLevelRef.of(timeLevel.getObjectID()),
                            identifiable.getName().stringValue(),
                            MonthOfYearInterval.of(fromMonth, toMonth),
                            state,
                            timeLevel.getSyncState().isSynchronized()),
                    Failure::badRequest);
            }
        } else {
            throw new ActorRuntimeException(Failure.badRequest(
                    "unknown type: " + identifiable));
        }
    }

    public static NamedRef convertNode(@NotNull TreeDataNode node) {
        final long objectID = node.getObjectID();
        // Display text is rendered from the node's name data through the current display format
        // context.
        final String text = DisplayDataFormatContextManager.toDisplayString(node.getNameData());
        final Image image = DocumentSugar.createIconSource(node.getSymbol());
        final int rowFormatID = node.getRowFormatID();
        final NamedRef result;

        // Only TimeLevelTreeDataNode entries become data level refs. Every other node, including
        // folders and the synthetic root, gets a FolderRef with the same object ID.
        if (node instanceof TimeLevelTreeDataNode) {
            if (((TimeLevelTreeDataNode) node).isActualTimeLevel()) {
                result = NamedRef.of(ActualDataLevelRef.of(objectID), text, image, rowFormatID);
            } else {
                result = NamedRef.of(PlanningDataLevelRef.of(objectID), text, image, rowFormatID);
            }
        } else {
            result = NamedRef.of(FolderRef.of(objectID), text, image, rowFormatID);
        }

        return result;
    }

    static NamedRef toNamedRef(Identifiable identifiable) {
        // The cast requires a TimeLevelElement; any other Identifiable throws ClassCastException.
        final TimeLevelElement element = (TimeLevelElement) identifiable;
        final String text = DisplayDataFormatContextManager.toDisplayString(element.getNameData());
        final Image image = DocumentSugar.createIconSource(element.getSymbol());
        // The defaults are a folder ref and blue content formatting. They remain only for elements
        // that are neither a TimeLevel nor a TimeLevelFolder.
        int rowFormatID = RowFormat.FORMAT_CONTENT_BLUE.getRowFormatID();
        Ref ref = FolderRef.of(element.getObjectID());

        if (element instanceof TimeLevel) {
            rowFormatID = ((TimeLevel) element).getRowFormatID();
            // The subclass decides here, whereas convert asks the level through isActualTimeLevel.
            if (element instanceof ActualTimeLevel) {
                ref = ActualDataLevelRef.of(element.getObjectID());
            } else {
                ref = PlanningDataLevelRef.of(element.getObjectID());
            }
        } else if (element instanceof TimeLevelFolder) {
            rowFormatID = ((TimeLevelFolder) element).getRowFormatID();
        }

        return NamedRef.of(ref, text, image, rowFormatID);
    }
}
