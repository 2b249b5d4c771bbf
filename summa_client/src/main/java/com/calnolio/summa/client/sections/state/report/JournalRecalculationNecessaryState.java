/*
 * Fills the state report for dependent business events whose calculation basis is out of date, as
 * a singleton reached through StateReportBuilder's dispatch on node type. Time-level nodes get a
 * headline and a link that revalidates the whole time level by its object ID; financial-area nodes
 * get only the headline; a single value-listener node gets a headline, a fixed explanatory
 * paragraph and a link that revalidates that node.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

class JournalRecalculationNecessaryState extends StateReportBuilder {
    static final ReportPanelFiller INSTANCE = new JournalRecalculationNecessaryState();

    private JournalRecalculationNecessaryState() {}

    @Override
    protected Data getTimeLevelHeadline() {
        // The license flag only widens the wording to mention consolidation areas; the report
        // content is the same either way.
        if (isFIConsolidation2Enabled()) {
            return UIText.DE("In folgenden Buchungskreisen oder Konsolidierungskreisen sind abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage vorhanden:");
        }
        return UIText.DE("In folgenden Buchungskreisen sind abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage vorhanden:");
    }

    @Override
    protected Data getFinancialAreaHeadline() {
        if (isFIConsolidation2Enabled()) {
            return UIText.DE("In diesem Buchungskreis oder Konsolidierungskreis sind folgende abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage vorhanden:");
        }
        return UIText.DE("In diesem Buchungskreis sind folgende abhängige Geschäftsvorfälle mit veralteter Berechnungsgrundlage vorhanden:");
    }

    @Override
    protected UserAction getAdditionalTimeLevelHyperlinkAction(UIContext uicontext, long oJID) {
        return new RevalidationActions.RevalidateTimeLevelAction(uicontext, oJID);
    }

    @Override
    protected void fillValueListenerStateReport(StateReportPanelModel model, UIContext context, IdentifiableStateTreeDataNode statenode) {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("Die Berechnungsgrundlage des Geschäftsvorfalls ist veraltet."));
        model.putValue(StateReportPanelModel.MEDIA_DOCUMENT_KEY, buildCalculationChangedDocument());
        model.putValue(StateReportPanelModel.HYPERLINK_KEY, new RevalidationActions.RevalidateValueAction(context, statenode));
    }

    /**
     * Builds a new document on every call, so each model fill gets its own instance.
     */
    private MediaDocument buildCalculationChangedDocument() {
        MediaDocument document = new MediaDocument();
        document.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Seit der letzten Neuberechnung des Geschäftsvorfalls hat sich die Berechnungsgrundlage geändert."))));
        return document;
    }
}
