/*
 * Shows an OK/Cancel dialog with two tabs, one for the password policy and one for the e-mail
 * login-data settings. Both tabs share one model, which reads the current configuration from the
 * server when the dialog is built. On OK the security tab must first confirm the change before the
 * commit runs; after that, the e-mail-address check may inform the user. The caller gets back the
 * cancel flag together with the security tab, from which the edited configuration is read.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

/**
 * Dialog for editing the password security configuration and the UserLoginDataByEmail configuration.
 *
 * @see PasswordSecurityConfigurationTab
 * @see UserLoginDataByEmailTab
 */
class PasswordSecurityConfigurationDialog {
    /**
     * Used both as the dialog title and as the title of the information message in
     * checkEmailAddresses.
     */
    private final Data title = UIText.DE("Kennwortrichtlinie");
    private final UIContext context;

    private final PasswordSecurityConfigurationTab securityTab;
    /**
     * Passed to both tabs, so edits on either tab act on the same configuration object.
     */
    private final PasswordSecurityConfigurationModel model;
    private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabbedPaneModel, 1);

    /**
     * Creates the dialog and returns the resulting configurations.
     *
     * @param context the ui context of the parent
     * @return the chosen configurations
     * @see PasswordDialogResult
     */
    static PasswordDialogResult show(UIContext context) {
        PasswordSecurityConfigurationDialog passwordDialog = new PasswordSecurityConfigurationDialog(context);

        XOKCancelDialog dialog = OKCancelDialogBuilder.forOKCancel(context)
                .content(passwordDialog.tabbedPane)
                .title(passwordDialog.title)
                .owner(context.getXWindow())
                .onCommit(commit->{
                    // If the security tab declines the policy change, commit.run() is skipped and
                    // the enclosing dialog, found from the tabbed pane, is cancelled instead.
                    if(passwordDialog.securityTab.confirmPolicyChange()) {
                        commit.run();
                        // Runs after the commit, so the information message appears only once the
                        // settings have been taken over.
                        passwordDialog.checkEmailAddresses();
                    } else{
                        LNSwingUtilities.getXDialogAncestor(passwordDialog.tabbedPane).cancel();
                    }
                })
                .create();

        dialog.show();
        // The result holds the tab itself rather than a snapshot, so the configuration is read
        // from the tab only when getPasswordSecurityConfiguration is called.
        return new PasswordDialogResult(dialog.isCanceled(), passwordDialog.securityTab);
    }

    /**
     * Building the model contacts the server; if that read fails, the error is shown and an
     * IllegalStateException leaves this constructor, so show() never opens the dialog.
     */
    private PasswordSecurityConfigurationDialog(UIContext context) {
        this.context = context;
        this.model = new PasswordSecurityConfigurationModel();
        this.securityTab = new PasswordSecurityConfigurationTab(model, context);

        // The security tab comes first and the e-mail tab second; both get the same model and
        // context.
        tabbedPaneModel.addTab(securityTab, UIText.DE("Kennwortsicherheit"));
        tabbedPaneModel.addTab(new UserLoginDataByEmailTab(model, context), UIText.DE("Zugangsdaten per E-Mail"));
    }

    /**
     * If "forgotLoginDataAllowed" is set, it checks if there are users in the database that don't have e-mail addresses.
     * If such users exist, an information dialog is shown.
     */
    private void checkEmailAddresses() {
        try {
            // The model returns a Boolean for this property and the cast unboxes it. With the
            // option off, no server call is made and nothing is shown.
            if((boolean) model.get(PasswordSecurityConfigurationModel.FORGOT_LOGIN_DATA_ALLOWED)) {
                boolean everybodyHasAddress = ServletAccess.get(UserServlet.class).readAllUserHaveEMailAddresses();
                if(!everybodyHasAddress) {
                    LNOptionPane.showInformationMessage(context.getXWindow(), title,
                            UITextBlock.DE("Es gibt Benutzer in der Datenbank, für die keine E-Mail-Adresse hinterlegt ist. " +
                                    "Solange 'Zugangsdaten per E-Mail senden' gewählt ist, sind folgende Aktionen für diese Benutzer nicht möglich:\n" +
                                    "- Es können keine Zugangsdaten per E-Mail gesendet werden.\n" +
                                    "- Benutzer können ihre Zugangsdaten nicht erneut anfordern."));
                }
            }
        } catch(ServerAccessException e) {
            // The error is shown to the user first and then wrapped, so it leaves the commit hook
            // as an unchecked exception.
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Bundles both the dialog result and the configurations in one class.
     */
    static class PasswordDialogResult extends DialogResult {
        private final PasswordSecurityConfigurationTab securityTab;

        private PasswordDialogResult(boolean canceled, PasswordSecurityConfigurationTab securityTab) {
            super(canceled);
            this.securityTab = securityTab;
        }

        /**
         * Delegates to the security tab each time it is called.
         */
        PasswordSecurityConfiguration getPasswordSecurityConfiguration() {
            return securityTab.getPasswordSecurityConfiguration();
        }
    }
}
