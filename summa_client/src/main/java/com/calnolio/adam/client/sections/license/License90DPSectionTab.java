/*
 * Builds and runs the license tab of a detail panel. The tab holds a license-type selector, an OEM
 * flag with a version list, check boxes for modules, and three count fields for company bens, full
 * users and read-only users, all bound by key to one DPSectionModel. initDPSection wires the tab
 * to the model, so it must run before anything reads sectionModel. User actions reach the model
 * through two action listeners. Changes to five model keys come back through property listeners
 * into initChosenModules, which re-selects every module box and then calls updateGUI to recompute
 * usability, visibility and the duration text. Throughout, a count of 1000 means unlimited and is
 * tied to the check box beside that count.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class License90DPSectionTab extends DPSectionTab {
  /**
   * Shared label of the three unlimited check boxes, and the duration text returned for full and
   * consulting licenses.
   */
  protected static final UIText UNLIMITED = UIText.DE("unbegrenzt");

  private final LNLabel licenseTypeLabel = LNLabel.createCaption(UIText.DE("Lizenztyp:"));
  private final LNLabel oemLabel = LNLabel.createCaption(UIText.DE("OEM:"));

  private final LNLabel activationCodeValidityLabel = LNLabel.createCaption(UIText.DE("Gültigkeit des Aktivierungscodes:"));
  private final LNLabel modulesLabel = LNLabel.createCaption(UIText.DE("Module:"));
  /**
   * Has no caption; updateGUI sets its text from the license type on every refresh.
   */
  private final LNLabel licenseDurationLabel = new LNLabel();

  private final LNLabel companyBensLabel = LNLabel.createCaption(UIText.DE("Anzahl Buchungskreise:"));
  private final LNLabel fullUsersLabel = LNLabel.createCaption(UIText.DE("Anzahl Benutzer mit Schreib- und Leserechten:"));
  private final LNLabel readOnlyUsersLabel = LNLabel.createCaption(UIText.DE("Anzahl Benutzer mit Leserechten:"));

  private final ListSelectionField licenseTypeField = new ListSelectionField();

  /**
   * Range 1 to 1000. The upper bound 1000 is also the unlimited value that the box beside the
   * field writes and that updateGUI and shouldSetUsable test.
   */
  private final PanelFormattedNumberField companyBensField = new PanelFormattedNumberField(1.0, 1000.0);
  private final PanelFormattedNumberField fullUsersField = new PanelFormattedNumberField(1.0, 1000.0);
  /**
   * Unlike the other two counts, the minimum here is 0, which matches the 0 written when its
   * unlimited box is cleared.
   */
  private final PanelFormattedNumberField readOnlyUsersField = new PanelFormattedNumberField(
      new FormattedNumber(0L, 0, true), 0.0, 1000.0);

  private final LNCheckBox companyBensCheckBox = new LNCheckBox(UNLIMITED);
  private final LNCheckBox fullUsersCheckBox = new LNCheckBox(UNLIMITED);
  private final LNCheckBox readOnlyUsersCheckBox = new LNCheckBox(UNLIMITED);

  private final LNCheckBox financePlanningCheckBox = new LNCheckBox(UIText.DE("Finanzplanung"));
  private final LNCheckBox consolidationCheckBox = new LNCheckBox(UIText.DE("Konsolidierung"));
  private final LNCheckBox importerCheckBox = new LNCheckBox(UIText.DE("Importer"));
  private final LNCheckBox groupReportingCheckBox = new LNCheckBox(UIText.DE("Group Report"));

  private final LNCheckBox crmCheckBox = new LNCheckBox(UIText.DE("Acme.CRM"));
  private final LNCheckBox adamCheckBox = new LNCheckBox(UIText.DE("Acme.Adam"));
  private final LNCheckBox activationServerCheckBox = new LNCheckBox(UIText.DE("Acme.Activation Server"));
  private final LNCheckBox updateServerCheckBox = new LNCheckBox(UIText.DE("Acme.Update Server"));
  private final LNCheckBox testServerCheckBox = new LNCheckBox(UIText.DE("Acme.Test Server"));

  /**
   * These hold the standard module boxes from getModuleCheckBoxes and the five internal module
   * boxes; extraModulesPanel is placed in the layout but gets no content in this class.
   */
  private InnerFormPanel moduleCheckBoxPanel = new InnerFormPanel();
  private InnerFormPanel internalModulesPanel = new InnerFormPanel();
  private InnerFormPanel extraModulesPanel = new InnerFormPanel();

  private final PanelCheckBox oemVersionCheckBox = new PanelCheckBox(UIText.DE("OEM-Version"));
  private final ListSelectionField oemVersionField = new ListSelectionField();

  /**
   * Set in initDPSection and null until then, so updateGUI, shouldSetUsable, the listeners and
   * setUsable all need that call to have run first.
   */
  private DPSectionModel sectionModel;


  public License90DPSectionTab() {
    super(UIText.DE("Lizenz"));
  }

  @Override
  public void setUsable(boolean usable) {
    // The base class applies usability first; initChosenModules then re-reads the model, and
    // updateGUI applies the per-field rules on top of that result.
    super.setUsable(usable);

    initChosenModules();
  }

  @Override
  public boolean shouldSetUsable(Usable component, boolean currentUsable) {
    // Each count field stays unusable while its value is 1000, while currentUsable is false, or
    // while neither budgeting nor consolidation is chosen. For example, companyBens 5 with
    // FI_BUDGETING chosen stays usable, but companyBens 1000 does not. Any other component keeps
    // currentUsable.
    if (component == this.companyBensField) {
      boolean isUnlimited = ((FormattedNumber) sectionModel.get("companyBens")).intValue() == 1000;
      return !isUnlimited && currentUsable && isCompanyBensEnabled();
    } else if (component == this.fullUsersField) {
      boolean isUnlimited = ((FormattedNumber) sectionModel.get("fullUsers")).intValue() == 1000;
      return !isUnlimited && currentUsable && isCompanyBensEnabled();
    } else if (component == this.readOnlyUsersField) {
      boolean isUnlimited = ((FormattedNumber) sectionModel.get("readOnlyUsers")).intValue() == 1000;
      return !isUnlimited && currentUsable && isCompanyBensEnabled();
    } else if (component == this.companyBensCheckBox) {
      // The unlimited box for company bens follows only the module rule and currentUsable, not the
      // count.
      return isCompanyBensEnabled() && currentUsable;
    }

    return currentUsable;
  }

  protected DPSectionModel getDPSectionModel() {
    return sectionModel;
  }

  /**
   * These four accessors give subclasses the standard module boxes.
   */
  protected LNCheckBox getModuleControllingCheckBox() {
    return this.financePlanningCheckBox;
  }

  protected LNCheckBox getModuleConsolidationCheckBox() {
    return this.consolidationCheckBox;
  }

  protected LNCheckBox getModuleGroupReportingCheckBox() {
    return this.groupReportingCheckBox;
  }

  protected LNCheckBox getModulePowerImportCheckBox() {
    return this.importerCheckBox;
  }

  protected void initDPSection(DPSection section) {
    // Every later step reads or binds this model, and the other methods read the stored field.
    this.sectionModel = section.getDPSectionModel();

    // The OEM combo writes key oemVersion and lists availableOemVersions. The license-type combo
    // below does the same with licenceTypeEnum and availableLicenseTypes. Both lists must be List
    // values in the model.
    PanelComboBoxModel oemVersionModel = new PanelComboBoxModel(section.getDPSectionModel(), "oemVersion");
    oemVersionModel.setItemList((List<?>) section.getDPSectionModel().get("availableOemVersions"));
    this.oemVersionField.setModel(oemVersionModel);

    this.oemVersionCheckBox.setModelAndKey(section.getDPSectionModel(), "isOEMVersion");

    PanelComboBoxModel licenseTypeModel = new PanelComboBoxModel(section.getDPSectionModel(), "licenceTypeEnum");
    licenseTypeModel.setItemList((List<?>) section.getDPSectionModel().get("availableLicenseTypes"));
    this.licenseTypeField.setModel(licenseTypeModel);

    // The OEM and count controls go to valueChangeListener, which writes single values into the
    // model.
    this.oemVersionField.addActionListener(this.valueChangeListener);
    this.oemVersionCheckBox.addActionListener(this.valueChangeListener);
    this.companyBensCheckBox.addActionListener(this.valueChangeListener);
    this.fullUsersCheckBox.addActionListener(this.valueChangeListener);
    this.readOnlyUsersCheckBox.addActionListener(this.valueChangeListener);

    // All nine module boxes share moduleChangeListener, which edits the modules set.
    this.financePlanningCheckBox.addActionListener(this.moduleChangeListener);
    this.consolidationCheckBox.addActionListener(this.moduleChangeListener);
    this.groupReportingCheckBox.addActionListener(this.moduleChangeListener);
    this.importerCheckBox.addActionListener(this.moduleChangeListener);

    this.crmCheckBox.addActionListener(this.moduleChangeListener);
    this.adamCheckBox.addActionListener(this.moduleChangeListener);
    this.activationServerCheckBox.addActionListener(this.moduleChangeListener);
    this.updateServerCheckBox.addActionListener(this.moduleChangeListener);
    this.testServerCheckBox.addActionListener(this.moduleChangeListener);

    this.companyBensField.setModelAndKey(section.getDPSectionModel(), "companyBens");
    this.fullUsersField.setModelAndKey(section.getDPSectionModel(), "fullUsers");
    this.readOnlyUsersField.setModelAndKey(section.getDPSectionModel(), "readOnlyUsers");

    // A change to any of these five keys re-syncs every module box and reruns updateGUI, so edits
    // from the listeners or from elsewhere in the model show up in the UI.
    section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("companyBens",
        (PropertyChangeEvent event) -> initChosenModules());
    section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("fullUsers",
        (PropertyChangeEvent event) -> initChosenModules());
    section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("readOnlyUsers",
        (PropertyChangeEvent event) -> initChosenModules());
    section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("licenceTypeEnum",
        (PropertyChangeEvent event) -> initChosenModules());
    section.getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener("modules",
        (PropertyChangeEvent event) -> initChosenModules());
  }

  protected void activate() {
    // Only the two combo fields take part in activate and deactivate.
    this.oemVersionField.activate();
    this.licenseTypeField.activate();
  }

  protected void deactivate() {
    this.oemVersionField.deactivate();
    this.licenseTypeField.deactivate();
  }

  protected void initUI() {
    // Upper section of the license tab --------------------------------------
    this.oemVersionField.setVisible(false);
    // The OEM version field starts hidden; updateGUI later shows it to match isOEMVersion.
    this.licenseDurationLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

    InnerFormPanel activationCodeValidity = new InnerFormPanel();
    HorizontalFormFlowLayout activationCodeValidityLayout = HorizontalFormFlowLayout.createEmbeddedDefault(activationCodeValidity);
    activationCodeValidityLayout.addColumn(this.activationCodeValidityLabel, FormAlignment.LABEL_WEST);
    activationCodeValidityLayout.addFillableColumn(this.licenseDurationLabel);


    // Database section of the license tab ======================================
    InnerFormPanel databaseSection = new InnerFormPanel();

    // Row 0 handled in deriving class

    FormLayout databaseLayout = FormLayout.createEmbeddedDefault(databaseSection);
    // Row 0 of the database section is left to the hook, and the default here adds nothing.
    fillDatabaseLayout(databaseLayout, 0);

    // Row 1
    databaseLayout.add(0, 1, this.fullUsersLabel, FormAlignment.LABEL_WEST);
    databaseLayout.add(1, 1, this.fullUsersField, FormAlignment.HORIZONTAL_FILL);
    databaseLayout.add(2, 1, this.fullUsersCheckBox);
    databaseLayout.setVerticalGapBefore(this.fullUsersField, FormGap.MINOR_GAP);

    // Row 2
    databaseLayout.add(0, 2, this.readOnlyUsersLabel, FormAlignment.LABEL_WEST);
    databaseLayout.add(1, 2, this.readOnlyUsersField, FormAlignment.HORIZONTAL_FILL);
    databaseLayout.add(2, 2, this.readOnlyUsersCheckBox);
    databaseLayout.setVerticalGapBefore(this.readOnlyUsersField, FormGap.MINOR_GAP);

    // Row 3
    databaseLayout.add(0, 3, this.companyBensLabel, FormAlignment.LABEL_WEST);
    databaseLayout.add(1, 3, this.companyBensField, FormAlignment.HORIZONTAL_FILL);
    databaseLayout.add(2, 3, this.companyBensCheckBox);
    databaseLayout.setVerticalGapBefore(this.companyBensField, FormGap.MINOR_GAP);

    // Row 4 handled in deriving class
    fillUserAndAccountingAreaLayout(databaseLayout, 4);

    // Row 5 handled in deriving class
    fillConsolidationUnitsLayout(databaseLayout, 5);



    // Modules section of the license tab =======================================
    InnerFormPanel modulesSection = new InnerFormPanel();

    // Rows 0-n
    FormLayout modulesLayout = FormLayout.createEmbeddedDefault(modulesSection);

    // Overriding getModuleCheckBoxes changes which boxes appear here. Rows are numbered from 0 in
    // array order, each with a minor gap before it. Only the four standard boxes get listeners in
    // initDPSection and a selection in initChosenModules.
    LNCheckBox[] moduleCheckBoxes = getModuleCheckBoxes();

    FormLayout moduleCheckBoxLayout = FormLayout.createEmbeddedDefault(this.moduleCheckBoxPanel);

    int moduleNumber = 0;
    for(LNCheckBox moduleCheckBox : moduleCheckBoxes) {
      moduleCheckBoxLayout.add(0, moduleNumber++, moduleCheckBox);
      moduleCheckBoxLayout.setVerticalGapBefore(moduleCheckBox, FormGap.MINOR_GAP);
    }

    FormLayout internalModulesLayout = FormLayout.createEmbeddedDefault(this.internalModulesPanel);
    internalModulesLayout.add(0, 0, this.crmCheckBox);
    internalModulesLayout.add(0, 1, this.adamCheckBox);
    internalModulesLayout.add(0, 2, this.activationServerCheckBox);
    internalModulesLayout.add(0, 3, this.updateServerCheckBox);
    internalModulesLayout.add(0, 4, this.testServerCheckBox);

    internalModulesLayout.setVerticalGapBefore(this.adamCheckBox, FormGap.MINOR_GAP);
    internalModulesLayout.setVerticalGapBefore(this.activationServerCheckBox, FormGap.MINOR_GAP);
    internalModulesLayout.setVerticalGapBefore(this.updateServerCheckBox, FormGap.MINOR_GAP);
    internalModulesLayout.setVerticalGapBefore(this.testServerCheckBox, FormGap.MINOR_GAP);

    // Stacks three panels: standard modules, internal modules (whose visibility updateGUI sets),
    // then the extra panel.
    modulesLayout.add(0, 0, this.moduleCheckBoxPanel, FormAlignment.HORIZONTAL_FILL);
    modulesLayout.add(0, 1, this.internalModulesPanel, FormAlignment.HORIZONTAL_FILL);
    modulesLayout.add(0, 2, this.extraModulesPanel, FormAlignment.HORIZONTAL_FILL);
    modulesLayout.setVerticalGapBefore(this.extraModulesPanel, FormGap.MINOR_GAP);

    InnerFormPanel oemVersionPanel = new InnerFormPanel();
    FormLayout oemVersionLayout = FormLayout.createEmbeddedDefault(oemVersionPanel);
    oemVersionLayout.add(0, 0, this.oemVersionCheckBox);
    oemVersionLayout.add(1, 0, this.oemVersionField);
    oemVersionLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

    // Arrangement ==============================================================
    this.add(0, 0, this.licenseTypeLabel, FormAlignment.LABEL_WEST);
    this.add(1, 0, this.licenseTypeField);
    this.add(2, 0, activationCodeValidity, FormAlignment.HORIZONTAL_FILL);

    this.add(0, 1, this.oemLabel, FormAlignment.NORTHWEST);
    this.add(1, 1, oemVersionPanel);

    InnerFormPanel modulesLabelPanel = new InnerFormPanel();
    FormLayout modulesLabelLayout = FormLayout.createEmbeddedDefault(modulesLabelPanel);
    modulesLabelLayout.add(0, 0, this.modulesLabel, FormAlignment.NORTHWEST);
    modulesLabelLayout.setVerticalGapBefore(0, FormGap.GAP_BETWEEN_TOOL_BAR_BUTTONS);

    this.add(0, 2, modulesLabelPanel, FormAlignment.NORTHWEST);
    this.add(1, 2, modulesSection);
    this.add(2, 2, databaseSection, FormAlignment.NORTHWEST);
    this.setVerticalGapBefore(modulesLabelPanel, FormGap.MINOR_GAP);
  }

  /**
   * Default implementation: no-op
   *
   * @param databaseLayout The layout where the lines that are to be inserted are added
   * @param rowNumber The row number at which the lines are inserted
   */
  protected void fillDatabaseLayout(FormLayout databaseLayout, int rowNumber) {
  }

  /**
   * Default implementation: no-op
   *
   * @param databaseLayout The layout where the lines that are to be inserted are added
   * @param rowNumber The row number at which the lines are inserted
   */
  protected void fillUserAndAccountingAreaLayout(FormLayout databaseLayout, int rowNumber) {
  }

  /**
   * Default implementation: no-op
   *
   * @param databaseLayout The layout where the lines that are to be inserted are added
   * @param rowNumber The row number at which the lines are inserted
   */
  protected void fillConsolidationUnitsLayout(FormLayout databaseLayout, int rowNumber) {
  }

  /**
   * Get the module check boxes that are displayed inside the module check box panel.
   *
   * @return The list of modules as LNCheckBoxes
   */
  protected LNCheckBox[] getModuleCheckBoxes() {
    // The default order fixes their rows: budgeting, consolidation, group reporting, importer.
    return new LNCheckBox[] {financePlanningCheckBox, consolidationCheckBox, groupReportingCheckBox, importerCheckBox};
  }

  protected void initChosenModules() {
    // Every box is set from the model set each time. This corrects a box whose module was added or
    // removed indirectly, such as Power Import being added together with Group Reporting.
    Set<LicenseModule> chosenModules = getModulesFromModel();

    // Standard modules
    this.financePlanningCheckBox.setSelected(chosenModules.contains(LicenseModule.FI_BUDGETING));
    this.consolidationCheckBox.setSelected(chosenModules.contains(LicenseModule.FI_CONSOLIDATION));
    this.groupReportingCheckBox.setSelected(chosenModules.contains(LicenseModule.GROUP_REPORTING));
    this.importerCheckBox.setSelected(chosenModules.contains(LicenseModule.POWER_IMPORT));


    // Internal modules
    this.crmCheckBox.setSelected(chosenModules.contains(LicenseModule.CRM));
    this.adamCheckBox.setSelected(chosenModules.contains(LicenseModule.ADAM));
    this.activationServerCheckBox.setSelected(chosenModules.contains(LicenseModule.ACTIVATION_SERVER));
    this.updateServerCheckBox.setSelected(chosenModules.contains(LicenseModule.UPDATE_SERVER));
    this.testServerCheckBox.setSelected(chosenModules.contains(LicenseModule.TEST_SYSTEM));

    // updateGUI runs last, so usability and visibility use the module set just shown.
    updateGUI();
  }

  @SuppressWarnings("unchecked")
  protected Set<LicenseModule> getModulesFromModel() {
    // Unchecked cast of the model's modules value. moduleChangeListener changes the returned set
    // in place without calling set(), and then fires modules itself.
    return (Set<LicenseModule>) this.sectionModel.get("modules");
  }

  protected void updateGUI() {
    // A count of 1000 means unlimited. For example, fullUsers 1000 leaves fullUsersField unusable
    // and fullUsersCheckBox selected, while 999 leaves the box cleared and the field usable if the
    // tab is.
    int companyBensCount = ((FormattedNumber) sectionModel.get("companyBens")).intValue();
    int fullUsersCount = ((FormattedNumber) sectionModel.get("fullUsers")).intValue();
    int readOnlyUsers = ((FormattedNumber) sectionModel.get("readOnlyUsers")).intValue();

    // Company bens need the tab to be usable and budgeting or consolidation to be chosen; the user
    // counts need only a usable tab.
    boolean isBookingsEditable = this.isUsable() && isCompanyBensEnabled();
    boolean areUsersEditable = this.isUsable();
    this.companyBensField.setUsable(isBookingsEditable && companyBensCount < 1000);
    this.fullUsersField.setUsable(areUsersEditable && fullUsersCount < 1000);
    this.readOnlyUsersField.setUsable(areUsersEditable && readOnlyUsers < 1000);

    // Without budgeting or consolidation, the whole company bens row is hidden.
    this.companyBensLabel.setVisible(isCompanyBensEnabled());
    this.companyBensField.setVisible(isCompanyBensEnabled());
    this.companyBensCheckBox.setVisible(isCompanyBensEnabled());
    // The internal module boxes show for holders of the internal-modules permission, or when the
    // model reports restricted modules. The cast requires the model to be a
    // License90DPSectionModel.
    this.internalModulesPanel.setVisible(com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.LicenseCalnoLioInternalModulesPermission) ||
        ((License90DPSectionModel) this.sectionModel).hasRestrictedModules());

    this.companyBensCheckBox.setUsable(isBookingsEditable);
    this.fullUsersCheckBox.setUsable(areUsersEditable);
    this.readOnlyUsersCheckBox.setUsable(areUsersEditable);
    // Selection is derived from the counts, so the boxes follow model changes made by any source.
    this.companyBensCheckBox.setSelected(companyBensCount == 1000);
    this.fullUsersCheckBox.setSelected(fullUsersCount == 1000);
    this.readOnlyUsersCheckBox.setSelected(readOnlyUsers == 1000);

    // Unboxing requires isOEMVersion to hold a non-null Boolean.
    boolean isOEMVersion = (Boolean) this.sectionModel.get("isOEMVersion");
    this.oemVersionField.setVisible(isOEMVersion);

    this.licenseDurationLabel.setText(getLicenseDurationText((LicenseType) this.sectionModel.get("licenceTypeEnum")));
  }

  protected Data getLicenseDurationText(LicenseType licenseType) {
    // Full and consulting give unlimited; partner, education and employee give the twelve-month
    // text; any other type, null included, falls to the last text.
    if (licenseType == LicenseType.FULL_VERSION || licenseType == LicenseType.CONSULTING_VERSION) {
      return UNLIMITED;
    } else if (licenseType == LicenseType.PARTNER_VERSION || licenseType == LicenseType.EDUCATION_VERSION || licenseType == LicenseType.EMPLOYEE_VERSION) {
      return UIText.DE("12 Monate ab Anforderung");
    } else {
      return UIText.DE("3 Monat ab Anforderung, Lizenz wird nach Anforderung automatisch gesperrt.");
    }
  }

  protected boolean isCompanyBensEnabled() {
    Set<LicenseModule> chosenModules = getModulesFromModel();
    // Gates the company bens row and the usability of the count fields.
    return chosenModules.contains(LicenseModule.FI_BUDGETING) || chosenModules.contains(LicenseModule.FI_CONSOLIDATION);
  }

  /**
   * Update the company bens according to whether a module was activated/deactivated now.
   *
   * @param newState The state in which the module is switched to
   */
  protected final void updateCompanyBens(boolean newState) {
    // If company bens are not enabled, set them to 1 if the new state is true, else to 0
    if (!isCompanyBensEnabled()) {
      // Called after moduleChangeListener has updated the set, so this tests the new module state.
      // For example, selecting Group Reporting with neither budgeting nor consolidation chosen
      // writes 1, and clearing consolidation while budgeting is absent writes 0. While either
      // module remains, the count is left alone.
      this.sectionModel.set("companyBens", new FormattedNumber(newState ? 1L : 0L, 0, true));
    }
  }

  /**
   * Each count branch writes through set(), which fires the registered property listener and so
   * initChosenModules. isOEMVersion has no such listener, so that branch calls updateGUI itself.
   */
  private final ActionListener valueChangeListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == companyBensCheckBox) {
        // Checked writes 1000 (unlimited); cleared goes back to the field minimum of 1.
        int companyBensCount = companyBensCheckBox.isSelected() ? 1000 : 1;

        sectionModel.set("companyBens", new FormattedNumber(companyBensCount, 0, true));
      } else if (e.getSource() == fullUsersCheckBox) {
        int userCount = fullUsersCheckBox.isSelected() ? 1000 : 1;

        sectionModel.set("fullUsers", new FormattedNumber(userCount, 0, true));
      } else if (e.getSource() == readOnlyUsersCheckBox) {
        // Cleared resets to 0, the minimum of this field.
        int userCount = readOnlyUsersCheckBox.isSelected() ? 1000 : 0;

        sectionModel.set("readOnlyUsers", new FormattedNumber(userCount, 0, true));
      } else if (e.getSource() == oemVersionCheckBox) {
        sectionModel.set("isOEMVersion", oemVersionCheckBox.isSelected());

        updateGUI();
      }
    }
  };

  /**
   * Maps the clicked box to its module and applies linked changes. It then adds or removes the
   * module, adjusts company bens for the three boxes flagged here, and fires modules so that
   * initChosenModules redraws every box.
   */
  private final ActionListener moduleChangeListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      LicenseModule module = null;

      Object source = e.getSource();
      // The sources are check boxes, so this reads the state after the click.
      boolean currentState = ((AbstractButton) source).isSelected();

      boolean needsCompanyBensUpdate = false;

      if (source == financePlanningCheckBox) {
        needsCompanyBensUpdate = true;
        module = LicenseModule.FI_BUDGETING;
      } else if (source == consolidationCheckBox) {
        needsCompanyBensUpdate = true;
        module = LicenseModule.FI_CONSOLIDATION;
      } else if (source == groupReportingCheckBox) {
        needsCompanyBensUpdate = true;

        // Adding Power Import before the fire means the importer box shows as selected after the
        // following initChosenModules.
        if (currentState) {
          // Selecting Group Reporting also selects Power Import
          getModulesFromModel().add(LicenseModule.POWER_IMPORT);
        }

        module = LicenseModule.GROUP_REPORTING;
      } else if (source == importerCheckBox) {
        module = LicenseModule.POWER_IMPORT;

        // Clearing the importer also removes these three modules. For example, with Group
        // Reporting chosen, unchecking the importer clears both boxes once modules fires.
        if (!currentState) {
          // Deselecting Power Import also removes Group Reporting, E-Balance and Fast Close
          getModulesFromModel().remove(LicenseModule.GROUP_REPORTING);
          getModulesFromModel().remove(LicenseModule.E_BALANCE);
          getModulesFromModel().remove(LicenseModule.FAST_CLOSE);
        }
      } else if (source == crmCheckBox) {
        module = LicenseModule.CRM;
      } else if (source == adamCheckBox) {
        module = LicenseModule.ADAM;
      } else if (source == activationServerCheckBox) {
        module = LicenseModule.ACTIVATION_SERVER;
      } else if (source == updateServerCheckBox) {
        module = LicenseModule.UPDATE_SERVER;
      } else if (source == testServerCheckBox) {
        module = LicenseModule.TEST_SYSTEM;
      }

      // A source not matched above leaves module null, and nothing is changed or fired.
      if (module != null) {
        if (currentState) {
          getModulesFromModel().add(module);
        } else {
          getModulesFromModel().remove(module);

          // Only a removal can leave FI_BASIS without any module that needs it.
          removeUnneededFiBasis();
        }

        if (needsCompanyBensUpdate) {
          updateCompanyBens(currentState);
        }

        // Needed because the set was changed in place; this fire triggers initChosenModules.
        sectionModel.firePropertyChange("modules");
      }
    }

    // Removes FI_BASIS when it is in the set and no chosen module returns true from
    // inferiorModulesContainGivenLicenseModule for it. The loop returns at the first module that
    // does.
    private void removeUnneededFiBasis() {
      Set<LicenseModule> chosenModules = getModulesFromModel();

      if (!chosenModules.contains(LicenseModule.FI_BASIS)) {
        return;
      }

      for (LicenseModule module : chosenModules) {
        if (module.inferiorModulesContainGivenLicenseModule(LicenseModule.FI_BASIS)) {
          return;
        }
      }

      getModulesFromModel().remove(LicenseModule.FI_BASIS);
    }
  };
}
