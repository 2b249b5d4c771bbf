/*
 * Fills the report for open periods in the original time level that lie before the plan time level
 * starts. The headline and the one-paragraph document are fixed texts that do not depend on the
 * node. The hyperlink is an action that asks the state servlet for the audit trail root folder
 * navigation point and navigates there. If the server call fails, the action shows the error in
 * the UI context instead.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * Assembles a report for a state tree data node that represents opened
 * original time level periods before the start of the current plan time level.
 */
class OpenPeriodsReportFiller implements ReportPanelFiller {

    /**
     * Single shared instance; the filler holds no state, so one object serves every node.
     */
    static final ReportPanelFiller INSTANCE = new OpenPeriodsReportFiller();

    private OpenPeriodsReportFiller(){}

    @Override
    public void fillReportPanelModel(StateReportPanelModel panelModel, UIContext uiContext, IdentifiableStateTreeDataNode dataNode) {

        // The dataNode argument is never read, so every open-periods node gets the same report.
        panelModel.putValue("keyHeadLine", UIText.DE("Geöffnete Perioden in der Ist-Datenebene vor Beginn der Plan-Datenebene"));
        panelModel.putValue("keyMediaDocument", buildOpenPeriodsDocument());
        panelModel.putValue("keyHyperlink", new OpenAuditTrailsAction(uiContext));
    }

    private MediaDocument buildOpenPeriodsDocument() {

        // A new document is built on every call, so two panels never share one document instance.
        final MediaDocument theMediaDocument = new MediaDocument();

        theMediaDocument.addBlock(new ParagraphBlock(new TextContent(UIText.DE("In der Ist-Datenebene sind Perioden vor Beginn dieser Datenebene geöffnet. Es besteht die Möglichkeit, dass die Ist-Datenebene vor Beginn dieser Datenebene geändert wird und diese Datenebene dadurch nicht mehr mit der Ist-Datenebene synchronisiert wäre."))));

        return theMediaDocument;
    }

    /**
     * Navigates to the audit trail root folder, where the time level periods
     * can be edited.
     */
    private static class OpenAuditTrailsAction extends ClientUserAction {

        private OpenAuditTrailsAction(final UIContext uiContext) {
            super(uiContext, UIText.DE("Arbeitsbereich Audit-Trails öffnen"));
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {

            try {

                // The navigation point is read from the server each time the action runs, using
                // the fixed argument shown. A ServerAccessException thrown here skips the
                // navigateTo call.
                final NavigationPoint navigationPoint = ServletAccess.get(StateServlet.class).readAuditTrailRootFolderNavigationPoint(1201L);
                getUIContext().navigateTo(navigationPoint);

            } catch (ServerAccessException sae) {
                // The error is shown rather than rethrown, so doExecute returns normally after
                // displaying it.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
            }
        }
    }
}
