/*
 * Builds the detail panel for a single license. It has a collapsible general form whose fields and
 * labels are bound to model keys, above a tab manager holding revision, licensable-node report,
 * description and log tabs. initDPSection creates the data fields and the tab manager before
 * laying them out, so it has to run before activate or setUsableComponents. activate refreshes the
 * state, auto-lock and e-mail controls and subscribes to the three model properties they depend
 * on, and deactivate removes exactly those subscriptions. Locking, unlocking and sending the
 * activation code go through License11Servlet, and server errors are shown in a dialog.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.license.LicenseRevision;
import com.calnolio.lisa.license.LicenseState;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.clipboard.StringClipboardContent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.datafield.i18n.LocaleNode;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.view.AbstractExplorerNodeDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.License11Servlet;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.constraints.MinMaxDataConstraint;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC_MS;

/**
 * Implementation for the detail panel of a license.
 */
public class License11DPSection extends NonScrollingDPSection {

  /**
   * Set by updateEmailControls from the effective revision. setUsableComponents enables the send
   * link from it, and the e-mail copy button copies emailAddress.
   */
  private boolean hasEmailAddress = false;
  private Text emailAddress = Text.NIL;
  private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true); 
  private PanelDataField nameField;
  private final PanelLabel oidLabel = new PanelLabel();
  
  private final LNLabel emailLabel = LNLabel.createEmptyText();
  private final LNHyperlink sendActivationCodeLink = 
      new LNHyperlink(UIText.DE("Aktivierungscode per E-Mail senden"));
  private final LNLabel emailLanguageIcon = LNLabel.createIcon(Symbol.NIL, UIText.NIL);
  
  private final PanelLabel serialIdLabel = new PanelLabel();
  private final PanelLabel statusLabel = new PanelLabel();
  private final LNHyperlink lockLink = new LNHyperlink();
  
  private final LNLabel activationDeadlineCaption = 
      LNLabel.createCaption(UIText.DE("Aktivierungsfrist:"));
  private PanelDataField activationDeadlineField;
  
  private final LNLabel activationCodeCaption = 
      LNLabel.createCaption(UIText.DE("Aktivierungscode:"));
  private final PanelLabel activationCodeLabel = new PanelLabel();
  private final LNButton copyActivationCodeButton = LNButton.createToolbarButton(Text.NIL, 
      Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));
  
  private final LNButton copyEmailButton = LNButton.createToolbarButton(Text.NIL, 
      Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));
  private final LNButton copySerialIdButton = LNButton.createToolbarButton(Text.NIL, 
      Symbol.COPY_16, UIText.DE("In die Zwischenablage kopieren"));
  
  private final InnerFormPanel lockPanel = new InnerFormPanel();
  private final LNLabel autoLockCaption = 
      LNLabel.createCaption(UIText.DE("Lizenz automatisch sperren:"));
  private final LNCheckBox autoLockCheckBox = new LNCheckBox();
  private PanelDataField autoLockTimeField;
  
  private DPSectionTabManager tabManager;
  
  /**
   * Held in fields so that deactivate can remove the same listener instances that activate added;
   * a fresh lambda would not match and would stay registered.
   */
  private final PropertyChangeListener licenseStateListener = e -> updateLicenseStateControls();
  private final PropertyChangeListener autoLockTimeListener = e -> updateAutoLockControls();
  private final PropertyChangeListener revisionIndexListener = e -> updateEmailControls();
  
    
  
  /**
   * {@inheritDoc}
   * 
   * This class needs a model derived from {@link License11DPSectionModel}.
   */
  @Override
  public Class getDPSectionModelClass() {
    return License11DPSectionModel.class;
  }
  
  
  @Override
  public void initDPSection() {
    super.initDPSection();
    
    DPSectionModel model = getDPSectionModel();
    // These fields need the detail panel context, so they are created here rather than in field
    // initialisers.
    nameField = new PanelDataField(getDetailPanelContext(), Name.TYPE);
    activationDeadlineField = new PanelDataField(getDetailPanelContext(), DateTime.TYPE);
    // The lower bound comes from DateTime.now() evaluated once, when the section is initialised.
    // Only times from that moment on pass the constraint, not times from each edit onward.
    autoLockTimeField = new PanelDataField(getDetailPanelContext(), 
        UserDefinedDataType.valueOf(DateTime.TYPE,
        new MinMaxDataConstraint(DateTime.now(), true, DateTime.LAST, true)));
    
    nameField.setModelAndKey(model, "name");
    oidLabel.setModelAndKey(model, "oid");
    serialIdLabel.setModelAndKey(model, "serialID");
    activationCodeLabel.setModelAndKey(model, "activationCode");
    statusLabel.setModelAndKey(model, "licenseStateLabel");
    activationDeadlineField.setModelAndKey(model, "activationDeadline");
    autoLockTimeField.setModelAndKey(model, "automaticLockTime");
    
    serialIdLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
    
    LicenseRevisionsTab revisionsTab = new LicenseRevisionsTab();
    LicensableNodeReportDPSectionTab licenseTab = 
        new LicensableNodeReportDPSectionTab("licensableNodeReport");
    DescriptionDPSectionTab descriptionTab = new DescriptionDPSectionTab(UIText.DE("Beschreibung"),
        "descriptionMediaDocument", "name", () -> true);
    LicenseLogDPSectionTab logTab = new LicenseLogDPSectionTab();
    
    // The revisions tab is passed apart from the array of other tabs. The manager is initialised
    // here, while its UI is built later in buildLayout through initUI.
    tabManager = new DPSectionTabManager(revisionsTab, new DPSectionTab[] {
        licenseTab, descriptionTab, logTab});
    tabManager.initDPSection(this);
    
    buildLayout();
  }
  
  
  @Override
  public void uiScaleContextChanged(UIScaleContext uiScaleContext) {
    super.uiScaleContextChanged(uiScaleContext);
    // Keeps the checkbox at least as tall as the time field beside it, so the auto-lock row lines
    // up after a scale change.
    autoLockCheckBox.setMinimumHeightLike(autoLockTimeField);
  }
  
  
  @Override
  public void setUsableComponents(boolean usable) {
    super.setUsableComponents(usable);
    generalPanel.setUsable(usable);
    tabManager.setUsable(usable);
    lockLink.setUsable(!usable);
    // Depends on the last updateEmailControls run. The copy buttons stay usable in both modes
    // because copying does not change the model.
    sendActivationCodeLink.setUsable(hasEmailAddress);
    copyActivationCodeButton.setUsable(true);
    copySerialIdButton.setUsable(true);
    copyEmailButton.setUsable(true);
    
    int effectiveIndex = (int) model.getValue("effectiveLicenseRevisionIndex");
    // The lock link ends up usable only outside edit mode (usable false) and only while an
    // effective revision exists (index other than -1).
    lockLink.setUsable(effectiveIndex != -1 && !usable);
  }
  
  
  @Override
  public void activate() {
    super.activate();
    tabManager.activate();
    
    // Controls are refreshed before subscribing, so the panel shows the current model even if no
    // property change arrives while it is active.
    updateLicenseStateControls();
    updateAutoLockControls();
    updateEmailControls();

    // Listeners are added on every activate and removed in deactivate, so the two lists must stay
    // in step to avoid duplicate registrations.
    DPSectionModel model = getDPSectionModel();
    model.getPropertyChangeFacade().addPropertyChangeListener("licenseState", licenseStateListener);
    model.getPropertyChangeFacade().addPropertyChangeListener("automaticLockTime", 
        autoLockTimeListener);
    model.getPropertyChangeFacade().addPropertyChangeListener("effectiveLicenseRevisionIndex", 
        revisionIndexListener);
  }
  
  
  @Override
  public void deactivate() {
    super.deactivate();
    tabManager.deactivate();
    
    DPSectionModel model = getDPSectionModel();
    model.getPropertyChangeFacade().removePropertyChangeListener("licenseState", 
        licenseStateListener);
    model.getPropertyChangeFacade().removePropertyChangeListener("automaticLockTime", 
        autoLockTimeListener);
    model.getPropertyChangeFacade().removePropertyChangeListener("effectiveLicenseRevisionIndex", 
        revisionIndexListener);
  }
  
  
  private void buildLayout() {
    autoLockCheckBox.getPropertyChangeFacade().addPropertyChangeListener("property/selected", 
        e -> {
      // Clearing the box erases the lock time in the model, so an unchecked box always means no
      // automatic lock is stored.
      if (!autoLockCheckBox.isSelected()) {
        getDPSectionModel().set("automaticLockTime", DateTime.NIL);
        autoLockTimeField.setVisible(false);
      } else {
        // A time already stored is kept, and a default is computed only when none is set.
        if (((DateTime) getDPSectionModel().getValue("automaticLockTime")).isNIL()) {
          // get the current effective revision and calculate the automatic lock time by adding
          // the default value of the license type
          int effectiveIdx = (int) model.getValue("effectiveLicenseRevisionIndex");
          @SuppressWarnings("unchecked")
          List<LicenseRevision> revisions = (List<LicenseRevision>) model.getValue(
              "licenseRevisionList"); //$NON-NLS-1$
          LicenseRevision effectiveRevision = revisions.get(effectiveIdx);
          UTC_MS validFrom = effectiveRevision.getValidFrom();
          LicenseType type = effectiveRevision.getLicenseType();
          // A license type without its own lock period falls back to one month. For example, a
          // revision valid from day 10 of some month at 08:00, with no type period, gives day 10
          // of the next month at 08:00, which is then converted to local time.
          Months months = type.getAutomaticLockTime().isNIL() ? Months.valueOf(1) : 
            type.getAutomaticLockTime();
          DateTime dateTime = UTC_MS.valueOf(validFrom.getDate().addMonths(months),
                  validFrom.getTimeOfDayMS()).toLocalDateTime();
          getDPSectionModel().set("automaticLockTime", dateTime);
        }
        autoLockTimeField.setVisible(true);
      }
    });
    
    // Each copy button reads its value when clicked, so it copies what the model holds at that
    // moment, not at layout time.
    copyActivationCodeButton.addActionListener(e -> 
        new StringClipboardContent(((Text) model.getValue("activationCode")).stringValue())
            .toClipboard());
    
    copySerialIdButton.addActionListener(e -> 
          new StringClipboardContent(((Text) model.getValue("serialID")).stringValue())
              .toClipboard());
    
    copyEmailButton.addActionListener(e -> 
        new StringClipboardContent(emailAddress.stringValue())
        .toClipboard());
    
    generalPanel.enableToggling("license11GeneralPanel");
    
    // row advances only through row++ on the last add of each line. That gives rows 0 to 6: type
    // and OID, name and serial number, e-mail, status, activation deadline, activation code, and
    // the auto-lock panel.
    int row = 0;
    generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, row, 3, 1, LNLabel.createMessageLabel(
        NodeMetaInfo.getNodeMetaInfo(NodeIDs.LICENSE11).getTypeName()));
    
    // The OID caption and label form one embedded group that is right-aligned on the first row.
    generalPanel.add(3, row++, 3, 1, InnerFormPanel.createWithHorizontalEmbeddedDefault(
        LNLabel.createCaption(UIText.DE("OID:")), oidLabel), FormAlignment.EAST);
    
    generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, row, nameField, FormAlignment.HORIZONTAL_FILL);
    generalPanel.add(2, row, LNLabel.createCaption(UIText.DE("Seriennummer:")), 
        FormAlignment.LABEL_WEST);
    generalPanel.add(3, row++, 3, 1, InnerFormPanel.createWithHorizontalEmbeddedDefault(
        serialIdLabel, copySerialIdButton));
    
    generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("E-Mail:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, row++, 3, 1, 
        InnerFormPanel.createWithHorizontalEmbeddedDefault(emailLabel, emailLanguageIcon, 
            copyEmailButton));
    
    generalPanel.add(0, row, LNLabel.createCaption(UIText.DE("Status:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, row++, 3, 1, 
        InnerFormPanel.createWithHorizontalEmbeddedDefault(statusLabel, lockLink));
    
    generalPanel.add(0, row, activationDeadlineCaption, FormAlignment.LABEL_WEST);
    generalPanel.add(1, row++, 3, 1, activationDeadlineField);
    
    generalPanel.add(0, row, activationCodeCaption, FormAlignment.LABEL_WEST);
    generalPanel.add(1, row++, 3, 1, InnerFormPanel.createWithHorizontalEmbeddedDefault(
        activationCodeLabel, copyActivationCodeButton, sendActivationCodeLink));
    
    // The auto-lock caption and controls get their own embedded layout inside lockPanel, so
    // updateAutoLockControls can hide the whole row with a single setVisible.
    FormLayout flow = FormLayout.createEmbeddedDefault(lockPanel);
    flow.add(0, 0, autoLockCaption, FormAlignment.LABEL_WEST);
    flow.add(1, 0, InnerFormPanel.createWithHorizontalEmbeddedDefault(autoLockCheckBox, 
        autoLockTimeField));
    
    generalPanel.add(0, row, 4, 1, lockPanel);
    
    // Column 1 takes any spare width and may shrink to 30 when space is short.
    generalPanel.addColToFillIfSpaceAvailable(1);
    generalPanel.setColToCrunchIfNecessary(1, 30);
    
    // The tab manager's UI is created here, before its component is added to the vertical layout
    // below.
    tabManager.initUI();
    
    VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
    layout.addRow(generalPanel);
    layout.addRow(tabManager.getUIComponent(), FormAlignment.BOTH_FILL);
    
    lockLink.addActionListener(e -> toggleLicenseLock());
    sendActivationCodeLink.addActionListener(e -> sendActivationCodeEmail());
  }
  
  
  private void sendActivationCodeEmail() {
    // Relies on the inherited context being set. Nothing is sent unless the user answers yes.
    assert context != null;
    if (LNOptionPane.showYesNoDialog(this, UIText.DE("E-Mail senden"), 
        UIText.textDE("Wollen Sie den Aktivierungscode an die E-Mail-Adresse '%1' senden?")
        .param("%1", emailAddress).build())) {
      long oid = (long) getDPSectionModel().getValue("oid");
      try {
        // The server sends the mail. The success message appears only if the call returns without
        // a ServerAccessException, which is shown as an error dialog instead.
        ServletAccess.get(License11Servlet.class).executeReadingSendActivationCodeEmail(oid, 
            emailAddress);
        LNOptionPane.showInformationMessage(context.getXWindow(), 
            UIText.DE("E-Mail senden"), UIText.DE("Der E-Mail-Versand war erfolgreich."));
      } catch (ServerAccessException e) {
        ServerAccessUIUtil.showErrorMessage(context, e);
      }
    }
  }
  
  
  private void updateLicenseStateControls() {
    LicenseState state = (LicenseState) getDPSectionModel().getValue("licenseState");
    // Only ACTIVATABLE shows the activation deadline, code, copy button and send link; every other
    // state hides them.
    boolean activatable = state == LicenseState.ACTIVATABLE;
    
    activationDeadlineCaption.setVisible(activatable);
    sendActivationCodeLink.setVisible(activatable);
    activationDeadlineField.setVisible(activatable);
    activationCodeCaption.setVisible(activatable);
    activationCodeLabel.setVisible(activatable);
    copyActivationCodeButton.setVisible(activatable);
    
    // Only LOCKED offers unlocking, and every other state offers locking, which matches the branch
    // taken in toggleLicenseLock.
    if (state == LicenseState.LOCKED) {
      lockLink.setText(UIText.DE("Lizenz entsperren"));
    } else {
      lockLink.setText(UIText.DE("Lizenz sperren"));
    }
  }
  
  
  private void updateAutoLockControls() {
    // A LOCKED license hides the whole auto-lock row and leaves the checkbox untouched.
    if (getDPSectionModel().getValue("licenseState") == LicenseState.LOCKED) {
      // don't allow to edit any auto lock setttings, if the license is LOCKED
      lockPanel.setVisible(false);
    } else {
      lockPanel.setVisible(true);
    
      // check, if the checkbox for "auto lock time" needs to be selected, i.e. if there is a date
      // set in the model but the checkbox is not selected yet
      if (((DateTime) getDPSectionModel().getValue("automaticLockTime")).isNIL()) {
        // Selection changes only when it differs from the model. Deselecting here makes the
        // checkbox listener store NIL, which the model already holds.
        if (autoLockCheckBox.isSelected()) {
          autoLockCheckBox.setSelected(false);
        }
        autoLockTimeField.setVisible(false);
      } else {
        // A time is already stored, so selecting the box here makes its listener keep that time
        // instead of computing a default.
        if (!autoLockCheckBox.isSelected()) {
          autoLockCheckBox.setSelected(true);
        }
        autoLockTimeField.setVisible(true);
      }
    }
  }
  
  private void updateEmailControls() {
    int effectiveRevisionIndex = (int) getDPSectionModel().getValue(
        "effectiveLicenseRevisionIndex");
    boolean hasEmail = false;
    
    // A negative index means there is no effective revision: the label shows a dash and the
    // language icon and copy button are hidden.
    if (effectiveRevisionIndex >= 0) {
      @SuppressWarnings(value = "unchecked")
      List<LicenseRevision> licenseRevisionList = 
          (List<LicenseRevision>) getDPSectionModel().getValue("licenseRevisionList");
      LicenseRevision revision = licenseRevisionList.get(effectiveRevisionIndex);
      
      emailAddress = Text.safeValueOf(revision.getEmailAddress());
      // The locale is looked up for every revision but is applied to the icon only when an address
      // is present.
      LocaleNode locale = LocaleNode.findLocaleNodeFor(revision.getEmailLanguage());
      // A NIL address is shown as a dash and counts as having no e-mail, so the send link and copy
      // controls are disabled or hidden.
      if (emailAddress.isNIL()) {
        emailLabel.setText(Text.valueOf("-"));
      } else {
        hasEmail = true;
        emailLabel.setText(emailAddress);
        emailLanguageIcon.setSymbol(locale.getSymbol());
        emailLanguageIcon.setText(locale.getUIName());
        }
    } else {
      emailLabel.setText(Text.valueOf("-"));
    }
    emailLanguageIcon.setVisible(hasEmail);
    copyEmailButton.setVisible(hasEmail);
    hasEmailAddress = hasEmail;
  }
  
  
  private void toggleLicenseLock() {
    LicenseState state = (LicenseState) getDPSectionModel().getValue("licenseState");
    // The object ID sent to the server comes from the current explorer node, not from the model's
    // oid value.
    IdentifiableView licenseNode = AbstractExplorerNodeDPSectionModel.getCurrentExplorerNode(
        (IdentifiableView) getDPSectionModel().getContext().getCurrentExplorerNode());
    
    try {
      // Chooses lock or unlock from the state read before the call; any state other than LOCKED
      // gets a lock request.
      if (state == LicenseState.LOCKED) {
        ServletAccess.get(License11Servlet.class).updateUnlockLicense(
            licenseNode.getObjectID());
      } else {
        ServletAccess.get(License11Servlet.class).updateLockLicense(
            licenseNode.getObjectID());
      }
    } catch (ServerAccessException e) {
      // A failed request is only reported here, and no client state is changed in this method.
      ServerAccessUIUtil.showErrorMessage(getDetailPanelContext(), e);
    }
  }
  
}
