/*
 * Shows one license in a detail panel: a general form bound to model keys such as name, licensee,
 * serial and activation code, a status row for lock and activation state, and tabs run by a
 * DPSectionTabManager. initDPSection wires everything and must run first, because later calls use
 * the tab manager and the hardware-info link it creates. A single shared listener handles the link
 * clicks, asks for a reason where needed and hands the change to LicenseActions. License-file
 * creation and hardware-info display call LicenseServlet directly. Model changes to lock and
 * activation properties re-run updateLicenseActionVisibility, and protected hooks let subclasses
 * add an action or hide the license actions.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.adam.shared.communication.servlet.imdb.LicenseServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.legacy.HardwareInfo;
import com.calnolio.lisa.license.legacy.LicenseInformation;
import com.calnolio.lisa.license.legacy.activation.ActivationCodeRequest;
import com.calnolio.lisa.license.legacy.activation.ActivationCodeRequestStringParser;
import com.calnolio.lisa.license.legacy.activation.ActivationTask;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringArea;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.ui.UIContext;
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
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;
import com.calnolio.lisa.widgets.complexdata.Mode;
import com.calnolio.lisa.widgets.complexdata.TextAreaDialogCreator;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.querydialogs.QueryDialogs;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.SarahClientConfig;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.task.widgets.TaskableDetailPanelTitleComponent;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_locale.BaseLocaleManager;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Implements Usable.Callback so that shouldSetUsable can decide, widget by widget, whether it
 * follows the usable state requested for the section.
 */
public class License90DPSection extends NonScrollingDPSection implements Usable.Callback {

  /**
   * Fixed status texts for the not-requested and request-again activation states; the requested
   * state builds its text on each update because it embeds the date.
   */
  private static final UIText activationNotRequestedText =
    UIText.DE("Der Aktivierungscode wurde noch nicht angefordert.");

  private static final UIText activationRequestAgainText =
    UIText.DE("Der Aktivierungscode kann erneut angefordert werden.");

  /**
   * Assigned in initDPSection, so deactivate, activate and setUsableComponents depend on
   * initDPSection having run first.
   */
  private DPSectionTabManager tabManager;
  private final FormPanel generalFormPanel = new FormPanel(UIText.DE("Allgemein"), true, this);

  private final LNLabel typeCaption = LNLabel.createCaption(UIText.DE("Typ:"));

  private final LNLabel nameCaption = LNLabel.createCaption(UIText.DE("Name:"));
  private final LNLabel licenseeCaption = LNLabel.createCaption(UIText.DE("Lizenznehmer:"));
  private final LNLabel serialNumberCaption = LNLabel.createCaption(UIText.DE("Serien-Nr:"));
  private final LNLabel activationCodeCaption = LNLabel.createCaption(UIText.DE("Aktivierungscode:"));
  private final LNLabel statusCaption = LNLabel.createCaption(UIText.DE("Status:"));

  /**
   * Use symbol and description to show the type.
   */
  private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

  /**
   * Locked and not-locked labels share one layout cell; when license actions are displayed,
   * updateLicenseActionVisibility shows exactly one of them.
   */
  private final LNLabel notLockedLabel = new LNLabel(UIText.DE("Die Lizenz ist nicht gesperrt."));
  private final LNLabel lockedLabel = new LNLabel(UIText.DE("Die Lizenz ist gesperrt."));

  /**
   * Its text is set from the activation state on each visibility update.
   */
  private final LNLabel activationStateLabel = LNLabel.createEmptyText();

  private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
  private final PanelStringArea licenseOwnerArea = new PanelStringArea();

  private final PanelLabel serialIdLabel = new PanelLabel();
  /**
   * Its click copies the serial label's display text, as wired in buildLayout.
   */
  private final LNButton copySerialButton = LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));

  private final PanelLabel activationCodeLabel = new PanelLabel();
  private final LNButton copyActivationCodeButton = LNButton.createToolbarButton(Text.NIL, Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));

  private final LNHyperlink createLicenseFileLink = new LNHyperlink(UIText.DE("Lizenzdatei erzeugen"));
  /**
   * Built in initDPSection from HardwareInfoAction, so it is null until then; it must exist before
   * buildLayout adds it and before any visibility update calls setVisible on it.
   */
  private LNHyperlink hardwareInfoLink;
  private final LNHyperlink lockLink = new LNHyperlink(UIText.DE("Lizenz sperren"));
  private final LNHyperlink unlockLink = new LNHyperlink(UIText.DE("Lizenz entsperren"));
  private final LNHyperlink requestActivationLink = new LNHyperlink(UIText.DE("Manuell anfordern"));
  private final LNHyperlink resetHardwareLink = new LNHyperlink(UIText.DE("Hardware-Info zur\u00fccksetzen"));

  /**
   * Registered in initDPSection for three model properties; any change to them recomputes which
   * status widgets are visible.
   */
  private final PropertyChangeListener modelChangeListener = event -> {
    updateLicenseActionVisibility();
  };

  /**
   * One listener for all five links, dispatching on the event source; the lock, unlock and reset
   * branches each ask for a reason before acting on the current explorer node.
   */
  private final ActionListener actionListener = event -> {
    assert context != null;

    if (event.getSource() == createLicenseFileLink) {
      createLicenseFile();

    } else if (event.getSource() == lockLink) {
      // The validator maps a blank input such as "  " to an error text and any other input to NIL.
      Optional<String> licenseLockReason = QueryDialogs.queryString(context.getXWindow(), context,
        UIText.DE("Lizenz sperren"),  UIText.DE("Bitte geben Sie den Grund ein:"), UIText.NIL,
        reason -> reason.isBlank() ? UIText.DE("Sie m\u00fcssen einen Grund f\u00fcr das Sperren der Lizenz angeben.") : UIText.NIL
      );

      // An empty result leaves the license unchanged; otherwise the node is locked, with the
      // reason wrapped as a global text block.
      if (licenseLockReason.isPresent()) {
        assert context != null;
        LicenseActions.setLicenseLocked(context, (IdentifiableView) context.getCurrentExplorerNode(),
          true, UITextBlock.GLOBAL(licenseLockReason.get()));
      }

    } else if (event.getSource() == unlockLink) {
      // Same pattern as locking, but passes false to setLicenseLocked.
      Optional<String> licenseUnlockReason = QueryDialogs.queryString(context.getXWindow(), context,
        UIText.DE("Lizenz entsperren"), UIText.DE("Bitte geben Sie den Grund ein:"), UIText.NIL,
        reason -> reason.isBlank() ? UIText.DE("Sie m\u00fcssen einen Grund f\u00fcr das Entsperren der Lizenz angeben.") : UIText.NIL
      );

      if (licenseUnlockReason.isPresent()) {
        assert context != null;
        LicenseActions.setLicenseLocked(context, (IdentifiableView) context.getCurrentExplorerNode(),
          false, UITextBlock.GLOBAL(licenseUnlockReason.get()));
      }

    } else if (event.getSource() == requestActivationLink) {
      // Opens the manual activation dialog; the returned result is not used here.
      ActivationCodeRequestDialog.showDialog(context);

    } else if (event.getSource() == resetHardwareLink) {
      // Resetting the hardware ID also requires a non-blank reason before
      // LicenseActions.resetHardwareId is called.
      Optional<String> resetHardwareIdReason = QueryDialogs.queryString(context.getXWindow(), context,
        UIText.DE("Hardware-Info zur\u00fccksetzen"), UIText.DE("Bitte geben Sie den Grund ein:"), UIText.NIL,
        reason -> reason.isBlank() ? UIText.DE("Sie m\u00fcssen einen Grund f\u00fcr das Zur\u00fccksetzen der Hardware-ID angeben.") : UIText.NIL
      );

      if (resetHardwareIdReason.isPresent()) {
        assert context != null;
        LicenseActions.resetHardwareId(context, (IdentifiableView) context.getCurrentExplorerNode(),
          UITextBlock.GLOBAL(resetHardwareIdReason.get()));
      }
    }
  }; // actionListener

  /**
   * Order matters: the hardware-info link and the tab manager must exist before buildLayout places
   * them. Model bindings and listeners are set before the first visibility pass, so the initial
   * state reflects the model.
   */
  @Override
  public void initDPSection() {
    hardwareInfoLink = new HardwareInfoAction(context).createHyperLink();

    nameField.setModelAndKey(model, "name");
    licenseOwnerArea.setModelAndKey(model, "licenseOwner");

    serialIdLabel.setModelAndKey(model, "serialID");
    typeLabel.setModelAndKey(model, "typeNameKey", "oidKey");

    activationCodeLabel.setModelAndKey(model, "activationCode");

    // Combines the license tab with the additional tabs; the protected getters let subclasses
    // replace either.
    tabManager = new DPSectionTabManager(getLicenseTab(), getAdditionalTabs());
    tabManager.initUI();
    tabManager.initDPSection(this);

    createLicenseFileLink.addActionListener(actionListener);
    lockLink.addActionListener(actionListener);
    unlockLink.addActionListener(actionListener);
    requestActivationLink.addActionListener(actionListener);
    resetHardwareLink.addActionListener(actionListener);

    // Only these three properties drive the status widgets; other model changes do not re-run the
    // visibility update.
    model.getPropertyChangeFacade().addPropertyChangeListener("activationState", modelChangeListener);
    model.getPropertyChangeFacade().addPropertyChangeListener("locked", modelChangeListener);
    model.getPropertyChangeFacade().addPropertyChangeListener("activationDate", modelChangeListener);

    buildLayout();
    // Sets the first visible state from the current model values.
    updateLicenseActionVisibility();
  }

  @Override
  public void deactivate() {
    tabManager.deactivate();
  }

  /**
   * Refreshes the status widgets each time the section becomes active, in addition to the property
   * listeners.
   */
  @Override
  public void activate() {
    tabManager.activate();
    updateLicenseActionVisibility();
  }

  @Override
  public void setUsableComponents(boolean y) {
    generalFormPanel.setUsable(y);
    tabManager.setUsable(y);
  }

  /**
   * Adjusts the requested usable state y per widget. The copy buttons are always usable, the
   * action links get the opposite of y, and the license-file link also needs
   * canUseInternalModules. Example: y=false gives true for lockLink, and true for
   * createLicenseFileLink only if canUseInternalModules holds; every other widget takes y
   * unchanged.
   */
  @Override
  public boolean shouldSetUsable(final Usable usable, final boolean y) {
    if (usable == createLicenseFileLink) {
      return !y && canUseInternalModules();
    } else if (usable == lockLink || usable == unlockLink || usable == resetHardwareLink || usable == requestActivationLink || usable == hardwareInfoLink || usable == getAdditionalAction()) {
      return !y;
    } else if (usable == copySerialButton || usable == copyActivationCodeButton) {
      return true;
    }

    return y;
  }

  /**
   * The title comes from the model's "name" value: a Data value is returned as is, any other
   * object as Text of its toString, and null as Text.NIL.
   */
  @Override
  @NotNull
  public Data getTitle() {
    Object nameObj = model.get("name");

    if (nameObj instanceof Data) {
      return (Data) nameObj;

    } else {
      return nameObj == null ? Text.NIL : Text.valueOf(nameObj.toString());
    }
  }

  @Override
  public Class getDPSectionModelClass() {
    return License90DPSectionModel.class;
  }

  @Override
  public DetailPanelTitleComponent[] getTitleComponents()
  {
    return new DetailPanelTitleComponent[]{
      new TaskableDetailPanelTitleComponent(context, () -> model),
      new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  /**
   * Subclass hook; the default adds a licensable-node report tab and a description tab keyed on
   * "descriptionMediaDocument" and "name".
   */
  protected DPSectionTab[] getAdditionalTabs() {
    return new DPSectionTab[]{new LicensableNodeReportDPSectionTab("licensableNodeReport"),
      new DescriptionDPSectionTab("descriptionMediaDocument", "name")};
  }

  protected License90DPSectionTab getLicenseTab() {
    return new License90DPSectionTab();
  }

  /**
   * Called once from initDPSection. In the inner status form, row 0 holds the lock label and link
   * pairs and row 1 holds the activation text with the request and reset links.
   */
  private void buildLayout() {
    lockedLabel.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
    lockedLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    InnerFormPanel innerPanel = new InnerFormPanel();
    FormLayout formLayout = FormLayout.createEmbeddedDefault(innerPanel);

    // Both lock labels and both lock links occupy the same cells; updateLicenseActionVisibility
    // keeps only one of each pair visible.
    formLayout.add(0, 0, lockedLabel);
    formLayout.add(0, 0, notLockedLabel);
    formLayout.add(1, 0, lockLink);
    formLayout.add(1, 0, unlockLink);

    formLayout.add(0, 1, activationStateLabel);
    formLayout.add(1, 1, requestActivationLink);
    formLayout.add(1, 1, resetHardwareLink);

    serialIdLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

    generalFormPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    generalFormPanel.add(0, 0, typeCaption, FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 0, 5, 1, typeLabel, FormPanel.HORIZONTAL_FILL);
    generalFormPanel.add(0, 1, nameCaption, FormPanel.LABEL_WEST);
    generalFormPanel.add(1, 1, 2, 1, nameField, FormPanel.HORIZONTAL_FILL);

    generalFormPanel.add(3, 1, serialNumberCaption);
    generalFormPanel.add(4, 1, serialIdLabel);
    generalFormPanel.add(5, 1, copySerialButton);

    generalFormPanel.add(0, 2, licenseeCaption, FormPanel.LABEL_WEST);
    // The licensee area spans columns 1 and 2 over rows 2 to 4, beside the activation code,
    // hardware-info and license-file entries in column 3.
    generalFormPanel.add(1, 2, 2, 3, licenseOwnerArea, FormPanel.BOTH_FILL);

    generalFormPanel.add(3, 2, activationCodeCaption);
    generalFormPanel.add(4, 2, 2, 1, activationCodeLabel);
    generalFormPanel.add(5, 2, copyActivationCodeButton);

    generalFormPanel.add(3, 3, hardwareInfoLink, FormPanel.NORTHWEST);
    generalFormPanel.add(3, 4, createLicenseFileLink, FormPanel.NORTHWEST);

    // Rows after 4 depend on the optional action: without it the status row is 5; with it the
    // action takes row 5 and the status moves to row 6.
    int row = 5;
    Component additionalAction = getAdditionalAction();
    if (additionalAction != null) {
      generalFormPanel.add(3, row++, additionalAction, FormPanel.NORTHWEST);
    }

    generalFormPanel.add(0, row, statusCaption, FormPanel.LABEL_WEST);
    generalFormPanel.add(1, row, 4, 1, innerPanel, FormAlignment.HORIZONTAL_FILL);

    generalFormPanel.addColToFillIfSpaceAvailable(licenseOwnerArea);
    generalFormPanel.enableToggling("LicenseGeneralPanel");
    // The copy buttons read the label's display string at click time, so they copy whatever the
    // bound model value currently shows.
    copySerialButton.addActionListener(e -> new StringClipboardContent(DisplayDataFormatContextManager.toDisplayString(serialIdLabel.getTextAsData())).toClipboard());
    copyActivationCodeButton.addActionListener(e -> new StringClipboardContent(DisplayDataFormatContextManager.toDisplayString(activationCodeLabel.getTextAsData())).toClipboard());

    // Stacks the general form above the tab UI in the detail panel.
    VerticalFormFlowLayout verticalFormLayout = VerticalFormFlowLayout.createForDetailPanel(this);
    verticalFormLayout.addRow(generalFormPanel);
    verticalFormLayout.addRow(tabManager.getUIComponent());
  }

  /**
   * Subclass hook for an extra component placed under the license-file link; null adds nothing.
   * shouldSetUsable treats it like the other action links.
   */
  protected Component getAdditionalAction() {
    return null;
  }

  /**
   * Subclass hook called at the end of every visibility update; it does nothing here.
   */
  protected void updateAdditionalActionVisibility() {
  }

  /**
   * Subclass hook; returning false hides the action links and status widgets in
   * updateLicenseActionVisibility.
   */
  protected boolean shouldDisplayLicenseActions() {
    return true;
  }

  /**
   * Chooses the visible status widgets from the model's "locked" and "activationState" values, or
   * hides them when shouldDisplayLicenseActions is false. It runs from initDPSection, from
   * activate and from the property listener.
   */
  private void updateLicenseActionVisibility() {
    if(shouldDisplayLicenseActions()) {
      hardwareInfoLink.setVisible(true);
      createLicenseFileLink.setVisible(true);
      activationStateLabel.setVisible(true);

      // Locked shows lockedLabel and unlockLink; unlocked shows notLockedLabel and lockLink.
      boolean isLocked = (boolean) model.get("locked");

      notLockedLabel.setVisible(!isLocked);
      lockedLabel.setVisible(isLocked);
      lockLink.setVisible(!isLocked);
      unlockLink.setVisible(isLocked);

      LicenseInformation.ActivationState activationState = (LicenseInformation.ActivationState) model.get("activationState");

      // The reset link appears only while a request is pending; the request link appears in every
      // other state. Example: ACTIVATION_REQUEST_AGAIN shows the request link and the copy button
      // and hides reset.
      resetHardwareLink.setVisible(activationState == LicenseInformation.ActivationState.ACTIVATION_REQUESTED);
      requestActivationLink.setVisible(activationState != LicenseInformation.ActivationState.ACTIVATION_REQUESTED);
      copyActivationCodeButton.setVisible(activationState != LicenseInformation.ActivationState.ACTIVATION_NOT_REQUESTED);

      // A state matching none of the three branches, null included, leaves the label's previous
      // text in place.
      if (activationState == LicenseInformation.ActivationState.ACTIVATION_NOT_REQUESTED) {
        activationStateLabel.setText(activationNotRequestedText);
      } else if (activationState == LicenseInformation.ActivationState.ACTIVATION_REQUESTED) {
        // A missing activation date yields an empty %1 instead of a failure.
        Date activationDate = (Date) model.get("activationDate");
        activationStateLabel.setText(UIText.textDE("Der Aktivierungscode wurde am %1 angefordert.")
          .param("%1", activationDate == null ? Text.NIL : Text.safeValueOf(activationDate.format(BaseLocaleManager.getDataFormatContext()).stringValue()))
          .build());
      } else if (activationState == LicenseInformation.ActivationState.ACTIVATION_REQUEST_AGAIN) {
        activationStateLabel.setText(activationRequestAgainText);
      }
    } else {
      // Hides the lock, activation and file actions together with the status text.
      lockedLabel.setVisible(false);
      notLockedLabel.setVisible(false);
      lockLink.setVisible(false);
      unlockLink.setVisible(false);
      resetHardwareLink.setVisible(false);
      requestActivationLink.setVisible(false);
      hardwareInfoLink.setVisible(false);
      createLicenseFileLink.setVisible(false);
      activationStateLabel.setVisible(false);
    }

    // Runs in both branches, so subclasses can update their own action each time.
    updateAdditionalActionVisibility();
  }

  /**
   * Used only for the license-file link. A license holding none of CRM, ADAM, ACTIVATION_SERVER or
   * UPDATE_SERVER passes directly; otherwise the current user needs the internal-modules
   * permission.
   */
  private boolean canUseInternalModules() {
    Set<LicenseModule> modules = (Set<LicenseModule>) model.get("modules");
    if (!modules.contains(LicenseModule.CRM)
      && !modules.contains(LicenseModule.ADAM)
      && !modules.contains(LicenseModule.ACTIVATION_SERVER)
      && !modules.contains(LicenseModule.UPDATE_SERVER)) {
      return true;
    } else {
      return SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission);
    }
  }

  /**
   * Fetches the license file bytes from the server before asking where to save them. A server
   * error therefore appears before the file chooser, and a cancelled save discards the fetched
   * data. The chooser proposes the node name with extension "sl"; a null from checkFileForWriting
   * ends the method without a message.
   */
  private void createLicenseFile() {
    final IdentifiableView node = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
    assert node != null;
    try {
      final LicenseServlet licenseServlet = ServletAccess.get(LicenseServlet.class);

      byte[] licenseFileData = licenseServlet.createLicenseFile9_0(node.getObjectID());
      XWindow xw = getXWindow();

      File file = LisaFileSupport.displaySaveFileChooser(node.getName(), new String[]{"sl"}, 0,
        UIText.DE("Lizenzdatei speichern"), xw);
      file = LisaFileSupport.checkFileForWriting(file, "sl", xw, false, true);
      if (file == null) {
        return;
      }

      //Write file
      writeFile(file, licenseFileData);

      LNOptionPane.showInformationMessage(this, UIText.DE("Lizenzdatei"),
          UIText.textDE("Die Lizenzdatei '%1' wurde erfolgreich erzeugt!")
            .param("%1", Text.safeValueOf(file.getName())).build());

    } catch (ServerAccessException e) {
      // A fetch failure is shown through the shared server-access error dialog, and a write
      // failure goes to the exception dialog below.
      ServerAccessUIUtil.showErrorMessage(context, e);

    } catch (IOException e) {
      LNExceptionDialogCreator.newDialog(context)
        .withTitle(UIText.DE("I/O-Fehler"))
        .withMessage(UIText.DE("Fehler beim Erzeugen der Lizenzdatei!"))
        .withThrowable(e)
        .show();
    }
  }

  /**
   * try-with-resources closes the stream even when the write fails; FileOutputStream without
   * append replaces any existing content of the file.
   */
  private void writeFile(File file, byte[] licenseFileData) throws IOException {
    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
      fileOutputStream.write(licenseFileData);
      fileOutputStream.flush();
    }
  }

  /**
   * Loads the stored hardware info for the current node. It returns null after showing a message
   * when none is stored or the server call fails, so callers must check for null, as
   * HardwareInfoAction does.
   */
  private HardwareInfo readHardwareInfo2() {
    final IdentifiableView node = ((DefaultDPSectionModel) model).getCurrentExplorerNode();
    assert node != null;

    try {
      final LicenseServlet licenseServlet = ServletAccess.get(LicenseServlet.class);

      byte[] hardwareInfoByteArr = licenseServlet.readHardwareInfo(node.getObjectID());
      if (hardwareInfoByteArr == null) {
        LNOptionPane.showErrorMessage(this, UIText.DE("Fehler beim Erzeugen der Hardware-Info"),
            UIText.DE("Es ist keine Hardware-Info hinterlegt!"));
        return null;
      }

      return HardwareInfo.createFromByteArray(hardwareInfoByteArr);

    } catch (ServerAccessException e) {
      ServerAccessUIUtil.showErrorMessage(context, e);
      return null;
    }
  }

  /**
   * Dialogs for requesting the activation code which has to be entered manually.
   */
  private static class ActivationCodeRequestDialog extends TextAreaDialogCreator {
    private final UIContext dialogContext;

    private static final UIText titleText = UIText.DE("Aktivierungscode anfordern");

    /**
     * Builds a writable text dialog of at least 700x300 whose OK goes through performActivation.
     * After show returns, it reports the cancel flag together with the entered text.
     */
    public static ComplexDataResult<String> showDialog(final UIContext context) {
      ActivationCodeRequestDialog requestDialog = new ActivationCodeRequestDialog(context);
      final XOKCancelDialog dialog = requestDialog.getBuilder(context, titleText, Mode.WRITE, false)
        .minimumSize(700, 300)
        .onCommit(requestDialog::performActivation)
        .create();
      dialog.show();

      return new ComplexDataResult<>(dialog.isCanceled(), requestDialog.getData());
    }

    /**
     * Private, so instances come only from showDialog, which also wires the commit handler.
     */
    private ActivationCodeRequestDialog(UIContext context) {
      super(context, Mode.WRITE, true);
      this.dialogContext = context;
    }

    /**
     * Commit handler: parses the entered text into an activation request and runs the activation
     * under a please-wait dialog with the client's proxy settings. runOnSuccess is called only
     * when parsing succeeded and the task recorded no exception; otherwise an error message is
     * shown instead.
     */
    private void performActivation(Runnable runOnSuccess) {
      boolean success = false;

      ActivationCodeRequest request = ActivationCodeRequestStringParser.parseRequestFromString(getData());

      if(request == null) {
        LNOptionPane.showErrorMessage(dialogContext.getUiContainer(), UIText.DE("Manuell anfordern"),
          UIText.DE("Diese Lizenz kann mit dem angegebenen Schl\u00fcssel nicht aktiviert werden!"));
      } else {
        ActivationTask activationTask = new ActivationTask(request,
          SarahClientConfig.getSarahClientConfigInstance().getLnProxyConfig());

        PleaseWaitFactory.showDialog(dialogContext, UIText.DE("Verbindung zum Acme.Licensing Server aufbauen..."), activationTask, null);

        // The task stores its failure rather than throwing, so it is checked after the wait dialog
        // and its message is shown.
        if(activationTask.getOccurredException() != null) {
          LNOptionPane.showErrorMessage(dialogContext.getUiContainer(), UIText.DE("Manuell anfordern"),
            LNException.getMessageDataFrom(activationTask.getOccurredException()));
        } else {
          success = true;
        }
      }

      if (success) {
        runOnSuccess.run();
      }
    }
  } // end ActivationCodeRequestDialog

  /**
   * Non-static so doExecute can call readHardwareInfo2 on the enclosing section; its hyperlink
   * becomes hardwareInfoLink.
   */
  private class HardwareInfoAction extends ClientUserAction {

    HardwareInfoAction(DetailPanelContext context) {
      super(context, UIText.DE("Hardware-Info anzeigen"));
    }

    /**
     * Shows the dialog only when reading succeeded; on null the read has already shown its error.
     */
    @Override
    protected void doExecute(ActionEvent e) {
      HardwareInfo hardwareInfo = readHardwareInfo2();
      if (hardwareInfo != null) {
        HardwareInfoDialog.show(License90DPSection.this.context, hardwareInfo);
      }
    }
  }

}
