/*
 * Fills the state report for business events whose configuration is invalid, as a singleton used
 * through StateReportBuilder's dispatch on node type. Time-level and financial-area nodes get only
 * a headline, whose wording also names consolidation areas when the license flag is on.
 * Value-listener nodes get a fixed headline plus a document holding the message of the business
 * event state, when there is one.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

class InvalidBusinessEventConfigState extends StateReportBuilder {
    static final ReportPanelFiller INSTANCE = new InvalidBusinessEventConfigState();

    private InvalidBusinessEventConfigState() {}

    @Override
    protected Data getTimeLevelHeadline() {
        if (isFIConsolidation2Enabled()) {
            return UIText.DE("In folgenden Buchungskreisen oder Konsolidierungskreisen sind Geschäftsvorfälle mit ungültiger Konfiguration vorhanden:");
        }
        return UIText.DE("In folgenden Buchungskreisen sind Geschäftsvorfälle mit einer ungültigen Konfiguration vorhanden:");
    }

    @Override
    protected @NotNull Data getFinancialAreaHeadline() {
        if (isFIConsolidation2Enabled()) {
            return UIText.DE("In diesem Buchungskreis oder Konsolidierungskreis sind folgende Geschäftsvorfälle mit ungültiger Konfiguration vorhanden:");
        }
        return UIText.DE("In diesem Buchungskreis sind folgende Geschäftsvorfälle mit einer ungültigen Konfiguration vorhanden:");
    }
    
    /**
     * This state has no time-level action; the null stored under the hyperlink key makes the panel
     * hide its link.
     */
    protected UserAction getAdditionalTimeLevelHyperlinkAction(UIContext uicontext, long oJID){
        return null;
    }

    protected void fillValueListenerStateReport(StateReportPanelModel model, UIContext context, IdentifiableStateTreeDataNode statenode) {
        model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("Die Konfiguration des Geschäftsvorfalls ist ungültig."));
        model.putValue(StateReportPanelModel.MEDIA_DOCUMENT_KEY, buildMessageDocument(statenode));
    }

    /**
     * Reads the BusinessEventState kept as the node's default user object. Only a message state
     * carries text, so any other state yields null, and the panel then shows the printable
     * document if one is set or hides the content area.
     */
    private MediaDocument buildMessageDocument(IdentifiableStateTreeDataNode statenode) {
        BusinessEventState state = (BusinessEventState) statenode.getUserObject("defaultUserObject");
        if (state.isMessageState()) {
            BusinessEventState.MessageBusinessEventState messageState = (BusinessEventState.MessageBusinessEventState) state;

            MediaDocument document = new MediaDocument();
            document.addBlock(new ParagraphBlock(new TextContent(messageState.getMessage())));
            return document;
        }

        return null;
    }
}
