/*
 * Builds the detail panel section that edits one valuation level. The top form holds a type label,
 * a localized name field and two check boxes for imports and bookings, and a tab area below it
 * holds the attribute tab and a description tab. initDPSection binds the check boxes and the name
 * field to the shared section model, sets up the tab manager and then lays everything out.
 * activate and deactivate register and unregister the sub-widgets and a listener on the
 * default-import flag. That listener re-derives the visibility, usability and font of the import
 * controls, while shouldSetUsable decides usability widget by widget.
 */
package com.calnolio.summa.client.sections.valuationlevel.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * DPSection to edit a valuation level: its name, the import and booking options,
 * the description and the attribute tab.
 */
public class ValuationLevelDPSection extends NonScrollingDPSection implements Usable.Callback {

  /**
   * Property keys into the section model; the same strings bind the check boxes, the description
   * tab and the listener, so they must match the model's map keys.
   */
  private static final String mediaDocumentDescriptionKey = "mediaDocumentDescription";
  private static final String lockedForManualBookingsKey = "isLockedForManualBookings";
  private static final String defaultImportValuationLevelKey = "isDefaultImportValuationLevel";
  
  /**
   * The section itself is passed as the third argument, and it implements Usable.Callback through
   * shouldSetUsable.
   */
  private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true,  this);
  
  /** Text field to enter the name of the locatable, that is independent of the actual display language */
  private LocalizableNameField nameField;
  
  private final PanelCheckBox lockedForManualBookingsCheckBox = new PanelCheckBox(UIText.DE("Bewertungsebene für andere Buchungen sperren"));
  private final PanelCheckBox defaultImportCheckBox = new PanelCheckBox(UIText.DE("Datenimporte werden standardmäßig in dieser Bewertungsebene gespeichert"));
  
  private DPSectionTabManager tabManager;
  private PanelTypeLabel typeLabel;
  
  /**
   * Traced for mayEdit true with default import selected: the lock box gets true and the
   * default-import box gets false, so a default-import level cannot be unset from here. With
   * mayEdit false, both boxes are unusable, and only the type label is usable.
   */
  @Override
  public boolean shouldSetUsable(Usable currentElement, boolean mayEdit) {
    if (currentElement == lockedForManualBookingsCheckBox) {
      return mayEdit && defaultImportCheckBox.isSelected();
    }
    
    // The mayEdit guard matters: without edit rights this check is skipped, and the final return
    // gives false.
    if (currentElement == defaultImportCheckBox && mayEdit) {
      return !defaultImportCheckBox.isSelected();
    }
    
    // The type label is inverted, so it is usable only in read mode.
    if (currentElement == typeLabel) {
      return !mayEdit;
    }
    
    return mayEdit;
  }
  
  @Override
  public void initDPSection() {
    // init models for simple controls
    lockedForManualBookingsCheckBox.setModelAndKey(model, lockedForManualBookingsKey);
    // Must run before buildLayout places the boxes, so they show model values from the start.
    defaultImportCheckBox.setModelAndKey(model, defaultImportValuationLevelKey);
    
    // Binds the name editor to the model's "name" entry, which getTitle also reads.
    PanelLocalizableNameDataModel nameFieldModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.VALUATIONLEVEL);
    nameField = new LocalizableNameField(nameFieldModel, context);
    
    // The attribute tab comes first and auto-hides. The description tab reads
    // mediaDocumentDescriptionKey and uses "name".
    tabManager = new DPSectionTabManager(AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.VALUATIONLEVEL),
            new DPSectionTab[] {new DescriptionDPSectionTab(mediaDocumentDescriptionKey, "name")});
    // initUI comes before initDPSection(this), and both must finish before buildLayout asks for
    // getUIComponent.
    tabManager.initUI();
    tabManager.initDPSection(this);
    
    // buildLayout also creates typeLabel, so activate and deactivate depend on initDPSection
    // having run.
    buildLayout();
  }
  
  @Override
  public void deactivate() {
    nameField.deactivate();
    tabManager.deactivate();
    typeLabel.deactivate();
    // Mirrors the registration in activate; without it, each activation would add one more
    // listener.
    model.getPropertyChangeFacade().removePropertyChangeListener(defaultImportValuationLevelKey, modelChangeListener);
  }
  
  @Override
  public void activate() {
    nameField.activate();
    tabManager.activate();
    // The default-import box is visible only for DEFAULT_DELTA levels, using an identity
    // comparison on the enum constant.
    defaultImportCheckBox.setVisible(model.get("valuationLevelType") == ValuationLevelDeltaType.DEFAULT_DELTA);
    typeLabel.activate();
    // Listens only to the default-import key, so other model changes do not touch the import
    // controls.
    model.getPropertyChangeFacade().addPropertyChangeListener(defaultImportValuationLevelKey, modelChangeListener);
  }

  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
        new ChangeEventDetailPanelTitleComponent(context)
    };
  }

  @Override
  public Data getTitle() {
    // A Data value is returned as is, null becomes Text.NIL, and any other object is wrapped from
    // its toString.
    Object valueObj = model.get("name");
    if (valueObj instanceof Data) {
      return (Data) valueObj;
    } else if (valueObj == null) {
      return Text.NIL;
    } else {
      return Text.valueOf(valueObj.toString());
    }
  }

  @Nullable
  public HelpID getHelpID() {
    // Only DEFAULT_DELTA gets the base help id; every other value, including null, gets the
    // consolidation group id.
    if (model.get("valuationLevelType") == ValuationLevelDeltaType.DEFAULT_DELTA) {
      return HelpID.create("ValuationLevelDPSection");
    } else {
      return HelpID.create("ValuationLevelDPSection:ConsolidationGroup");
    }
  }

  @Override
  public void setUsableComponents(boolean mayEdit) {
    // Only the form and the tab area are switched here; each widget's final state also passes
    // through shouldSetUsable.
    generalPanel.setUsable(mayEdit);    
    tabManager.setUsable(mayEdit);
  }
  
  public Class getDPSectionModelClass() {
    // The group section uses the same model class.
    return ValuationLevelDPSectionModel.class;
  }
  
  private void buildLayout() {
    // typeLabel is created here rather than as a field, so it exists only after initDPSection.
    typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
    typeLabel.setModelAndKey(model, "key_type", "oid");

    generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
    generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
    
    // Both check boxes span two columns, in rows 2 and 3, below the name row.
    generalPanel.add(0, 2, 2, 1, defaultImportCheckBox);
    generalPanel.add(0, 3, 2, 1, lockedForManualBookingsCheckBox);

    // The name field's column takes spare width, and its row may shrink when space runs short.
    generalPanel.addColToFillIfSpaceAvailable(nameField);
    generalPanel.setRowToCrunchIfNecessary(nameField, 20);
    generalPanel.enableToggling("ValuationLevelGeneralPanel");
    
    // Two rows: the general form on top and the tab area below it.
    VerticalFormFlowLayout layout =  VerticalFormFlowLayout.createForDetailPanel(this);
    layout.addRow(generalPanel);
    layout.addRow(tabManager.getUIComponent());
    
  }

  /**
   * Model change listener that will update the usability of the import controls
   */
  private final PropertyChangeListener modelChangeListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      // Runs on each change the model reports for the default-import key.
      updateImportControls();
    }
  };
  
  /**
   * Updates the usability of the import controls
   */
  private void updateImportControls() {
    // Expects a non-null Boolean under the key, because the cast and the unboxing throw otherwise.
    boolean isDefaultImportValuationLevel = ((Boolean) model.get(defaultImportValuationLevelKey)).booleanValue();
    // Usable only while the form is usable and the level is the default import target, which
    // matches shouldSetUsable.
    lockedForManualBookingsCheckBox.setUsable(generalPanel.isUsable() && isDefaultImportValuationLevel);
    lockedForManualBookingsCheckBox.setVisible(isDefaultImportValuationLevel);
    // Clears the lock when default import is off, so a hidden box is not left selected.
    if (!isDefaultImportValuationLevel) {
      lockedForManualBookingsCheckBox.setSelected(false);
    }
    // A bold font marks the level that is the default import target.
    defaultImportCheckBox.setFont(isDefaultImportValuationLevel ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
  }
  
}
