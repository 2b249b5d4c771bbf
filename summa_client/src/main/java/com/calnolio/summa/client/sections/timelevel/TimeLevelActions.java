/*
 * Static entry points for time level work: synchronising one planning time level, synchronising
 * all of them through a user action, and changing a time level's month range. Each server call
 * runs through ServerAccessUIUtil with a status message, a task key and a
 * SchedulableServletRequestAbortController, and that same controller is passed to the servlet
 * lookup. A ServerAccessException is shown as an error message in the calling context. Changing
 * the month range asks for a new range in a dialog and warns before content is deleted or the
 * start month moves. It then writes the range to the server and refreshes the detail panel.
 */
package com.calnolio.summa.client.sections.timelevel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.client.sections.timelevel.dialogs.ChooseMonthRangeDialogCreator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

public final class TimeLevelActions
{
    private TimeLevelActions()
    {
    }

    /**
     * Synchronises the given time level, sending its ID with the flag set to true, under the
     * TIME_LEVEL_SYNCHRONISATION status key.
     */
    public static void doActionSynchronizeTimeLevel(final DetailPanelContext context, final long timeLevelID)
    {
        try
        {
            final SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(context);
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(
                context,
                (ServerAccessRunnable) () -> ((TimeLevelSyncServlet) ServletAccess.get(TimeLevelSyncServlet.class, controller))
                    .executeSynchronizePlanningTimeLevel(new SynchronizeTimeLevelParameter(timeLevelID, true)),
                UIText.DE("Die Plan-Datenebene wird synchronisiert..."),
                "TIME_LEVEL_SYNCHRONISATION",
                controller);
        }
        catch (ServerAccessException e)
        {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }

    /**
     * User action that synchronises all planning time levels and shows the document the server
     * returns.
     */
    public static class SynchronizeAllPlanningTLUserAction extends ClientUserAction
    {
        public enum Source
        {
            TIME_LEVEL_TOOLBAR,
            STATE_FOLDER;
        }

        public SynchronizeAllPlanningTLUserAction(UIContext _context, Source _source)
        {
            super(_context, UIText.DE("Alle Plan-Datenebenen synchronisieren"));
        }

        @Override
        protected void doExecute(ActionEvent _evt)
        {
            try
            {
                final SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(getUIContext());
                // The request is sent as the SYNCHRONIZE_ALL_TIME_LEVELS delayed-execution type,
                // titled like the action itself.
                ServerAccessCall<MediaDocument> call = () -> ((TimeLevelSyncServlet) ServletAccess.get(TimeLevelSyncServlet.class, controller))
                    .executeSynchronizeAllPlanningTimeLevels(
                        new SchedulableRequestMethodParameter(
                            DelayedExecutionConfigurationType.SYNCHRONIZE_ALL_TIME_LEVELS,
                            UIText.DE("Alle Plan-Datenebenen synchronisieren")));
                MediaDocument result = ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(
                    getUIContext(),
                    call,
                    UIText.DE("Die Plan-Datenebene wird synchronisiert..."),
                    "TIME_LEVEL_SYNCHRONISATION",
                    controller);
                try
                {
                    // Only a non-null document is shown, in a 400 by 350 information dialog whose
                    // source links use the default hyperlink handler.
                    if (result != null)
                    {
                        MediaDocumentDialogCreator.showDialog(
                            getUIContext().getXWindow(),
                            getUIContext(),
                            UIText.DE("Information"),
                            result,
                            new DefaultMediaDocumentSourceHyperlinkHandler(),
                            400,
                            350,
                            true);
                    }
                }
                catch (ServerAccessException e)
                {
                    // Rethrown to the outer catch, which shows the error in this action's UI
                    // context.
                    throw unwrapServerAccessException(e);
                }

            }
            catch (ServerAccessException e)
            {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
            }
        }
    }

    /**
     * Returns the given exception unchanged.
     */
    private static ServerAccessException unwrapServerAccessException(ServerAccessException _e)
    {
        return _e;
    }

    /**
     * Asks for a new month range for the time level held in the model's "monthRange" entry. After
     * confirmation it writes the range to the server. For double-entry time levels the range is
     * capped, and the dialog receives false as its last argument; other time levels pass true.
     */
    public static void changeMonthRange(DPSectionModel _model, DetailPanelContext _context, boolean _isDoubleEntryTL)
    {
        // Without the double-entry cap, any range up to the global maximum may be chosen.
        MonthRange maxAllowedMonthRange = DimensionAccess.MAX_MONTHRANGE;
        if (_isDoubleEntryTL)
        {
            // For double-entry time levels the range may run from the global first month up to the
            // first usable month of the planning time levels.
            Month firstUsableMonthOfPlanningTimeLevels = DimensionAccess.getInstance().calculateFirstUsableMonthOfPlanningTimeLevels();
            if (firstUsableMonthOfPlanningTimeLevels == null)
            {
                // When no first usable month can be calculated, a fixed far-off month serves as
                // the upper bound.
                firstUsableMonthOfPlanningTimeLevels = Month.create(2099, 12);
            }
            maxAllowedMonthRange =
                PeriodFactory.createMonthRange(
                    DimensionAccess.MAX_MONTHRANGE.getFirstMonth(),
                    firstUsableMonthOfPlanningTimeLevels);
        }

        ChooseMonthRangeDialogCreator.Result dialogResult =
            ChooseMonthRangeDialogCreator.showDialog(
                _context.getUiContainer(),
                _context,
                (MonthRange) _model.get("monthRange"),
                maxAllowedMonthRange,
                !_isDoubleEntryTL);
        // Cancelling leaves the model and the server untouched.
        if (dialogResult.wasDialogCanceled())
        {
            return;
        }

        MonthRange newMonthRange =
            dialogResult.getChosenMonthRange();

        // If the model has no range yet, nothing is checked or written, even when a range was
        // chosen.
        MonthRange oldMonthRange = (MonthRange) _model.get("monthRange");
        if (oldMonthRange != null)
        {
            boolean tlContentRemoved = false;
            boolean monthRangeChanged = false;
            boolean startMonthChanged = false;
            // Choosing no range counts both as removing all content and as a change.
            if (newMonthRange == null)
            {
                tlContentRemoved = true;
                monthRangeChanged = true;
            }
            else
            {
                // Example for a time level that is not double-entry: old range Jan–Dec, new range
                // Mar–Dec. The new range does not contain the old one, so content is removed. The
                // ranges differ, so the range has changed. The first months differ, so the start
                // month has changed.
                tlContentRemoved = !newMonthRange.contains(oldMonthRange);
                monthRangeChanged = !newMonthRange.equals(oldMonthRange);
                // A moved start month only matters for time levels that are not double-entry,
                // because those are resynchronised.
                startMonthChanged = !_isDoubleEntryTL && !newMonthRange.getFirstMonth().equals(oldMonthRange.getFirstMonth());
            }
            // Only a shrink or a moved start asks for confirmation. Moving just the end month
            // later keeps the old range contained and the start unchanged, so no question is
            // asked.
            if (tlContentRemoved || startMonthChanged)
            {
                UITextBlockGlobalBuilder warning = UITextBlockGlobalBuilder.create();
                if (tlContentRemoved)
                {
                    warning
                        .append(
                            UIText.DE(
                                "Sämtliche Geschäftsvorfälle, die außerhalb des neuen Zeitraums liegen, werden "
                                + "unwiderruflich gelöscht."))
                        .appendLine();
                }
                if (startMonthChanged)
                {
                    warning
                        .append(UIText.DE("Der Startmonat der Datenebene hat sich geändert, die Datenebene wird neu synchronisiert."))
                        .appendLine();
                }
                warning
                    .append(UIText.DE("Möchten Sie wirklich fortfahren?"));
                // When both apply, the start-month title wins, and the message lists both
                // warnings.
                if (!LNOptionPane.showYesNoDialog(
                    _context.getUiContainer(),
                    startMonthChanged
                        ? UIText.DE("Startmonat der Datenebene verändert")
                        : UIText.DE("Zeitraum verschoben oder verkleinert"),
                    warning.toUITextBlock()))
                {
                    // A "no" answer stops before anything is written.
                    return;
                }
            }
            // An unchanged range skips the server call entirely.
            if (monthRangeChanged)
            {
                setTimeLevelMonthRange(_context, newMonthRange);
            }
        }
    }

    /**
     * Writes the range for the explorer node currently shown in the context, converting it to the
     * legacy month interval type. The current explorer node must be an IdentifiableView, because
     * it is cast before the call.
     */
    private static void setTimeLevelMonthRange(final DetailPanelContext _context, final MonthRange _monthRange)
    {
        final IdentifiableView timeLevel = (IdentifiableView) _context.getCurrentExplorerNode();
        try
        {
            final SchedulableServletRequestAbortController controller = new SchedulableServletRequestAbortController(_context);
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(
                _context,
                (ServerAccessRunnable) () -> {
                    SetTimeLevelIntervalParameter parameter =
                        new SetTimeLevelIntervalParameter(
                            timeLevel.getObjectID(),
                            LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(_monthRange));
                    ((TimeLevelServlet) ServletAccess.get(TimeLevelServlet.class, controller)).executeWritingSetMonthInterval(parameter);
                },
                UIText.DE("Der Zeitraum der Datenebene wird angepasst..."),
                "TIME_LEVEL_SET_MONTH_RANGE",
                controller);
            // the panel shows, and the next change starts from, the range the server now holds
            _context.refreshDetailPanel();
        }
        catch (ServerAccessException e)
        {
            // On failure the panel is not refreshed and keeps showing the previous range.
            ServerAccessUIUtil.showErrorMessage(_context, e);
        }
    }
}
