/*
 * Signature section in which the employee and the team leader each sign by ticking a checkbox
 * bound to the model; listeners write or clear the matching timestamps. When a full-rights user
 * who is not the team leader ticks the team-leader box while the detail panel is editing,
 * JustificationDialog asks for a reason. That reason is stored, together with the current user as
 * signer, as the on-behalf justification. activate derives local flags from the model and
 * registers the listeners, deactivate removes them, and setUsable(true) refreshes the flags. A
 * supervisor can also have the employee sign by password: the employee's salt is fetched, the
 * password is hashed locally and the hash is sent to a servlet.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.PanelModelMediaDocumentSource;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamMiscServlet;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TranslatableTextContent;
import com.calnolio.lisa.panelwidgets.NameAndSymbolPanelLabel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.security.PasswordHash;
import com.calnolio.lisa.security.PasswordHashing;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.querydialogs.QueryDialogs;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignatureFormPanel extends RoleAwarePanel {

    /**
     * Shared by signerCaption and SignerLabel; it builds a caption containing the given user's
     * login name.
     */
    private static final Function<UserTreeDataNode, Data> captionFunction = (data) -> UIText.textDE("Unterschrift %1:").param("%1", Text.safeValueOf(data.getLoginName())).build();

    private final NameAndSymbolPanelLabel<UserTreeDataNode> signerCaption = new NameAndSymbolPanelLabel<>(captionFunction).caption();
    /**
     * Shows the caption for the on-behalf signer, or for the team leader when no such signer is
     * stored.
     */
    private final SignerLabel signerLabel;

    private final ExplanationsComponent explanations;

    private PanelCheckBox employeeSignedBox;
    private PanelCheckBox teamLSignedBox;
    private HTMLEditor justificationEditor;
    private final LNHyperlink passwordLink = new LNHyperlink(UIText.DE("Unterschrift per Kennwort"));
    private PanelLabel employeeTimestampLabel;
    private PanelLabel teamLTimestampLabel;
    /**
     * Team-leader timestamp captured by setUsable(true); updateTeamLTimestamp reuses it so that
     * re-ticking can restore the earlier time.
     */
    @Nullable
    private DateTime teamLSignedAt = null;

    /**
     * Set in activate: true for a full-rights master editor who is not the model's team leader.
     */
    private boolean hasFullRights = false;

    private boolean hasJustification = false;
    private boolean teamLSignedDirectly = false;

    private final ActionListener passwordListener = e -> showPasswordDialog();

    /**
     * On every change, the label follows the box and the timestamp becomes the current time or
     * null, so unticking and ticking again records a new time.
     */
    private PropertyChangeListener employeeSignedListener = e -> {
        employeeTimestampLabel.setVisible(employeeSignedBox.isSelected());
        model.set(key("employeeTimestamp"), employeeSignedBox.isSelected() ? DateTime.now() : null);
    };

    private PropertyChangeListener teamLSignedListener = e -> {
        // On ticking, the label is shown and the timestamp written before any justification is
        // asked for.
        if (Boolean.TRUE == e.getNewValue()) {
            teamLTimestampLabel.setVisible(true);
            updateTeamLTimestamp();

            // ask for a justification when a full-rights editor signs on behalf of the TeamL
            if (hasFullRights && !teamLSignedDirectly && isDetailPanelEditing() && model.get(key("onBehalfOfTeamleaderSigningJustification")) == null) {
                // Only a returned document is stored, with the current user as signer; without one
                // nothing is written.
                JustificationDialog.showDialog(this, context).getResult().ifPresent(doc -> {
                    setJustification(doc);
                    teamLSignedBox.setSelected(true);
                });
            }
        } else {
            teamLTimestampLabel.setVisible(false);
            // Unticking clears the timestamp in the model as well as hiding it.
            model.set(key("teamLTimestamp"), null);

            // clear justification if one was given or the user has full rights
            if (hasFullRights || hasJustification) {
                // setJustification(null) also clears the stored signer, which makes SignerLabel
                // fall back to the team leader.
                setJustification((MediaDocument)null);
            }
        }
    };

    /**
     * The read-only editor is visible exactly when a justification is stored.
     */
    private PropertyChangeListener justificationListener = e -> justificationEditor.setVisible(e.getNewValue() != null);

    public SignatureFormPanel(final PanelModel model, final DetailPanelContext context) {
        super(UIText.DE("Unterschrift"), true, model, context, "signature");

        explanations = new ExplanationsComponent(this.context, createSignatureText());
        signerCaption.setModelAndKey(model, "employee");
        signerLabel = new SignerLabel();
        // Created before buildLayout, which sizes it and places it; it is bound to the
        // justification key with a read-only configuration.
        justificationEditor = new HTMLEditor(context, new PanelModelMediaDocumentSource(model, key("onBehalfOfTeamleaderSigningJustification")), new ReadOnlyHTMLEditorConfig());

        buildLayout();
    }

    @Override
    public void updateBy(final EmployeeRole role, final Phase phase, final PhaseState state, final boolean visible) {
        super.updateBy(role, phase, state, visible);
        // The password link is shown only to a supervisor, and only while the employee has not yet
        // signed.
        passwordLink.setVisible(role == EmployeeRole.SUPERVISOR && !(Boolean) model.getValue(key("employeeSigned")));
    }

    /**
     * Local flags and visibilities are derived from the model first, and the listeners are added
     * last.
     */
    public void activate() {
        explanations.activate();
        passwordLink.addActionListener(passwordListener);
        employeeTimestampLabel.setVisible((Boolean) model.getValue(key("employeeSigned")));
        hasJustification = model.get(key("onBehalfOfTeamleaderSigningJustification")) != null;
        // Example: teamLSigned true without a justification gives teamLSignedDirectly true; with a
        // justification stored, hasJustification is true and teamLSignedDirectly is false.
        teamLSignedDirectly = !hasJustification && (Boolean) model.getValue(key("teamLSigned"));
        teamLTimestampLabel.setVisible(teamLSignedDirectly || hasJustification);
        signerLabel.bind();
        justificationEditor.setVisible(hasJustification);

        final UserTreeDataNode user = getAccessBridge().getUser();
        // A team leader with full rights still gets false here, so they never get the on-behalf
        // dialog.
        hasFullRights = user.isMasterAndEditorWithFullRights() && !user.equals(model.getValue("teamLeader"));

        employeeSignedBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", employeeSignedListener);
        teamLSignedBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", teamLSignedListener);
        model.getPropertyChangeFacade().addPropertyChangeListener(key("onBehalfOfTeamleaderSigningJustification"), justificationListener);
    }

    public void deactivate() {
        explanations.deactivate();
        passwordLink.removeActionListener(passwordListener);
        signerLabel.unbind();
        employeeSignedBox.getPropertyChangeFacade().removePropertyChangeListener("property/selected", employeeSignedListener);
        teamLSignedBox.getPropertyChangeFacade().removePropertyChangeListener("property/selected", teamLSignedListener);
        model.getPropertyChangeFacade().removePropertyChangeListener(justificationListener);
    }

    /**
     * The employee box is usable only for the employee role; the team-leader box is usable for
     * supervisors and, for roles other than employee, for full-rights users.
     */
    @Override
    public void setUsable(final boolean usable) {
        super.setUsable(usable);
        employeeSignedBox.setUsable(usable && role == EmployeeRole.EMPLOYEE);
        teamLSignedBox.setUsable(usable && role != EmployeeRole.EMPLOYEE && (role == EmployeeRole.SUPERVISOR || hasFullRights));
        passwordLink.setUsable(!usable && role == EmployeeRole.SUPERVISOR);

        // update local properties after all other components have been updated
        if (usable) {
            // Example: if teamLSigned is true and a justification is stored, teamLSignedAt takes
            // the stored timestamp, hasJustification becomes true and teamLSignedDirectly false.
            // If teamLSigned is false, all three are reset.
            if ((Boolean) model.getValue(key("teamLSigned"))) {
                teamLSignedAt = (DateTime) model.get(key("teamLTimestamp"));
                hasJustification = model.get(key("onBehalfOfTeamleaderSigningJustification")) != null;
                teamLSignedDirectly = !hasJustification;
            } else {
                teamLSignedAt = null;
                hasJustification = false;
                teamLSignedDirectly = false;
            }
        }
    }

    @Override
    protected void visibilityChanged() {
        // nothing to do
    }

    /**
     * Grid rows: 0 explanation, 1 employee signature, 2 team-leader signature, 3 the justification
     * editor spanning columns 1 and 2.
     */
    private void buildLayout() {
        final FormLayout formLayout = FormLayout.createDefault(this);

        formLayout.add(0, 0, 3, 1, explanations, HORIZONTAL_FILL);
        formLayout.add(0, 1, signerCaption, LABEL_WEST);

        employeeSignedBox = new PanelCheckBox(model, key("employeeSigned"));
        formLayout.add(1, 1, employeeSignedBox);
        employeeTimestampLabel = new PanelLabel(model, key("employeeTimestamp"));
        employeeTimestampLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        // The initial visibility follows the current selection; activate derives it again from the
        // model.
        employeeTimestampLabel.setVisible(employeeSignedBox.isSelected());
        formLayout.add(2, 1, employeeTimestampLabel);
        formLayout.add(2, 1, passwordLink);

        formLayout.add(0, 2, signerLabel, LABEL_WEST);

        teamLSignedBox = new PanelCheckBox(model, key("teamLSigned"));
        formLayout.add(1, 2, teamLSignedBox);
        teamLTimestampLabel = new PanelLabel(model, key("teamLTimestamp"));
        teamLTimestampLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        teamLTimestampLabel.setVisible(teamLSignedBox.isSelected());
        formLayout.add(2, 2, teamLTimestampLabel);

        justificationEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);
        justificationEditor.setVisible(model.get(key("onBehalfOfTeamleaderSigningJustification")) != null);
        formLayout.add(1, 3, 2, 1, justificationEditor, FormAlignment.HORIZONTAL_FILL);
    }

    /**
     * True while the enclosing detail panel's state controller reports editing.
     */
    private boolean isDetailPanelEditing() {
        return context.getDetailPanel().getPanelStateController().isEditing();
    }

    /**
     * Writes a timestamp only while editing. It reuses teamLSignedAt unless the user lacks full
     * rights and an on-behalf justification existed, in which case the current time is written.
     * Example: a supervisor re-ticking after an on-behalf signature gets a fresh timestamp.
     */
    private void updateTeamLTimestamp() {
        if (isDetailPanelEditing()) {
            if (!hasFullRights && hasJustification) {
                teamLSignedAt = null;
            }
            model.set(key("teamLTimestamp"), teamLSignedAt != null ? teamLSignedAt : DateTime.now());
        }
    }

    private void setJustification(@Nullable MediaDocument justification) {
        model.set(key("onBehalfOfTeamleaderSigningJustification"), justification);
        // The signer is the current user whenever a justification is set, and null otherwise;
        // SignerLabel listens on this key.
        model.set(key("onBehalfOfTeamleaderSigner"), justification == null ? null : getAccessBridge().getUser());
    }

    private static MediaDocument createSignatureText() {
        final MediaDocument document = new MediaDocument();
        document.newParagraph().addContent(new TranslatableTextContent(UIText.DE("Mit Deiner Unterschrift bestätigst Du, dass deine Angaben richtig sind und dass Du alle Angaben aller anderen Personen zur Kenntnis genommen hast.")));
        return document;
    }


    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge instance inside AccessController.doPrivileged.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private void showPasswordDialog() {
        // The callback turns the entered characters into a PasswordHash, and signEmployee runs
        // only when a hash is returned.
        QueryDialogs.querySecurePassword(getXWindow(),
                context,
                UIText.DE("Kennwort eingeben"),
                Text.NIL,
                (cs) -> {
                    // 0.) the employee value may be a plain IdentifiableView instead of a user node
                    final IdentifiableView employee = (IdentifiableView) model.getValue("employee");

                    // 1.) read the salt for the employee's login name
                    final String saltAsDetBase62Str = getAccessBridge().getVirtualSocket().readSalt(employee instanceof UserTreeDataNode ? ((UserTreeDataNode)employee).getLoginName() : employee.getName());

                    // 2.) compute hash using password from the querying dialog and the salt
                    return PasswordHashing.hash(cs, saltAsDetBase62Str);
                }).ifPresent(this::signEmployee);
    }

    /**
     * Sends the employee's object id and the hash to the servlet. A ServerAccessException is
     * reported in an error dialog titled with the link text, and on success an information message
     * is shown.
     */
    private void signEmployee(@NotNull PasswordHash passwordHash) {
        try {
            ServletAccess.get(AdamMiscServlet.class).executeWritingSignEmployee(getEmployeeObjectId(), passwordHash);
            LNOptionPane.showInformationMessage(this, passwordLink.getTextAsData(), UIText.DE("Das Unterschreiben war erfolgreich!"));

        } catch (ServerAccessException ex) {
            LNExceptionDialogCreator.newDialog(context).withTitle(passwordLink.getTextAsData()).withMessage(UIText.DE("Das Kennwort konnte nicht verifiziert werden!")).withThrowable(ex).show();
        }
    }

    private long getEmployeeObjectId() {
        // Resolves the current explorer node through DefaultDPSectionModel and returns its object
        // id.
        return DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView) context.getCurrentExplorerNode()).getObjectID();
    }

    private class SignerLabel extends LNLabel {

        /**
         * Computed once from the outer panel's key(...) so that bind and unbind use the same key.
         */
        @NotNull
        private final String signerKey = SignatureFormPanel.this.key("onBehalfOfTeamleaderSigner");

        @NotNull
        private final PropertyChangeListener signerListener = evt -> updateText((UserTreeDataNode) evt.getNewValue());

        private SignerLabel() {
            super(UIText.NIL);
            setForeground(LookAndFeel.COLOR_CAPTION_LABEL);
        }

        private void bind() {
            // The text is set immediately so that the label is correct before any change event
            // arrives.
            updateText((UserTreeDataNode) SignatureFormPanel.this.model.getValue(signerKey));
            SignatureFormPanel.this.model.getPropertyChangeFacade().addPropertyChangeListener(signerKey, signerListener);
        }

        private void unbind() {
            SignatureFormPanel.this.model.getPropertyChangeFacade().removePropertyChangeListener(signerKey, signerListener);
        }

        private void updateText(@Nullable UserTreeDataNode signer) {
            if (signer == null) {
                setText(captionFunction.apply((UserTreeDataNode) SignatureFormPanel.this.model.getValue("teamLeader")));
            } else {
                setText(captionFunction.apply(signer));
            }
        }

    }
}
