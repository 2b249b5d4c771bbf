/*
 * Builds the authentication tab of the user detail panel: a choice between database and external
 * authentication, a database panel with an expiry flag and password links, and a two-factor panel
 * with a key regeneration link. initDPSection binds the widgets to keys of the section model,
 * initUI lays them out, and activate and deactivate attach and detach the listeners as a pair.
 * Whenever the useExternalAuthentication value changes, updateVisibility asks the server which
 * options apply and shows or hides panels and links. One shared action listener dispatches clicks
 * on the three links by event source and calls the user servlet.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelCheckBoxModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AuthenticationServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.OptionalInt;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.mail.MailUtil;

import org.jetbrains.annotations.NotNull;

public class UserPasswordDPSectionTab extends DPSectionTab {
    private final InnerFormPanel formPanel = new InnerFormPanel();

    private final LNLabel authMethodLabel = LNLabel.createCaption(UIText.DE("Authentifizierungsverfahren:"));

    private final LNRadioButton databaseAuthRadio = new LNRadioButton(
            UIText.DE("Authentifizierung via Kennwort in der Datenbank"));

    private final LNRadioButton externalAuthRadio = new LNRadioButton(UIText.DE("Externe Authentifizierung"));

    /**
     * Shown in red bold text by initUI, and only while external authentication is selected but the
     * server reports it as not possible.
     */
    private final MultiLineLabel externalAuthUnavailableLabel = new MultiLineLabel(
            UIText.DE("Die externe Authentifizierung ist auf dem Server nicht aktiviert."));

    /**
     * Holds the expiry checkbox and the two password links; visible only while the database radio
     * is selected.
     */
    private final InnerFormPanel databaseAuthPanel = new InnerFormPanel();

    /**
     * Holds the two-factor checkbox and the key link; shown under the same condition as
     * databaseAuthPanel.
     */
    private final InnerFormPanel twoFactorPanel = new InnerFormPanel();

    private final LNLabel databaseAuthLabel = LNLabel.createMenuLabel(UIText.DE(
            "Authentifizierung via Kennwort in der Datenbank:"), true);

    private final PanelCheckBox expiredCheckBox = new PanelCheckBox(UIText.DE("Kennwort ist abgelaufen"));

    private final LNHyperlink changePasswordLink = new LNHyperlink(UIText.DE("Kennwort manuell ändern"));

    private final LNHyperlink sendPasswordLink = new LNHyperlink(UIText.DE("Neues Kennwort senden"));
    private final PanelCheckBox twoFactorCheckBox = new PanelCheckBox(UIText.DE("2-Faktor-Authentifizierung aktivieren"));
    private final LNHyperlink generateKeyLink = new LNHyperlink(UIText.DE("Neuen Schlüssel generieren und versenden"));

    /**
     * Assigned in initDPSection from the detail panel context and used as the parent for error and
     * information dialogs.
     */
    private UIContext uiContext;

    /**
     * Set in initDPSection; updateVisibility and both listeners read it, so initDPSection has to
     * run before activate.
     */
    private DPSectionModel sectionModel;

    UserPasswordDPSectionTab() {
        super(UIText.DE("Authentifizierung"));
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean readOnly) {

        // The manual change and send links need both an editable panel and the permission to
        // change passwords manually.
        if (usable == changePasswordLink || usable == sendPasswordLink) {
            return !readOnly && com.calnolio.permission.SecurityManager.current().canChangePasswordsManually();
        } else if (usable == databaseAuthRadio || usable == externalAuthRadio || usable == twoFactorCheckBox
                   || usable == expiredCheckBox) {
            return readOnly && com.calnolio.permission.SecurityManager.current().canChangePasswordsManually();
        }else if(usable == generateKeyLink){
            return   twoFactorCheckBox.isSelected() && !readOnly && com.calnolio.permission.SecurityManager.current().canEditUserAndUserGroupsWorkspace() && com.calnolio.permission.SecurityManager.current().canChangePasswordsManually();
        }
        else {
            // Any other widget follows the base class rule.
            return super.shouldSetUsable(usable, readOnly);
        }
    }
    

    @Override
    protected void initDPSection(DPSection dpSection) {
        uiContext = dpSection.getDetailPanelContext();
        sectionModel = dpSection.getDPSectionModel();
        // The expiry checkbox reads and writes the is_expired key, which the action listener also
        // reads before opening the change-password action.
        expiredCheckBox.setModelAndKey(sectionModel, "is_expired");

        // Both radios are bound to the same boolean key: the database radio stands for false and
        // the external radio for true, and changes of this key are what externalAuthListener
        // reacts to.
        databaseAuthRadio.setModel(new PanelRadioButtonModel(sectionModel, "useExternalAuthentication", false));

        externalAuthRadio.setModel(new PanelRadioButtonModel(sectionModel, "useExternalAuthentication", true));

        // The button group keeps the two radios mutually exclusive on screen.
        ButtonGroup group = new ButtonGroup();
        group.add(databaseAuthRadio);
        group.add(externalAuthRadio);
        // The two-factor checkbox is bound to the useAuthenticator key.
        twoFactorCheckBox.setModel(new PanelCheckBoxModel(sectionModel, "useAuthenticator", true,false ));
    }

    @Override
    protected void activate() {
        // Visibility is refreshed before the listener is attached, so the panels match the model
        // as soon as the tab becomes active, even if the key never changes afterwards.
        updateVisibility();

        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("useExternalAuthentication",
                                                                         externalAuthListener);

        // One listener instance serves all three links; deactivate removes the same field
        // instances, which is why they are fields rather than objects created here.
        changePasswordLink.addActionListener(actionListener);
        sendPasswordLink.addActionListener(actionListener);
        generateKeyLink.addActionListener(actionListener);
    }

    @Override
    protected void deactivate() {
        // Removes exactly the instances added in activate, so an inactive tab no longer reacts to
        // model changes or link clicks.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("useExternalAuthentication",
                                                                            externalAuthListener);
        changePasswordLink.removeActionListener(actionListener);
        sendPasswordLink.removeActionListener(actionListener);
        generateKeyLink.removeActionListener(actionListener);
    }

    @Override
    protected void initUI() {
        FormLayout contentPanelLayout = getContentPanelLayout();

        externalAuthUnavailableLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
        externalAuthUnavailableLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        // Top form: the caption in column 0, and the two radios and the warning label stacked in
        // column 1, rows 0 to 2.
        FormLayout layout = FormLayout.createEmbeddedDefault(formPanel);

        // Starts with the database radio selected, so both sub-panels count as visible until
        // updateVisibility reads the radios.
        databaseAuthRadio.setSelected(true);
        layout.add(0, 0, authMethodLabel, FormLayout.LABEL_WEST);
        layout.add(1, 0, databaseAuthRadio, FormLayout.HORIZONTAL_FILL);
        layout.add(1, 1, externalAuthRadio, FormLayout.HORIZONTAL_FILL);
        layout.add(1, 2, externalAuthUnavailableLabel, FormLayout.HORIZONTAL_FILL);
        externalAuthUnavailableLabel.setFakePreferredSize(true, false);

        layout.setVerticalGapBefore(externalAuthRadio, FormGap.MINOR_GAP);

        // Column 1 receives the extra horizontal space when any is available.
        layout.addColumnToFillIfSpaceAvailable(1);

        // database auth panel
        FormLayout layout1 = FormLayout.createEmbeddedDefault(databaseAuthPanel);

        // The database panel stacks its caption, the expiry checkbox and both password links in
        // one column; updateVisibility later hides one of the two links.
        layout1.add(0, 0, databaseAuthLabel, FormLayout.HORIZONTAL_FILL);
        layout1.add(0, 1, expiredCheckBox);

        layout1.add(0, 2, changePasswordLink);
        layout1.add(0, 3, sendPasswordLink);
        
        // The two-factor panel puts the checkbox above the key link, and its single column takes
        // any spare width.
        FormLayout layout2 = FormLayout.createEmbeddedDefault(twoFactorPanel);
        layout2.add(0,0,twoFactorCheckBox, FormLayout.HORIZONTAL_FILL);
        layout2.add(0,1,generateKeyLink,FormLayout.HORIZONTAL_FILL);
        layout2.addColumnToFillIfSpaceAvailable(0);
        // The warning appears only when the box becomes selected; clearing it shows nothing. This
        // listener is added once here and, unlike the link listener, is never removed.
        twoFactorCheckBox.addActionListener(e -> {
            if (twoFactorCheckBox.isSelected()) {
                LNOptionPane.showInformationMessage(this, UIText.DE("Authentifizierung"), UITextBlock.DE("Achtung: Jeder Benutzer, für den das Verfahren der 2-Faktor-Authentifizierung aktiviert ist, benötigt:\n- Einen externen Authenticator (Einmalkennwort-Generator)\n- Zugriff auf die angegebene E-Mail-Adresse, die in CalnoLio für ihn hinterlegt ist"));
            }
        });
        // A bottom-only gap separates the radio form from the panels below it.
        formPanel.setBorder(FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS.createEmptyBorder(false, false, true, false));

        // The content panel stacks the radio form, the database panel and the two-factor panel in
        // rows 0 to 2 of one column.
        contentPanelLayout.add(0, 0, formPanel, FormLayout.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 1, databaseAuthPanel, FormLayout.HORIZONTAL_FILL);
        contentPanelLayout.add(0, 2, twoFactorPanel, FormLayout.HORIZONTAL_FILL);
        contentPanelLayout.addColumnToFillIfSpaceAvailable(0);
    }

    /**
     * Runs on activation and on every useExternalAuthentication change, and makes two server calls
     * each time. If reading the password configuration fails, the panel visibility has already
     * been set, the two password links keep their previous state, and an exception dialog is
     * shown.
     */
    private void updateVisibility() {
        try {
            formPanel.setVisible(true);
            databaseAuthPanel.setVisible(databaseAuthRadio.isSelected());

            // isExternalAuthenticationPossible is evaluated before the radio check, so the server
            // is asked even when database authentication is selected. Example: external selected
            // and the server answers false, or the call fails, gives a visible warning.
            externalAuthUnavailableLabel.setVisible(!isExternalAuthenticationPossible()
                                                    && externalAuthRadio.isSelected());
            // The two-factor panel follows the database radio, just like databaseAuthPanel.
            twoFactorPanel.setVisible(databaseAuthRadio.isSelected());
            twoFactorCheckBox.setVisible(true);
            generateKeyLink.setVisible(true);
            // the password security configuration decides whether the password is changed manually or sent by mail
            PasswordSecurityConfiguration pwConfig = ((UserServlet) ServletAccess.get(UserServlet.class)).readPasswordSecurityConfiguration();
            // Exactly one of the two links is visible: if login data is sent by e-mail only the
            // send link shows, otherwise only the manual change link.
            changePasswordLink.setVisible(!pwConfig.isSendLoginDataAsEMail());
            sendPasswordLink.setVisible(pwConfig.isSendLoginDataAsEMail());
        } catch (ServerAccessException ex) {
            LNExceptionDialogCreator.newDialog(uiContext)
                                    .withTitle(UIText.DE("Authentifizierung"))
                                    .withMessage(ex.getMessageData())
                                    .withThrowable(ex)
                                    .show();
        }
    }

    /**
     * A server access failure counts as not possible instead of being reported.
     */
    private boolean isExternalAuthenticationPossible() {
        try {
            return ((AuthenticationServlet) ServletAccess.get(AuthenticationServlet.class)).executeIsExternalAuthenticationPossible();
        } catch (ServerAccessException e) {
            return false;
        }
    }

    /**
     * Checks the property name even though activate registers the listener for this name only.
     */
    private PropertyChangeListener externalAuthListener = event -> {
        if (event.getPropertyName().equals("useExternalAuthentication")) {
            updateVisibility();
        }
    };

    /**
     * Dispatches by event source; every branch takes the user node from the current explorer node
     * of the detail panel context.
     */
    private ActionListener actionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent arg0) {
            DetailPanelContext context = sectionModel.getContext();
            UserTreeDataNode userNode = (UserTreeDataNode) context.getCurrentExplorerNode();
            // Read on every click but used only by the change-password branch.
            Boolean isExpired = (Boolean) sectionModel.get("is_expired");

            if (arg0.getSource() == changePasswordLink) {
                new SarahUserActions.ChangePasswordUserAction(context, userNode, isExpired).executeNow(arg0);
                return;
            }

            if (arg0.getSource() == sendPasswordLink) {
                
                // Both values come from the section model. The checks run in order, so an invalid
                // address is reported before a missing mail server.
                boolean smtpServerConfigured = (boolean) sectionModel.getValue("smtpServerConfig");
                String mailAddress = (String) sectionModel.getValue("email_Address");

                // Example: an empty address, or one that MailUtil rejects, shows the address error
                // and sends nothing.
                if (StringUtil.isEmpty(mailAddress) || !MailUtil.isValidMailAddress(mailAddress)) {
                    LNOptionPane.showErrorMessage(context.getXWindow(),
                                                  UIText.DE("Beim Senden der E-Mail ist ein Fehler aufgetreten"),
                                                  UIText.DE("Es muss eine gültige E-Mail-Adresse angegeben werden!"));
                } else if (!smtpServerConfigured) {
                    LNOptionPane.showErrorMessage(context.getXWindow(),
                                                  UIText.DE("Beim Senden der E-Mail ist ein Fehler aufgetreten"),
                                                  UIText.DE("Die Zugangsdaten der Benutzer sollen per E-Mail versendet werden, aber es ist kein E-Mail-Server im CalnoLio.Server Administrator konfiguriert."));
                } else {
                    // An empty result ends the action without sending. askValidDuration returns
                    // empty after its own error dialog when the server call fails, and otherwise
                    // returns whatever the dialog yields.
                    OptionalInt validDuration = askValidDuration(userNode);
                    if (!validDuration.isPresent()) {
                        return;
                    }

                    try {
                        // The server generates the password and sends the activation mail for the
                        // user's object ID with the chosen validity; success is reported only
                        // after the call returns without an exception.
                        ServletAccess.get(UserServlet.class).updateGenerateNewPasswordAndSendActivationMail(userNode.getObjectID(),
                                                                                                            validDuration.getAsInt());
                        LNOptionPane.showInformationMessage(context.getUiContainer(), UIText.DE("Kennwort senden"), UIText.DE("Das Kennwort wurde erfolgreich versendet"));
                    } catch (ServerAccessException ex) {
                        ServerAccessUIUtil.showErrorMessage(UserPasswordDPSectionTab.this.uiContext, ex);
                    }

                }
                //implementation for generating a new key and sendind it via email
            }else if (arg0.getSource() ==generateKeyLink){
                try {

                    // The new secret is requested by login name. The confirmation message then
                    // fills %1 and %2 from the section model's login_name and email_Address
                    // values, not from the server's reply.
                    String login_name = userNode.getLoginName();
                    ((UserServlet) ServletAccess.get(UserServlet.class)).updateTwoFactorAuthenticationSecret(login_name);
                    LNOptionPane.showInformationMessage(uiContext.getUiContainer(), UIText.DE("Benutzer bearbeiten"), UIText.textDE("F\u00fcr den Benutzer '%1' wurde ein neuer Schl\u00fcssel generiert und an die E-Mail-Adresse '%2' gesendet. Dieser Schl\u00fcssel ist ab sofort g\u00fcltig.").param("%1",(NameData) sectionModel.get("login_name")).param("%2",(Data)Text.valueOf((sectionModel.get("email_Address").toString()))).build());
                    

                } catch (ServerAccessException ex) {
                    ServerAccessUIUtil.showErrorMessage(UserPasswordDPSectionTab.this.uiContext, ex);
                }
            }
        }

        // Reads the configured validity duration and passes it, with the login name, to
        // NewPasswordDialog as the default. If reading fails, an exception dialog is shown and
        // empty is returned so the caller stops.
        @NotNull
        private OptionalInt askValidDuration(UserTreeDataNode userNode) {
            int validDuration;
            try {
                validDuration = ((UserServlet) ServletAccess.get(UserServlet.class)).readPasswordSecurityConfiguration()
                                                                                     .getCreateNewUserLoginDataValidDuration();
            } catch (ServerAccessException e) {
                LNExceptionDialogCreator.newDialog(uiContext)
                                        .withTitle(UIText.DE("Kennwort senden"))
                                        .withMessage(e.getMessageData())
                                        .withThrowable(e)
                                        .show();

                return OptionalInt.empty();
            }

            return NewPasswordDialog.showDialog(uiContext, validDuration, userNode.getLoginName());
        }
    };

}
