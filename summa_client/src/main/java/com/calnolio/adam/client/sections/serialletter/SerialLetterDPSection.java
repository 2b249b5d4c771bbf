/*
 * Detail-panel section for a serial letter: its name, description, letter template file, contact
 * filter and sending status. The text fields and labels are bound straight to model keys through
 * setModelAndKey. Every button shares one action listener, which uploads or downloads the
 * template, opens the contact filter dialog or hands the letter to AutoAssignType. A property
 * listener on the model reruns updateStatus or updateDownloadButton when the status, filter or
 * template file changes, and setUsableComponents reruns both when edit mode toggles. As a result,
 * which buttons are enabled depends on both the stored State and the usable flag. initDPSection
 * wires these listeners and builds the layout.
 */
package com.calnolio.adam.client.sections.serialletter;

import com.calnolio.adam.client.sections.sales.filter.ContactFilterDialogCreator;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.SerialLetterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SerialLetterServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelMultiLineLabel;
import com.calnolio.lisa.panelwidgets.PanelScrollStringArea;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class SerialLetterDPSection extends NonScrollingDPSection {

    /* =============================================================================================================
     * UI Components
     * ========================================================================================================== */

    private FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
    private FormPanel uploadPanel = new FormPanel(UIText.DE("Datei-Upload"), true);
    private FormPanel statusPanel = new FormPanel(UIText.DE("Status"), true);
    private FormPanel addressFilterPanel = new FormPanel(UIText.DE("Adressfilter"), true);

    private FormPanel remarksPanel = new FormPanel(UIText.DE("Bemerkungen"), true);

    private LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
    /**
     * Bound to the model key "name" in initDPSection.
     */
    private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);

    private PanelScrollStringArea descriptionArea = new PanelScrollStringArea();

    private LNButton filterButton = new LNButton(UIText.DE("Filter für Kontakte auswählen"));
    /**
     * Shows the model's serialLetterContactFilter, and a red placeholder while it is null.
     */
    private PanelMultiLineLabel filterLabel = new PanelMultiLineLabel();

    private LNLabel letterLabel = LNLabel.createCaption(UIText.DE("Anschreiben:"));
    /**
     * Shows the model's letterTemplateFile name; setupComponents gives it a red placeholder for
     * null.
     */
    private PanelLabel templateLabel = new PanelLabel();
    private LNButton loadTemplateButton = new LNButton(UIText.DE("Anschreiben laden"));
    private LNButton downloadButton = new LNButton(UIText.DE("Download"), Symbol.DOWNLOADFILE_16);

    private LNLabel statusLabel = LNLabel.createEmptyText();
    /**
     * Hidden except in the sent state, where it shows user, date and time of sending.
     */
    private LNLabel sendingInfoLabel = LNLabel.createEmptyText();
    private LNButton sendButton = new LNButton(UIText.DE("Serienbrief versenden"));

    /**
     * Last value passed to setUsableComponents, true while editing; updateStatus reads it to
     * decide which buttons to enable.
     */
    private boolean usable;

    /* =============================================================================================================
     * Listeners
     * ========================================================================================================== */

    private ActionListener actionListener = e -> {

        if (e.getSource().equals(loadTemplateButton)) {
            // Only doc, pdf and txt files are offered; the parent window is this section's
            // XWindow.
            File file = LisaFileSupport.displayOpenFileChooser(new String[]{"doc", "pdf", "txt"}, 0,
                    UIText.DE("Anschreiben-Datei laden"), getXWindow());
            // A null file means the chooser was closed, and the model is left unchanged.
            if (file == null) { // cancelled
                return;
            }
            // A non-null key means the upload succeeded; the key identifies the upload until the
            // changes are saved.
            String uploadKey = getAccessBridge().getFileUploadService()
                    .upload(new FileTransmissionContext(
                            file.toPath(), FileTransmissionType.Upload, FileContextType.SerialLetterAttachment),
                            context);
            if (uploadKey != null) { // upload was successful
                // remove previous upload
                String existingUploadKey = (String) model.get("letterTemplateUploadKey");
                // The earlier key is removed from the virtual socket before it is replaced, so
                // only the latest upload stays registered.
                if (existingUploadKey != null) {
                    getAccessBridge().getVirtualSocket().removeUploadKey(existingUploadKey);
                }

                // remember the new upload in the model
                model.set("letterTemplateUploadKey", uploadKey);
                model.set("letterTemplateFile", file.getName());
            }
        } else if (e.getSource().equals(downloadButton)) { // Download

            downloadTemplate();

        } else if (e.getSource().equals(sendButton)) { // Send Serial Letter

            // The model's serialLetter entry is passed on as the container to assign.
            IdentifiableView serialLetterContainer = (IdentifiableView) model.get("serialLetter");
            assert context != null;
            AutoAssignType.assign(this, context, context.getAppFrameViewConfig(), serialLetterContainer);
            // The detail panel is refreshed once the assignment returns.
            context.refreshDetailPanel();

        } else if (e.getSource() == filterButton) {

            // Seeds the dialog with the current filter; this is null when none has been chosen
            // yet.
            ContactFilterData existingFilterData = (ContactFilterData) model.get("serialLetterContactFilter");
            assert context != null;
            ContactFilterDialogCreator.Result res = ContactFilterDialogCreator.showForPersonsOnly(getXWindow(), context, existingFilterData);

            // On cancel the stored filter is kept as it was.
            if (res.wasDialogCanceled()) { // user cancelled dialog
                return;
            }
            model.set("serialLetterContactFilter", res.getContactFilterData());
            // The explicit fire makes propertyListener run updateStatus, so the status text
            // switches, for example from the prompt to choose a filter to the prompt to save.
            model.firePropertyChange("serialLetterContactFilter");

        }
    };

    private PropertyChangeListener propertyListener = event -> {
        // Other property names are ignored; initDPSection registers this listener only for the
        // three names handled here.
        switch (event.getPropertyName()) {
            case "serialLetterStatus":
            case "serialLetterContactFilter":
                updateStatus();
                break;
            case "letterTemplateFile":
                updateDownloadButton();
                break;
        }
    };

    /* =============================================================================================================
     * Initialization
     * ========================================================================================================== */

    @Override
    public void initDPSection() {
        // Components get their listeners, placeholders and layout before they are bound to model
        // keys.
        setupComponents();
        nameField.setModelAndKey(model, "name");
        descriptionArea.setModelAndKey(model, "description");
        filterLabel.setModelAndKey(model, "serialLetterContactFilter");
        templateLabel.setModelAndKey(model, "letterTemplateFile");

        // Each key gets its own registration with the same listener, which then switches on the
        // property name.
        model.getPropertyChangeFacade().addPropertyChangeListener("serialLetterStatus", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("letterTemplateFile", propertyListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("serialLetterContactFilter", propertyListener);
    }

    @NotNull
    @Override
    public Data getTitle() {
        return Text.valueOf("Details");
    }

    @Override
    public void setUsableComponents(boolean usable) {
        // Stored first because updateStatus reads the field when choosing which buttons to enable.
        this.usable = usable;
        generalPanel.setUsable(usable);
        uploadPanel.setUsable(usable);
        statusPanel.setUsable(usable);
        addressFilterPanel.setUsable(usable);
        remarksPanel.setUsable(usable);
        // Rerun so the send, filter, load and download buttons match the new mode.
        updateStatus();
        updateDownloadButton();
    }

    @Override
    public Class getDPSectionModelClass() {
        return SerialLetterDPSectionModel.class;
    }

    @Override
    public DetailPanelTitleComponent[] getTitleComponents() {
        // The supplier lets the task component fetch the section's model when it needs it instead
        // of holding a copy.
        return new DetailPanelTitleComponent[]{
                new TaskableDetailPanelTitleComponent(context, () -> model),
                new ChangeEventDetailPanelTitleComponent(context)};
    }

    private void setupComponents() {
        // add listeners, texts and colors
        loadTemplateButton.addActionListener(actionListener);
        downloadButton.addActionListener(actionListener);
        sendButton.addActionListener(actionListener);
        filterButton.addActionListener(actionListener);
        templateLabel.setDisplayTextCaseNull(UIText.DE("Bitte wählen..."));
        templateLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        templateLabel.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);
        statusLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        filterLabel.setDisplayTextCaseNull(UIText.DE("Bitte wählen..."));
        filterLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_BLUE);
        filterLabel.setForegroundColorCaseNull(LookAndFeel.COLOR_FOREGROUND_RED);

        // layout
        addressFilterPanel.add(0, 0, filterLabel, FormAlignment.HORIZONTAL_FILL);
        addressFilterPanel.add(1, 0, filterButton);
        addressFilterPanel.addColToFillIfSpaceAvailable(filterLabel);
        // The filter label may shrink to 50 when space runs short, so the button stays visible.
        addressFilterPanel.setColToCrunchIfNecessary(filterLabel, 50);


        remarksPanel.add(0, 0, descriptionArea, FormAlignment.BOTH_FILL);
        remarksPanel.addColToFillIfSpaceAvailable(descriptionArea);
        remarksPanel.addRowToFillIfSpaceAvailable(descriptionArea);

        generalPanel.add(0, 0, nameLabel, FormAlignment.LABEL_WEST);
        generalPanel.add(1, 0, nameField, FormAlignment.HORIZONTAL_FILL);
        generalPanel.addColToFillIfSpaceAvailable(nameField);
        generalPanel.setColToCrunchIfNecessary(nameField, 50);

        uploadPanel.add(0, 0, letterLabel);
        uploadPanel.add(1, 0, templateLabel, FormAlignment.HORIZONTAL_FILL);
        uploadPanel.add(2, 0, loadTemplateButton);
        uploadPanel.add(3, 0, downloadButton);
        uploadPanel.addColToFillIfSpaceAvailable(templateLabel);

        // Status text, sending info and send button are stacked in rows 0 to 2 of a single column.
        statusPanel.add(0, 0, statusLabel, FormAlignment.CENTER);
        statusPanel.add(0, 1, sendingInfoLabel, FormAlignment.CENTER);
        statusPanel.add(0, 2, sendButton, FormAlignment.CENTER);
        statusPanel.addColToFillIfSpaceAvailable(statusLabel);

        // Layout the section itself
        var sectionLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        sectionLayout.addRow(generalPanel);
        sectionLayout.addRow(uploadPanel);
        sectionLayout.addRow(addressFilterPanel);
        sectionLayout.addFillableRow(remarksPanel);
        sectionLayout.addRow(statusPanel);
    }

    /* =============================================================================================================
     * Logic
     * ========================================================================================================== */

    private void updateStatus() {
        // Expects the model to hold a State under serialLetterStatus, since its methods are called
        // without a null check.
        SerialLetterContainer.State serialLetterStatus = (SerialLetterContainer.State) model.get("serialLetterStatus");

        // First state: no filter is recorded in the stored State yet.
        if (!serialLetterStatus.isFilterSet()) {

            statusLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);

            // at this point we cannot be sure whether a filter was set.
            // in edit mode, we can query the model
            if (model.get("serialLetterContactFilter") != null) {
                statusLabel.setText(UIText.DE("Bitte speichern Sie Ihre Änderungen (STRG+S)."));
            } else {
                statusLabel.setText(UIText.DE("Bitte wählen Sie einen Adress-Filter."));
            }

            sendingInfoLabel.setVisible(false);
            sendButton.setUsable(false);
            // Filter and template can be changed only in edit mode, and sending stays disabled.
            filterButton.setUsable(usable);
            loadTemplateButton.setUsable(usable);
        } else if (!serialLetterStatus.isSerialLetterSent()) {
            // In edit mode the configuration may hold unsaved changes, so the save prompt is shown
            // instead of "complete".
            if (usable) {
                statusLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                statusLabel.setText(UIText.DE("Bitte speichern Sie Ihre Änderungen (STRG+S)."));
            } else {
                statusLabel.setForeground(Color.black);
                statusLabel.setText(UIText.DE("Konfiguration vollständig"));
            }
            sendingInfoLabel.setVisible(false);
            // Sending is allowed only outside edit mode, for example with usable false the send
            // button becomes usable.
            sendButton.setUsable(!usable);
            filterButton.setUsable(usable);
            loadTemplateButton.setUsable(usable);
        } else {
            statusLabel.setForeground(Color.black);
            // The receiver count from the State fills the %1 placeholder.
            statusLabel.setText(UIText.textDE("Der Serienbrief wurde an %1 Empfänger versandt").param("%1", serialLetterStatus.getReceiverCount()).build());
            sendButton.setUsable(!usable);
            sendingInfoLabel.setVisible(true);
            DateTime sendingTime = serialLetterStatus.getSendingTime().toLocalDateTime();
            // Produces text such as "(user, date, 14:05 Uhr)", using the locale's date format and
            // an hour:minute time.
            sendingInfoLabel.setText(Text.safeValueOf(
                    String.format("(%s, %s, %s Uhr)", serialLetterStatus.getSendingUser(),
                            sendingTime.getDate().format(BaseLocaleManager.getDataFormatContext()).stringValue(),
                            TimeFormats.HH_MM.format(sendingTime.getTimeOfDay()).encode())
            ));
            // Once sent, filter and template stay locked no matter whether the section is in edit
            // mode.
            filterButton.setUsable(false);
            loadTemplateButton.setUsable(false);
        }
    }

    private void downloadTemplate() {
        try {
            // The template is looked up by the object ID of the current explorer node;
            // requireNonNull throws a NullPointerException when there is none, and the catch below
            // does not handle that.
            long templateId = Objects.requireNonNull(((DefaultDPSectionModel) model).getCurrentExplorerNode())
                    .getObjectID();

            // The server returns a temporary file name, which the download service then fetches
            // and saves.
            String tmpFile = ServletAccess.get(SerialLetterServlet.class)
                    .readDownloadLetterTemplateFile(templateId);

            getAccessBridge().getFileDownloadService().downloadAndSaveFile(context, tmpFile);
        } catch (ServerAccessException e) {
            // Only server-access failures are reported, through the shared error message.
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }

    private void updateDownloadButton() {
        // Enabled only for a stored template that was not just uploaded: with a name and no key it
        // is true, and after a fresh upload (both set) or with no template it is false; this local
        // variable is separate from the usable field.
        boolean usable = model.get("letterTemplateFile") != null && model.get("letterTemplateUploadKey") == null;
        downloadButton.setUsable(usable);
    }

    private static SarahAccessBridge getAccessBridge() {
        // Obtains the bridge instance inside a privileged block.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
