package com.calnolio.summa.client.sections.report;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.panelwidgets.PanelPasswordField;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ReportServlet;
import com.calnolio.sarah.shared.communication.servlet.plain.RDBMSExportPlainServlet;
import com.calnolio.sarah.shared.container.report.ExceptionReportResultContainer;
import com.calnolio.sarah.shared.container.report.ReportResultContainer;

import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Report-Section that exports data to an RDBMS
 */
public class RDBMSExportDPSection extends AbstractDBExportDPSection {

    private LNLabel driverLabel = LNLabel.createCaption(UIText.DE("Treiber:"));
    private LNLabel urlLabel = LNLabel.createCaption(UIText.DE("URL:"));
    private LNLabel userLabel = LNLabel.createCaption(UIText.DE("Benutzer:"));
    private LNLabel passwordLabel = LNLabel.createCaption(UIText.DE("Kennwort:"));

    private PanelStringField driverField = new PanelStringField();
    private PanelStringField urlField = new PanelStringField();
    private PanelStringField userField = new PanelStringField();
    private PanelPasswordField passwordField = new PanelPasswordField();
    private LNHyperlink testConnectionLink = new LNHyperlink(UIText.DE("Verbindung testen"));
    private LNHyperlink samplesLink;

    @SuppressWarnings("SameReturnValue")
    public Class getDPSectionModelClass() {
        return ReportPermissionDPSectionModel.class;
    }

    @Override
    public void initDPSection() {

        // Create the context-sensitive "samples for driver and url" link
        ShowHelpTopicUserAction sampleHelpAction = new ShowHelpTopicUserAction(context, (HelpID) null, false);
        // setUsableComponents and fillConfigPanel dereference samplesLink, so it must exist before
        // the default initialization runs.
        this.samplesLink = sampleHelpAction.createHyperLink();
        this.samplesLink.setText(UIText.DE("Beispiele zu Treiber und URL"));
        // The help ID is set on the action after the link is created, so the link starts from an
        // action with no topic.
        sampleHelpAction.setHelpID(HelpID.create("RDBMSExportConfig.Samples"));
        this.samplesLink.setVisible(true);

        // ...now do the default initialization of fields, etc.
        super.initDPSection();

        // Connect the fields
        this.driverField.setModelAndKey(model, "driver");
        this.urlField.setModelAndKey(model, "url");
        this.userField.setModelAndKey(model, "user");
        this.passwordField.setModelAndKey(model, "password");

        // Define the text field sizes
        this.driverField.setPreferredWidth(250);
        this.urlField.setPreferredWidth(250);

        // Register for the testConnectionLink
        this.testConnectionLink.addActionListener(this.testConnectionListener);
    }

    /**
     * {@inheritDoc} <br>
     * Extended to	<ul> <li> set the usability of the "test connection" link, which additionally requires
     * a configured driver and URL. <li> keep the "samples for driver and url" hyperlink usable.
     * </ul>
     */
    @Override
    public void setUsableComponents(boolean usable) {
        super.setUsableComponents(usable);
        this.testConnectionLink.setUsable(usable && isConnectionConfigured());
        // The samples link stays usable whatever the flag, so the help is reachable even when the
        // configuration cannot be edited.
        this.samplesLink.setUsable(true);
    }

    /**
     * Returns the RDBMSExportConfig help-identifier
     */
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("RDBMSExportConfig");

    }

    /**
     * Do the report generation and return the created report as a {@link ReportResultContainer}.
     */
    @Override
    protected ReportResultContainer generateReport() {

        // The node ID is read before the call is built, so the request uses the node selected when
        // generation started.
        final long selectedNodeID =
                ((DefaultDPSectionModel) this.model).getCurrentExplorerNode().getObjectID();

        final ServletRequestAbortController servletRequestAbortController = new ServletRequestAbortController(context);
        // Cast to String, so the "objectID" model entry must hold a String or null; it is passed
        // as the request text for the status display.
        String requestText = (String) this.model.get("objectID");

        ServerAccessCall<ReportResultContainer> call =
                () -> ServletAccess.get(ReportServlet.class, servletRequestAbortController).executeReadingCreateReport(selectedNodeID,
                        getAdditionalParameters());

        // The abort controller is handed both to the servlet access and to the status display, so
        // a cancel from the display reaches the running request.
        try {
            return ServerAccessUIUtil.executeServerAccessLambdaDisplayingStatusUpdates(context, call, UIText.DE("Bitte warten ..."), requestText,
                    servletRequestAbortController);
        } catch (ServerAccessException e) {
            // The error is shown to the user first, then rethrown unchecked because this method
            // declares no checked exceptions.
            ServerAccessUIUtil.showErrorMessage(context, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Checks if the given container has an exception: If there is no exception, show a message that the export has been completed successfully. If there
     * is an exception which was caused by a user cancel, don't do anything. Otherwise, show an error message.
     */
    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
    protected void handleResultContainer(ReportResultContainer container) {
        // A null container means the export finished without error.
        if (container == null) {
            LNOptionPane.showInformationMessage(this.context.getUiContainer(), UIText.DE("Daten exportieren"),
                    UIText.DE("Die Daten wurden erfolgreich exportiert."));
        } else {
            // Any non-null result is assumed to be an ExceptionReportResultContainer; another
            // subtype would fail this cast.
            ExceptionReportResultContainer exceptionReportResultContainer = (ExceptionReportResultContainer) container;
            // A user abort produces no message at all.
            if (exceptionReportResultContainer.getErrorcode() != ExceptionReportResultContainer.USER_ABORT_EXCEPTION) {
                // Error Situation:
                Exception e = exceptionReportResultContainer.getException();
                // Shows the cause's message when there is one, otherwise the exception's own
                // message.
                LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Daten exportieren"),
                        UITextBlock.textDE("Beim Exportieren ist ein Fehler aufgetreten:" + "\n%1")
                                .param("%1", LNException.getMessageDataFrom((e.getCause() == null) ? e : e.getCause())).build());

            }
        }
    }

    /**
     * {@inheritDoc} <br>
     * Extended to create the driver and URL fields.
     */
    @Override
    protected void fillConfigPanel(FormPanel panel, int posY) {
        // Add first part (configuration of driver, url and credentials)
        panel.add(0, posY, this.driverLabel, FormPanel.LABEL_WEST);
        // Driver and URL fields span columns 1 and 2; column 4 holds the links on the same rows.
        panel.add(1, posY, 2, 1, this.driverField, FormPanel.HORIZONTAL_FILL);
        // posY++ moves to the next row only after the last component of a row; starting at posY =
        // 5, the four rows are 5, 6, 7 and 8.
        panel.add(4, posY++, this.samplesLink, FormPanel.WEST);
        panel.add(0, posY, this.urlLabel, FormPanel.LABEL_WEST);
        panel.add(1, posY, 2, 1, this.urlField, FormPanel.HORIZONTAL_FILL);
        panel.add(4, posY++, this.testConnectionLink, FormPanel.HORIZONTAL_FILL);
        panel.add(0, posY, this.userLabel, FormPanel.LABEL_WEST);
        panel.add(1, posY++, this.userField, FormPanel.HORIZONTAL_FILL);
        panel.add(0, posY, this.passwordLabel, FormPanel.LABEL_WEST);
        // No increment on the last row, so the caller's posY is not advanced by this method.
        panel.add(1, posY, this.passwordField, FormPanel.HORIZONTAL_FILL);
        // Avoid resizing of the spacing column.
        panel.setColToCrunchIfNecessary(2, 0);
    }

    /**
     * {@inheritDoc} <br>
     * Extended to validate the configured driver and URL
     */
    @NotNull
    @Override
    protected void validateConfig(List<Data> message) {
        // The driver and URL messages are appended after those from the base class.
        super.validateConfig(message);

        // Check the driver and URL
        if (this.model.get("driver") == null || this.model.get("driver").toString().length() == 0) {
            message.add(UIText.DE("Bitte wählen Sie einen Datenbanktreiber aus!"));
        }
        if (this.model.get("url") == null || this.model.get("url").toString().length() == 0) {
            message.add(UIText.DE("Bitte geben Sie eine Zieldatenbank an!"));
        }
    }

    /**
     * The listener for the "Test connection" hyperlink. Checks if the RDBMS-connection for the
     * given driver and the given URL can be established.
     */
    private ActionListener testConnectionListener = (e) -> {

        // Only events from the test link are handled; other sources are ignored.
        if (e.getSource().equals(RDBMSExportDPSection.this.testConnectionLink)) {
            // Stays false if the server call throws, so the failure message below is shown after
            // the error dialog.
            boolean connected = false;
            try {
                // Uses the current field texts, not the model values checked by
                // isConnectionConfigured.
                ServerAccessCall<Boolean> call =
                        () -> ServletAccess.get(RDBMSExportPlainServlet.class).executeIsConnectionPresent(
                                RDBMSExportDPSection.this.driverField.getText(), RDBMSExportDPSection.this.urlField.getText(),
                                RDBMSExportDPSection.this.userField.getText(),
                                RDBMSExportDPSection.this.passwordField.getPasswordString());

                connected = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
                        UIText.DE("Bitte warten"), call);
            } catch (ServerAccessException e2) {
                LNOptionPane.showErrorMessage(RDBMSExportDPSection.this.context.getXWindow(), Text.NIL,
                        UITextBlock.textDE(
                                "Beim Verbinden mit der Datenbank ist ein Fehler aufgetreten:" + "\n%1")
                                .param("%1", LNException.getMessageDataFrom(e2)).build());

            }
            if (connected) {
                LNOptionPane.showInformationMessage(RDBMSExportDPSection.this.context.getUiContainer(), Text.NIL,
                        UIText.DE("Die Verbindung zum Datenbank-Server konnte erfolgreich hergestellt werden!"));
            } else {
                LNOptionPane.showErrorMessage(RDBMSExportDPSection.this.context.getXWindow(), Text.NIL,
                        UIText.DE("Die Verbindung zum Datenbank-Server ist fehlgeschlagen!"));
            }
        }

    };

    /**
     * @return Whether the RDBMS-connection has been configured, that means, that the driver and the URL is given.
     */
    private boolean isConnectionConfigured() {
        // True only when both driver and URL are non-null and non-empty; user and password are not
        // required.
        return this.model.get("driver") != null && this.model.get("driver").toString().length() != 0
                && this.model.get("url") != null && this.model.get("url").toString().length() != 0;
    }

    /**
     * @return the {@link SarahAccessBridge} instance, fetched in a privileged block.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
