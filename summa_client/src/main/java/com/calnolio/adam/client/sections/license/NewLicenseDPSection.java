/*
 * Shows one license record in a detail panel and lets the user act on it: lock or unlock it, reset
 * its hardware info, view that hardware info, write a license file, and copy its serial number.
 * initDPSection binds the widgets to model keys, builds the tab manager and the layout, and
 * registers one listener on three model properties. That listener re-runs updateVisibility, which
 * reads "locked", "activationState" and "activationDate" from the model to switch labels and
 * links. Lock, unlock and reset each ask for a non-blank reason first and then pass it to
 * LicenseActions. The license file and hardware info are fetched from the server through
 * LicenseServlet.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.license.legacy.HardwareInfo;
import com.calnolio.lisa.license.legacy.LicenseFunctions;
import com.calnolio.lisa.license.legacy.LicenseInformation;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.querydialogs.QueryDialogs;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.Util;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

public class NewLicenseDPSection extends NonScrollingDPSection implements Usable.Callback {
	/**
	 * The two fixed status messages; the "requested" message is built on each update instead,
	 * because it has to include the activation date.
	 */
	private static final UIText notRequestedText = UIText.DE("Der Aktivierungscode wurde noch nicht angefordert.");
	private static final UIText requestAgainText = UIText.DE("Der Aktivierungscode kann erneut angefordert werden.");
	 
	/**
	 * Assigned in initDPSection. The lifecycle and usability methods below forward to it, so they
	 * must not run before initialisation.
	 */
	private DPSectionTabManager tabManager;
	
	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true, this);
	private final LNLabel typeLabel = LNLabel.createCaption(UIText.DE("Typ:"));
	private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
	private final LNLabel licensedToLabel = LNLabel.createCaption(UIText.DE("Lizenziert für:"));
	private final LNLabel serialNumberLabel = LNLabel.createCaption(UIText.DE("Serien-Nr:"));
	private final LNLabel activationCodeLabel = LNLabel.createCaption(UIText.DE("Aktivierungscode:"));
	private final LNLabel statusLabel = LNLabel.createCaption(UIText.DE("Status:"));
	private final PanelTypeLabel typeField = PanelTypeLabel.createForElementConfiguration();
	private final LNLabel notLockedLabel = new LNLabel(UIText.DE("Die Lizenz ist nicht gesperrt."));
	private final LNLabel lockedLabel = new LNLabel(UIText.DE("Die Lizenz ist gesperrt."));	
	private final LNLabel activationStatusLabel = LNLabel.createEmptyText();
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
	private final PanelStringArea licenseOwnerArea = new PanelStringArea();
	private final PanelLabel serialIdLabel = new PanelLabel();
	private final PanelLabel activationCodeField = new PanelLabel();
	private final LNHyperlink createLicenseFileLink = new LNHyperlink(UIText.DE("Lizenzdatei erzeugen"));
	/**
	 * Not final, because HardwareInfoAction needs the section's context, so the link is created in
	 * initDPSection and not at field initialisation.
	 */
	private LNHyperlink hardwareInfoLink;
	private final LNHyperlink lockLink = new LNHyperlink(UIText.DE("Lizenz sperren"));
	private final LNHyperlink unlockLink = new LNHyperlink(UIText.DE("Lizenz entsperren"));
	private final LNHyperlink resetHardwareInfoLink = new LNHyperlink(UIText.DE("Hardware-Info zurücksetzen"));
	private final LNButton copyButton = LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));
	
	/**
	 * One listener instance is registered for the three properties that updateVisibility reads, so
	 * a change to any of them refreshes the whole status area.
	 */
	private final PropertyChangeListener activationListener = e -> this.updateVisibility();

	@Override
	public void initDPSection() {
		// Must happen before buildLayout, which places this link in the general panel.
		hardwareInfoLink = (new HardwareInfoAction(context)).createHyperLink();

		nameField.setModelAndKey(model, "name");
		licenseOwnerArea.setModelAndKey(model, "licenseOwner");
		serialIdLabel.setModelAndKey(model, "serialID");
		typeField.setModelAndKey(model, "typeNameKey", "oidKey");
		activationCodeField.setModelAndKey(model, "activationCode");
		
		// The tab manager is created and initialised before buildLayout, because the layout adds
		// tabManager.getUIComponent() as its second row.
		tabManager = new DPSectionTabManager(
				new LicenseDPSectionTab(), 
				new DPSectionTab[] { 
						new LicensableNodeReportDPSectionTab("licensableNodeReport"), 
						new DescriptionDPSectionTab("descriptionMediaDocument", "name")
				}
			);
		tabManager.initUI();
		tabManager.initDPSection(this);
		
		createLicenseFileLink.addActionListener(e -> this.createLicenseFile());
		
		lockLink.addActionListener(e -> this.lock());
		unlockLink.addActionListener(e -> this.unlock());
		resetHardwareInfoLink.addActionListener(e -> this.resetHardwareInfo());
		
		// Model changes after this point keep the status area current. The direct updateVisibility
		// call below handles the state the model already holds.
		model.getPropertyChangeFacade().addPropertyChangeListener("activationState", activationListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("locked", activationListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("activationDate", activationListener);
		
		buildLayout();
		updateVisibility();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
	}

	@Override
	public void activate() {
		tabManager.activate();
	}

	@Override
	public void setUsableComponents(boolean usable) {
		generalPanel.setUsable(usable);
		tabManager.setUsable(usable);
	}

	/**
	 * For the action links the answer is the inverse of the requested flag. The license-file link
	 * also requires hasInternalAccess. The copy button always answers true, and every other
	 * component gets the flag unchanged. Example: setUsableComponents(false) makes the lock link
	 * answer true, while any other component answers false.
	 */
	@Override
	public boolean shouldSetUsable(Usable component, boolean usable) {
		if(component == createLicenseFileLink) {
			return !usable && hasInternalAccess();
		} else if(component == lockLink || component == unlockLink || component == resetHardwareInfoLink || component == hardwareInfoLink) {
			return !usable;
		} else if(component == copyButton) {
			return true;
		}
		return usable;
	}

	@Override
	public @NotNull Data getTitle() {
		Object title = model.get("name");
		if(title instanceof Data) {
			return (Data) title;
		} else if(title == null) {
			return Text.NIL;
		} else {
			return Text.valueOf(title.toString());
		}
	}

	public Class getDPSectionModelClass() {
		return LicenseDPSectionModel.class;
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		// The Taskable component is given a supplier of the model, not the model object itself, so
		// it reads the model field whenever it needs it.
		return new DetailPanelTitleComponent[] { new TaskableDetailPanelTitleComponent(context, () -> model), new ChangeEventDetailPanelTitleComponent(context) };
	}

	private void buildLayout() {
		lockedLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
		lockedLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

		// Nested form for the status row. The locked and not-locked labels share cell (0,0), and
		// the lock and unlock links share cell (1,0). updateVisibility shows only one of each
		// pair, so the cell never displays both.
		InnerFormPanel leftFormPanel = new InnerFormPanel();
		FormLayout layoutLeft = FormLayout.createEmbeddedDefault(leftFormPanel);
		layoutLeft.add(0, 0, lockedLabel);
		layoutLeft.add(0, 0, notLockedLabel);
		layoutLeft.add(1, 0, lockLink);
		layoutLeft.add(1, 0, unlockLink);

		layoutLeft.add(0, 1, activationStatusLabel);
		layoutLeft.add(1, 1, resetHardwareInfoLink);
		
		serialIdLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		
		generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		generalPanel.add(0, 0, typeLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 0, 5, 1, typeField, FormPanel.HORIZONTAL_FILL);
		generalPanel.add(0, 1, nameLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);
		generalPanel.add(3, 1, serialNumberLabel);
		generalPanel.add(4, 1, serialIdLabel);
		generalPanel.add(5, 1, copyButton);
		generalPanel.add(0, 2, licensedToLabel, FormPanel.LABEL_WEST);
		// The owner area spans two columns and three rows (rows 2 to 4), which is why the
		// hardware-info and license-file links are placed next to it in column 3 at rows 3 and 4.
		generalPanel.add(1, 2, 2, 3, licenseOwnerArea, FormPanel.BOTH_FILL);
		generalPanel.add(3, 2, activationCodeLabel);
		generalPanel.add(4, 2, 2, 1, activationCodeField);
		
		generalPanel.add(3, 3, hardwareInfoLink, FormPanel.NORTHWEST);
		generalPanel.add(3, 4, createLicenseFileLink, FormPanel.NORTHWEST);
		generalPanel.add(0, 5, statusLabel, FormPanel.LABEL_WEST);
		generalPanel.add(1, 5, 4, 1, leftFormPanel, FormAlignment.HORIZONTAL_FILL);
		
		generalPanel.addColToFillIfSpaceAvailable(licenseOwnerArea);
		
		generalPanel.enableToggling("LicenseGeneralPanel");
		
		// Copies the display form of the serial number, formatted by
		// DisplayDataFormatContextManager, rather than the raw model value.
		copyButton.addActionListener(e -> {
			new StringClipboardContent(DisplayDataFormatContextManager.toDisplayString(serialIdLabel.getTextAsData())).toClipboard();
		});

		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(generalPanel);
		layout.addRow(tabManager.getUIComponent());
	}
	
	private void updateVisibility() {
		// Unboxing from the cast means the model must hold a non-null Boolean under "locked"
		// whenever this runs.
		boolean locked = (Boolean) model.get("locked");
		notLockedLabel.setVisible(!locked);
		lockedLabel.setVisible(locked);
		lockLink.setVisible(!locked);
		unlockLink.setVisible(locked);
		
		LicenseInformation.ActivationState activationState = (LicenseInformation.ActivationState) model.get("activationState");
		
		// The reset link is shown only while activation is in the requested state.
		resetHardwareInfoLink.setVisible(activationState == LicenseInformation.ActivationState.ACTIVATION_REQUESTED);
		 
		 // If activationState is none of the three states checked here, including null, the label
		 // keeps whatever text it had before.
		 if(activationState == LicenseInformation.ActivationState.ACTIVATION_NOT_REQUESTED) {
			activationStatusLabel.setText(notRequestedText);
		 } else if(activationState == LicenseInformation.ActivationState.ACTIVATION_REQUESTED) {
			 Date activationDate = (Date) model.get("activationDate");
			 // Example: in the requested state with a stored date, %1 becomes that date formatted
			 // in the current data format context. With a null date, %1 is replaced by Text.NIL.
			 activationStatusLabel.setText(UIText.textDE("Der Aktivierungscode wurde am %1 angefordert.")
					 .param("%1", activationDate == null ? 
							 Text.NIL : 
							 Text.safeValueOf(activationDate.format(BaseLocaleManager.getDataFormatContext()).stringValue()))
					 .build());
		 } else if(activationState == LicenseInformation.ActivationState.ACTIVATION_REQUEST_AGAIN) {
			 activationStatusLabel.setText(requestAgainText);
		 }	
	}
 
	// Internal product lines require a special permission; all others are always allowed
	private boolean hasInternalAccess() {
		LicenseFunctions.ProductLine productLine = (LicenseFunctions.ProductLine) model.get("applicationType");
		// The first two product lines and the update-server line run the same permission check.
		// Any other value, and any product line the model does not supply, reaches the final
		// branch.
		if(Util.equals(productLine, LicenseFunctions.ProductLine.CALNOLIO_TEST_SYSTEM) || Util.equals(productLine, LicenseFunctions.ProductLine.CALNOLIO_ADAM)) {
			return SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission);
		} else if(Util.equals(productLine, LicenseFunctions.ProductLine.CALNOLIO_UPDATE_SERVER)) {
			return SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission);
		} else {
			return true;
		}
	}
	
	private void createLicenseFile() {
		IdentifiableView currentExplorerNode = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
		assert currentExplorerNode != null;
		
		try {
			// The file contents are fetched from the server before the save dialog opens, so a
			// server error stops the process before the user is asked for a path.
			byte[] licenseFileData = ServletAccess.get(com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet.class).createLicenseFile8_1(currentExplorerNode.getObjectID());
			XWindow xwindow = this.getXWindow();
			File licenseFile = LisaFileSupport.displaySaveFileChooser(currentExplorerNode.getName(), new String[] { "sl" }, 0, UIText.DE("Lizenzdatei speichern"), xwindow);
			if (licenseFile != null) {
				// A second null check is needed because the writability check can also return
				// null, for example when the user declines to overwrite an existing file. In that
				// case nothing is written and no success message appears.
				licenseFile = LisaFileSupport.checkFileForWriting(licenseFile, "sl", xwindow, false, true);
				if (licenseFile != null) {
					writeLicenseFile(licenseFile, licenseFileData);
					UIText infoMegText = UIText.textDE("Die Lizenzdatei '%1' wurde erfolgreich erzeugt!").param("%1", Text.safeValueOf(licenseFile.getName())).build();
					LNOptionPane.showInformationMessage(this, UIText.DE("Lizenzdatei"), infoMegText);
				}
			}
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(context, ex);
		} catch (IOException ex) {
			LNExceptionDialogCreator.newDialog(context).withTitle(UIText.DE("I/O-Fehler")).
					withMessage(UIText.DE("Fehler beim Erzeugen der Lizenzdatei!")).withThrowable(ex).show();
		}
	}
	
	private void writeLicenseFile(File licenseFile, byte[] licenseFileData) throws IOException {
		// An existing file is deleted first, and the boolean result of delete is not checked. The
		// stream is then written, flushed and closed by try-with-resources, and any IOException
		// goes to the caller.
		if (licenseFile.exists()) {
			licenseFile.delete();
		}
		try (FileOutputStream fileOutputStream = new FileOutputStream(licenseFile)) {
			fileOutputStream.write(licenseFileData);
			fileOutputStream.flush();
		}
	}
	
	/**
	 * Returns null in two cases, the server having no stored hardware info or a server error, and
	 * shows the user a message in both. Callers must check for null before using the result.
	 */
	private HardwareInfo readHardwareInfo3() {
		IdentifiableView currentExplorerNode = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
		assert currentExplorerNode != null;
		try {
			byte[] androidIdData = ServletAccess.get(com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet.class).readHardwareInfo(currentExplorerNode.getObjectID());
			// A null byte array means nothing is stored for this node. It is reported as an error
			// rather than passed to createFromByteArray.
			if (androidIdData == null) {
				LNOptionPane.showErrorMessage(this, UIText.DE("Fehler beim Erzeugen der Hardware-Info"), UIText.DE("Es ist keine Hardware-Info hinterlegt!"));
				return null;
			} else {
				HardwareInfo hardwareInfo = HardwareInfo.createFromByteArray(androidIdData);
				return hardwareInfo;
			}
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			return null;
		}
	}

	private void resetHardwareInfo() {
		assert context != null;
		// The validator returns a non-NIL message for a blank reason, so the dialog cannot be
		// confirmed with an empty or whitespace-only reason. LicenseActions is called only when
		// the Optional holds a value.
		Optional<String> message = QueryDialogs.queryString(
			context.getXWindow(),
			context,
			UIText.DE("Hardware-Info zurücksetzen"),
			UIText.DE("Bitte geben Sie den Grund ein:"),
			UIText.NIL,
			reason -> reason.isBlank() ? UIText.DE("Sie müssen einen Grund für das Zurücksetzen der Hardware-ID angeben.") : UIText.NIL);
		
		if(message.isPresent()) {
			assert context != null;
			LicenseActions.resetHardwareId(context, (IdentifiableView) context.getCurrentExplorerNode(), UITextBlock.GLOBAL(message.get()));
		}
	}
	
	/**
	 * Uses the same reason prompt as lock(), but passes false as the locked flag to
	 * LicenseActions.setLicenseLocked. The resulting model change then switches the labels and
	 * links through activationListener.
	 */
	private void unlock() {
		assert context != null;
		Optional<String> message = QueryDialogs.queryString(
			context.getXWindow(),
			context,
			UIText.DE("Lizenz entsperren"),
			UIText.DE("Bitte geben Sie den Grund ein:"),
			UIText.NIL,
			reason -> reason.isBlank() ? UIText.DE("Sie müssen einen Grund für das Entsperren der Lizenz angeben.") : UIText.NIL);
		
		if(message.isPresent()) {
			assert context != null;
			LicenseActions.setLicenseLocked(context, (IdentifiableView) context.getCurrentExplorerNode(), false, UITextBlock.GLOBAL(message.get()));
		}
	}

	private void lock() {
		assert context != null;
		Optional<String> message = QueryDialogs.queryString(
			context.getXWindow(),
			context,
			UIText.DE("Lizenz sperren"),
			UIText.DE("Bitte geben Sie den Grund ein:"),
			UIText.NIL,
			reason -> reason.isBlank() ? UIText.DE("Sie müssen einen Grund für das Sperren der Lizenz angeben.") : UIText.NIL);
		
		if(message.isPresent()) {
			assert context != null;
			LicenseActions.setLicenseLocked(context, (IdentifiableView) context.getCurrentExplorerNode(), true, UITextBlock.GLOBAL(message.get()));
		}
	}

	/**
	 * Inner class so that it can call the section's readHardwareInfo3 and use its context. The
	 * dialog opens only when hardware info was actually read, because readHardwareInfo3 has
	 * already told the user about any failure.
	 */
	private class HardwareInfoAction extends ClientUserAction {
		HardwareInfoAction(DetailPanelContext context) {
			super(context, UIText.DE("Hardware-Info anzeigen"));
		}

		protected void doExecute(ActionEvent e) {
			HardwareInfo hwInfo = NewLicenseDPSection.this.readHardwareInfo3();
			if(hwInfo != null) {
				HardwareInfoDialog.show(NewLicenseDPSection.this.context, hwInfo);
			}
		}
	}
}
