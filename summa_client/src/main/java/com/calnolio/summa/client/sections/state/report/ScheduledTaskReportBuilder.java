package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;

import ln.base_data.i18n.UIText;

/**
 * Filler for the state of tasks planned for delayed execution (scheduled tasks), whose entries are the planned
 * tasks: a fixed headline, the task's name as the document, and a link that removes the task. It is a singleton.
 */
final class ScheduledTaskReportBuilder implements ReportPanelFiller {
    static final ReportPanelFiller INSTANCE = new ScheduledTaskReportBuilder();

    private ScheduledTaskReportBuilder() {
    }

    @Override
    public void fillReportPanelModel(StateReportPanelModel model, UIContext context, IdentifiableStateTreeDataNode statenode) {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("Diese Aufgabe ist zur verzögerten Ausführung geplant."));
        MediaDocument document = new MediaDocument();
        document.addBlock(new ParagraphBlock(new TextContent(String.valueOf(statenode.getName()))));
        model.putValue(StateReportPanelModel.MEDIA_DOCUMENT_KEY, document);
        model.putValue(StateReportPanelModel.HYPERLINK_KEY, new DelayedTaskActions.DeletePlannedTaskAction(context, statenode.getObjectID()));
    }
}
