/*
 * Decides whether the employee form section is hidden, read-only or writable, using the role,
 * phase, phase state, HR flags and blocked flag held in the model. It also builds the document
 * shown when access is denied. getDPSectionMode tests its rules in a fixed order: no-access first,
 * then explicit write cases, then explicit read cases, and finally the inherited default with a
 * sign-phase downgrade. When the model allows unblocking, the denial document carries a hyperlink.
 * Its handler asks the server to unblock the form of the current explorer node. isHR is public and
 * static, so other panel models can apply the same HR test.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel.DPSectionMode;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

/**
 * Section model for an employee form, deciding the access mode from role, phase and phase state.
 */
public class EmployeeFormDPSectionModel extends DefaultDPSectionModel {

    /**
     * Shared by the hyperlink text in the denial message and the title of the error dialog shown
     * when unblocking fails.
     */
    private static UIText unblockTitle = UIText.DE("Gesprächsformular entsperren");

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public DPSectionMode getDPSectionMode() {

        // The casts assume the model holds values of these exact types under these keys. The later
        // branches call methods on role, phase and phaseState, so those values are expected to be
        // present.
        EmployeeRole role = (EmployeeRole) getValue("role");
        Phase phase = (Phase) getValue("phase");
        PhaseState phaseState = (PhaseState) getValue("phaseState");
        // Computed once because the no-access and read-access rules below both depend on it.
        boolean isHR = isHR(this);

        // Because this test runs first, a blocked form is hidden even from HR and master editors.
        // A user with role NONE is shut out only when isHR is false; for example, role NONE with
        // isHR true on an unblocked form falls through to the later rules. The write rules are
        // tested before the read rules, so a case matching both gets write access.
        if ((role == EmployeeRole.NONE && !isHR) || isFormBlocked()) {
            // no access
            return DPSectionMode.NO_ACCESS;
        } else if (phase == Phase.TEAM_L && phaseState == PhaseState.FINISHED && role == EmployeeRole.SUPERVISOR && SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION)
                || phase == Phase.SIGN && !phaseState.equals(PhaseState.FINISHED) && isCurrentUserMasterEditor()) {
            // write access
            return DPSectionMode.WRITE_ACCESS;
        } else if (role == EmployeeRole.FOUR_EYES_SUPERVISOR && !isHR ||
                   role == EmployeeRole.EMPLOYEE && !isHR && phase.between(Phase.TEAM_L, Phase.TALK) ||
                   role.isEditor() && !isHR && (phase == Phase.INIT || phaseState.equals(PhaseState.FINISHED))) {
            // read access
            return DPSectionMode.READ_ACCESS;
        } else {
            // phase does not match. apply default access rules
            DPSectionMode result = super.getDPSectionMode();
            // This step only narrows the inherited result, never widens it. For example, phase
            // SIGN with state FINISHED and a default of WRITE_ACCESS becomes READ_ACCESS. A master
            // editor in an unfinished sign phase never reaches this point because the write rule
            // above already matched.
            if (result == DPSectionMode.WRITE_ACCESS && phase == Phase.SIGN) {
                // read only access in sign phase if the phase is finished or the role is no editor
                if (phaseState == PhaseState.FINISHED || !role.isEditor()) {
                    result = DPSectionMode.READ_ACCESS;
                }
            }
            return result;
        }
    }

    @Override
    public MediaDocumentSourceHyperlinkHandler getAccessDeniedHyperlinkHandler() {
        // A new handler is returned on each call. It ignores which hyperlink was clicked, so any
        // link in the denial document triggers the unblock.
        return new UnblockHyperlinkHandler();
    }

    @Override
    public MediaDocument getAccessDeniedMediaDocument() {
        MediaDocument md = new MediaDocument();
        // The cast unboxes, so "isUnblockingAllowed" must hold a Boolean. The true branch explains
        // the change of supervisor and offers the unblock link; the false branch shows a single
        // plain paragraph.
        if ((Boolean) getValue("isUnblockingAllowed")) {
            ParagraphBlock paragraphBlock = new ParagraphBlock();
            paragraphBlock.addContent(new TextContent(UIText.DE("Das Gesprächsformular ist für die angegebene primäre Führungskraft nicht einsehbar, da ein Wechsel der primären Führungskraft stattgefunden hat.")));
            paragraphBlock.setParagraphStyleID("p_h_center");
            md.addBlock(paragraphBlock);

            // The text between the hyperlink tags becomes the unblock title. PhraseTokenizer pairs
            // that tagged span with the one HyperlinkContent in the array, whose target is
            // "unblock".
            UIText msg = UIText.textDE("Mit <hyperlink>%1</hyperlink> bestätigen Sie den Wechsel der primären Führungskraft und geben das Gesprächsformular für die neue primäre Führungskraft frei.")
                        .param("%1", unblockTitle)
                        .build();
            HyperlinkContent hyperlinkTitle = new HyperlinkContent(unblockTitle, "unblock");
            ParagraphBlock pb = new PhraseTokenizer(msg, new HyperlinkContent[] { hyperlinkTitle }).createParagraphBlock();
            pb.setParagraphStyleID("p_h_center");
            md.addBlock(pb);

        } else {
            ParagraphBlock paragraphBlock = new ParagraphBlock();
            UIText msg;
            // For a blocked form, the message names the previous team lead, read from the model,
            // as a contact. Any other denial gets only the short generic text.
            if (isFormBlocked()) {
                msg = UIText.textDE("Das Gesprächsformular ist für Sie derzeit nicht einsehbar, da ein Wechsel der primären Führungskraft stattgefunden hat. Bitte wenden Sie sich an TeamHR oder %1, um das Gesprächsformular entsperren zu lassen.")
                            .param("%1", (Data) getValue("previousTeamLead"))
                            .build();
            } else {
                msg = UIText.DE("Kein Zugriff!");
            }

            paragraphBlock.addContent(new TextContent(msg));
            paragraphBlock.setParagraphStyleID("p_h_center");
            md.addBlock(paragraphBlock);
        }

        return md;
    }

    /**
     * Tests if the current user acts as HR for the form: either a master editor with full rights,
     * or a user with {@link SummaPermissions#EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION} if the model is not flagged as HR employee.
     *
     * @return true if the user acts as HR, false otherwise
     */
    public static boolean isHR(PanelModel model) {
        // Example: for a form flagged as an HR employee's, a user who has the HR permission but is
        // not a master editor gets false. Only a master editor counts as HR for such a form.
        boolean isFormHR = (Boolean) model.getValue("isHREmployee");
        boolean hasPermission = SecurityManager.current().hasPermission(SummaPermissions.EMPLOYEE_FORM_HUMAN_RESOURCE_PERMISSION);
        return isCurrentUserMasterEditor() || (!isFormHR && hasPermission);
    }

    private boolean isFormBlocked() {
        return (Boolean) getValue("isFormBlocked");
    }

    /**
     * Static so that the static isHR can use it, as well as the instance rules in
     * getDPSectionMode.
     */
    private static boolean isCurrentUserMasterEditor() {
        return getSarahAccessBridge().getUser().isMasterAndEditorWithFullRights();
    }

    /**
     * {@link MediaDocumentSourceHyperlinkHandler} that executes {@link AdamMiscServlet#executeWritingUnblockEmployeeForm} for the current explorer node.
     */
    private class UnblockHyperlinkHandler implements MediaDocumentSourceHyperlinkHandler {
        @Override
        public boolean isHyperlinkNavigationAvailable() {
            return true;
        }

        @Override
        public void handleHyperlink(UIContext context, String hyperlink) {
            // the employee shown in the current explorer node
            IdentifiableView employeeOfThisDPS = getCurrentExplorerNode();
            // The node must be present, because getObjectID is called on it below. The assert
            // checks this only when assertions are enabled.
            assert (employeeOfThisDPS != null);
            try {
                // call unblock method in servlet
                AdamMiscServlet localService = ServletAccess.get(AdamMiscServlet.class);
                // A ServerAccessException is not propagated. It is shown in an exception dialog
                // titled with the unblock title, together with its message and throwable.
                localService.executeWritingUnblockEmployeeForm(employeeOfThisDPS.getObjectID());
            } catch (ServerAccessException e) {
                LNExceptionDialogCreator.newDialog(getContext())
                                        .withTitle(unblockTitle)
                                        .withMessage(LNException.getMessageDataFrom(e))
                                        .withThrowable(e)
                                        .show();
            }
        }
    }
}
