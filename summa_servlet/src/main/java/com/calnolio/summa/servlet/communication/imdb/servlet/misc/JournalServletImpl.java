/*
 * Serves journal requests from the client. It checks whether selected items share a journal or
 * financial area, closes business events, runs saved report searches, moves or copies journal
 * elements into a folder, builds booking blue sheet trees and creates journal folders. Each method
 * resolves object IDs through IdentifiableManager.current() and casts the result to the type it
 * needs, so an object of the wrong kind fails with a ClassCastException. Report, move and tree
 * work is handed to MyReportHelper, JournalCopyHelper and BookingBlueSheetTreeGenerator. Business
 * events are closed in the order set by the nested EventTimeComparator, which loads change events
 * for all of them in one batch.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalCopyHelper;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.MyReportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.servlet.communication.imdb.datamodel.BookingBlueSheetTreeGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.container.BookingBlueSheetTreeContainer;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class JournalServletImpl extends AbstractIMDBServlet implements JournalServlet {

    @Override
    public boolean readIsSameFinancialArea(long sourceID, long targetID) throws ServerAccessException {
        try {
            // The source must be a JournalFolder and the target a HistoricalRateJournalHandler.
            // Only a missing ID is wrapped into ServerAccessException; an object of the wrong type
            // surfaces as ClassCastException.
            JournalFolder folder = (JournalFolder) IdentifiableManager.current().getIdentifiable(sourceID);
            HistoricalRateJournalHandler historicalRateJournalHandler = (HistoricalRateJournalHandler) IdentifiableManager.current().getIdentifiable(targetID);
            FinancialArea sourceFA = folder.getJournal().getFinancialArea();
            FinancialArea targetFA = historicalRateJournalHandler.getJournal().getFinancialArea();
            // The financial areas of the two objects' journals are compared with equals, so the
            // result depends on FinancialArea's equality.
            return targetFA.equals(sourceFA);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public boolean readIsSameJournal(@NotNull List<IdentifiableView> sourceRefs, @NotNull List<IdentifiableView> targetRefs) {
        // Every reference is resolved in input order; an unknown ID raises the manager's runtime
        // exception, not a ServerAccessException.
        List<Identifiable> sourceEls = new ArrayList<>(sourceRefs.size());
        for (IdentifiableView sourceRef : sourceRefs) {
            sourceEls.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(sourceRef.getObjectID()));
        }
        List<Identifiable> targetEls = new ArrayList<>(targetRefs.size());
        for (IdentifiableView targetRef : targetRefs) {
            targetEls.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(targetRef.getObjectID()));
        }
        Journal source = JournalCopyHelper.getJournal(sourceEls);
        Journal target = JournalCopyHelper.getJournal(targetEls);
        // If JournalCopyHelper.getJournal yields null for either side, the answer is false, even
        // when both sides are null.
        return source != null && target != null && Util.equals(source, target);
    }

    @Override
    public void executeWritingCloseBusinessEvents(@NotNull List<IdentifiableView> refs) {
        // Each reference must name a BusinessEvent, otherwise the cast fails before any event has
        // been closed.
        List<BusinessEvent> events = new ArrayList<>(refs.size());
        for (IdentifiableView ref : refs) {
            events.add((BusinessEvent) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ref.getObjectID()));
        }
        // sort by time
        events.sort(new EventTimeComparator(events));
        // close by time-order
        events.forEach(BusinessEvent::close);
    }

    @Override
    @NotNull
    public List<TreeDataNode> readReportResult(@NotNull JournalKey timeLimits, @NotNull MyReportData myReportData, boolean withLimit) throws ServerAccessException {
        MyReportHelper helper;
        int maxNumberOfResults;
        try {
            helper = new MyReportHelper(myReportData, timeLimits);
            // With withLimit the search is capped at 100 results; otherwise -1 is passed to
            // search.
            maxNumberOfResults = withLimit ? 100 : -1;
        } catch (ServerAccessException e) {
            throw passThroughServerAccessException(e);
        }
        // Each found JournalElement becomes the TreeDataNode of its own view. The result is
        // collected into an ArrayList.
        return helper
            .search(maxNumberOfResults)
            .stream()
            .map(this::toTreeDataNode)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Synchronized on this servlet instance, so at most one call of this method runs at a time per
     * instance.
     */
    @Override
    @NotNull
    public synchronized Data executeWritingMove(long targetId, @NotNull List<IdentifiableView> sourceRefs, boolean copy, boolean keepOldFolder, boolean setInvestment) {
        JournalFolder targetFolder = (JournalFolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(targetId);
        List<JournalElement> sourceEls = new ArrayList<>(sourceRefs.size());
        for (IdentifiableView sourceRef : sourceRefs) {
            Identifiable source = IdentifiableManager.current().getIdentifiableThrowRuntimeException(sourceRef.getObjectID());
            // Sources that do not resolve to a JournalElement are skipped without error, so the
            // helper can receive fewer elements than there were references.
            if (source instanceof JournalElement) {
                sourceEls.add((JournalElement) source);
            }
        }
        // The controller links the copy helper to this servlet: isPleaseAbort forwards the
        // servlet's abort flag, and moveFailed decides what a failed event means for the call.
        return new JournalCopyHelper(new JournalCopyHelper.Controller() {
            @Override
            public boolean isPleaseAbort() {
                return JournalServletImpl.this.isPleaseAbort();
            }

            @Override
            public void moveFailed(BusinessEvent source, byte problem, @NotNull Data errorInfo) {
                try {
                    // For a move, a failure ends the call by throwing IllegalUserActionException
                    // carrying errorInfo. For a copy, the method returns normally and the failure
                    // is not reported here.
                    if (!copy) {
                        throw new IllegalUserActionException(errorInfo);
                    }

                } catch (IllegalUserActionException e) {
                    throw passThroughIllegalUserActionException(e);
                }
            }
        }).move(targetFolder, sourceEls, copy, keepOldFolder, setInvestment);
    }

    /**
     * Builds the tree for the given set of paths; withLimit is passed on unchanged.
     */
    @Override
    @NotNull
    public BookingBlueSheetTreeContainer readBookingBlueSheetTreeContainer(long accountInConsolidationPeriodId, long userReportId, @NotNull Set<Long> paths, boolean withLimit) {
        return BookingBlueSheetTreeGenerator.createContainer(accountInConsolidationPeriodId, userReportId, paths, withLimit);
    }

    /**
     * Builds the same kind of tree as the other overload, but the entries come from a
     * MyReportHelper built from the report data and time limit instead of from a path set.
     */
    @Override
    @NotNull
    public BookingBlueSheetTreeContainer readBookingBlueSheetTreeContainer(long accountInConsolidationPeriodId, long userReportId, @NotNull MyReportData myReportData, @NotNull JournalKey timeLimit, boolean withLimit) {
        return BookingBlueSheetTreeGenerator.createContainer(accountInConsolidationPeriodId, userReportId, new MyReportHelper(myReportData, timeLimit), withLimit);
    }

    @Override
    public IdentifiableView createJournalFolder(long parentId, Name name) throws ServerAccessException {
        try {
            // The parent is looked up after the new folder is created but before it is attached,
            // so a missing parent throws ServerAccessException with nothing attached.
            JournalFolder jf = new JournalFolder();
            JournalFolder pjf = (JournalFolder) IdentifiableManager.current().getIdentifiable(parentId);
            pjf.addChild(jf);
            // The name must be a NameData instance, or the cast fails after the folder has already
            // been added to the parent.
            jf.setName((NameData) name);
            return jf.createIdentifiableView();
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    /**
     * Relies on createIdentifiableView of a JournalElement returning a TreeDataNode; any other
     * view type fails the cast.
     */
    private TreeDataNode toTreeDataNode(JournalElement element) {
        return (TreeDataNode) element.createIdentifiableView();
    }

    /**
     * Returns its argument unchanged so that a catch block can rethrow it with throw.
     */
    private static ServerAccessException passThroughServerAccessException(ServerAccessException e) {
        return e;
    }

    private static IllegalUserActionException passThroughIllegalUserActionException(IllegalUserActionException e) {
        return e;
    }

    /**
     * Orders business events by the last entry of their first/last change event pair. Events that
     * are not ChangeEventOwners, or that have no entry, are ordered before the others.
     */
    private static final class EventTimeComparator implements Comparator<BusinessEvent> {
        /**
         * Maps each owner to its change event pair; index 1 holds the entry used for ordering. An
         * event missing from the map counts as having no changes.
         */
        Map<ChangeEventOwner, ChangeEvent[]> list;

        private EventTimeComparator(@NotNull List<BusinessEvent> events) {
            Set<ChangeEventOwner> owners = events.stream()
                .filter((event) -> event instanceof ChangeEventOwner)
                .map((event) -> (ChangeEventOwner) event).collect(Collectors.toSet());
            // One batch lookup for all owners happens while the comparator is built, so compare
            // itself only reads the map.
            this.list = ChangeEventManager.current().getFirstAndLastChangeEvents(owners);
        }

        @Override
        public int compare(BusinessEvent event, BusinessEvent event2) {
            // same
            if (event == event2) return 0;

            ChangeEvent[] event1Changes = null;
            ChangeEvent[] event2Changes = null;
            // Only ChangeEventOwner events are looked up; any other event counts as having no
            // changes.
            if (event instanceof ChangeEventOwner) {
                event1Changes = list.get(event);
            }
            if (event2 instanceof ChangeEventOwner) {
                event2Changes = list.get(event2);
            }

            // Example: events A with last change at t2, B with none and C at t1 sort as B, C, A.
            // List.sort is stable, so events without changes keep their input order among
            // themselves.
            if (event1Changes != null && event2Changes != null)
                // compare by the timestamp of the last change event
                return event1Changes[1].getTimeStamp().compareTo(event2Changes[1].getTimeStamp());
            else if (event1Changes == null && event2Changes == null)
                // no change events on either --> keep their order
                return 0;
            else
                // no change events --> that one is put before the other
                return event1Changes == null ? -1 : 1;
        }
    }
}
