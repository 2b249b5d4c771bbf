package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Filler for the state of tasks planned for delayed execution (scheduled tasks). A single
 * planned task can be removed through the report's link. It is a singleton.
 */
final class ScheduledTaskReportBuilder extends StateReportBuilder {
    static final ReportPanelFiller INSTANCE = new ScheduledTaskReportBuilder();

    private ScheduledTaskReportBuilder() {
    }

    @Override
    protected Data getTimeLevelHeadline() {
        return UIText.DE("In folgenden Bereichen sind Aufgaben zur verzögerten Ausführung geplant:");
    }

    @Override
    protected @NotNull Data getFinancialAreaHeadline() {
        return UIText.DE("In diesem Bereich sind folgende Aufgaben zur verzögerten Ausführung geplant:");
    }

    /** Time levels get no extra link. */
    @Override
    protected UserAction getAdditionalTimeLevelHyperlinkAction(UIContext uicontext, long oJID) {
        return null;
    }

    /** A planned task: a fixed headline, the task's name as the document, and a link that removes the task. */
    @Override
    protected void fillValueListenerStateReport(StateReportPanelModel model, UIContext context, IdentifiableStateTreeDataNode statenode) {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("Diese Aufgabe ist zur verzögerten Ausführung geplant."));
        MediaDocument document = new MediaDocument();
        document.addBlock(new ParagraphBlock(new TextContent(String.valueOf(statenode.getName()))));
        model.putValue(StateReportPanelModel.MEDIA_DOCUMENT_KEY, document);
        model.putValue(StateReportPanelModel.HYPERLINK_KEY, new DelayedTaskActions.DeletePlannedTaskAction(context, statenode.getObjectID()));
    }
}
