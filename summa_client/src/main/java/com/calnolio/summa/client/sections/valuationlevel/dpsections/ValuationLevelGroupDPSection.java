/*
 * Builds the detail panel section that edits a valuation level group. The general form holds a
 * type label, a localized name field and a list editor of the assigned valuation levels, and the
 * attribute and description tabs sit below it. initDPSection creates the widgets and binds the
 * list editor to the model's valuation level list, using a valuation level selection field as its
 * cell editor. It then sets up the tab manager and lays everything out. The group uses the same
 * model class as single levels, but it has no model listener, and only the type label's usability
 * is inverted.
 */
package com.calnolio.summa.client.sections.valuationlevel.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;

import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * DPSection to edit a valuation level group: its name, the assigned valuation levels,
 * the description and the attribute tab.
 */
public class ValuationLevelGroupDPSection extends NonScrollingDPSection implements Usable.Callback {
  
  private static final String mediaDocumentDescriptionKey = "mediaDocumentDescription";
  /**
   * The model key that holds the assigned levels the list editor shows and edits.
   */
  private static final String valuationLevelListKey = "valuationLevelList";

  /**
   * The layout is created with the section at field initialization, and buildLayout fills its
   * rows.
   */
  private final VerticalFormFlowLayout layout =  VerticalFormFlowLayout.createForDetailPanel(this);
  private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true,  this);
  
  /** Text field to enter the name of the locatable, that is independent of the actual display language */
  private LocalizableNameField nameField;
  
  private final ListEditor levelEditor = new ListEditor();

  private DPSectionTabManager tabManager;
  private PanelTypeLabel typeLabel;
  
  @Override
  public void initDPSection() {

    // Created first, because buildLayout binds and places it.
    typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());

    PanelLocalizableNameDataModel nameFieldModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.VALUATIONLEVEL);
    nameField = new LocalizableNameField(nameFieldModel, context);
    
    // Works on a clone rather than FORMAT_TRAVERSABLE_LEFT itself, then installs the selection
    // field as cell editor.
    LNCellFormat valuationLevelCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    ValuationLevelSelectionField valuationLevelField = new ValuationLevelSelectionField();
    // The selection field is set to pick valuation levels.
    valuationLevelField.initSelectionField(ValuationLevelSelectionFieldConfig.VALUATION_LEVEL);
    valuationLevelCellFormat.setCellEditor(valuationLevelField);

    // Binds the list to valuationLevelListKey, with a caption, the cell format and the cell type
    // "creditBEValuationLevel".
    levelEditor.setModel(new SimplePanelModelListEditorModel(model, valuationLevelListKey, UIText.DE("Bewertungsebenen"), valuationLevelCellFormat, new LNTableCellType("creditBEValuationLevel")));
    
    tabManager = new DPSectionTabManager(AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.VALUATIONLEVEL),
        new DPSectionTab[] {new DescriptionDPSectionTab(mediaDocumentDescriptionKey, "name")});
    tabManager.initUI();
    tabManager.initDPSection(this);
    // Runs last, because it needs nameField, levelEditor, typeLabel and the tab manager's
    // component.
    buildLayout();
  }
  
  @Override
  public void activate() {
    nameField.activate();
    tabManager.activate();
    // The same widgets are released in deactivate, in the same order.
    typeLabel.activate();
  }
  
  @Override
  public void deactivate() {
    nameField.deactivate();
    tabManager.deactivate();
    typeLabel.deactivate();
  }
  
  public DetailPanelTitleComponent[] getTitleComponents() {
    return new DetailPanelTitleComponent[] {
        new ChangeEventDetailPanelTitleComponent(context)
    };
  }
  
  public Class getDPSectionModelClass() {
    return ValuationLevelDPSectionModel.class;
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
    // A fixed help id, independent of the model's values.
    return HelpID.create("ValuationLevelGroupDPSection");
  }

  @Override
  public void setUsableComponents(boolean mayEdit) {
    generalPanel.setUsable(mayEdit);
    // The list editor is switched on its own, next to the form that contains it.
    levelEditor.setUsable(mayEdit);
    tabManager.setUsable(mayEdit);
  }
  
  @Override
  public boolean shouldSetUsable(Usable currentElement, boolean mayEdit) {
    // The type label is usable only in read mode, and every other widget follows mayEdit.
    if (currentElement == typeLabel) {
      return !mayEdit;
    }
    return mayEdit;
  }

  private void buildLayout() {
    typeLabel.setModelAndKey(model, "key_type", "oid");

    generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
    generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
    generalPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
    generalPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
    
    // The caption is aligned NORTHWEST, so it stays at the top of the list when the list grows
    // tall.
    generalPanel.add(0, 2, LNLabel.createCaption(UIText.DE("Zugeordnete Bewertungsebenen:")), FormAlignment.NORTHWEST);
    generalPanel.add(1, 2, levelEditor);
    
    // Column 1 and the list row take spare space and may shrink when space is tight.
    generalPanel.addColToFillIfSpaceAvailable(1);
    generalPanel.setColToCrunchIfNecessary(1, 0);
    generalPanel.addRowToFillIfSpaceAvailable(levelEditor);
    generalPanel.setRowToCrunchIfNecessary(levelEditor, 0);
      
    // Caps the name field's height at 96 pixels and keeps its maximum width.
    nameField.setMaximumSize(new Dimension(nameField.getMaximumSize().width, 96));
    
    generalPanel.enableToggling("ValuationLevelGroupGeneralPanel");

    // The general form is on top and the tab area below it.
    layout.addRow(generalPanel);
    layout.addRow(tabManager.getUIComponent());
  }

}
