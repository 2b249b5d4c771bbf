/*
 * Shows one data transformation in the detail panel: a toggling general form with type, name and
 * transformation kind, and below it a tab manager with the configuration tab and a description
 * tab. initDPSection creates the name field and binds each field to a model key. It then builds
 * the layout, and only afterwards initializes the tab manager and gives the configuration tab the
 * transformation list. Activation, deactivation and usability are forwarded to the tab manager.
 * The model is an ImportWarehouseDPSectionModel.
 */
package com.calnolio.summa.client.sections.importwarehouse.dpsections;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.FormPanel.FormPanelType;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.etl.fsa.transformation.ETLTransformationConfigurationDPSectionTab;

import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section of a data transformation run while the financial warehouse is refreshed:
 * type, name and kind of transformation, its configuration and its description. The panel data has
 * the keys "key_type", "oid", "name", "transformationType", "transformationList" and "description".
 */
public class DataTransformationDPSection extends NonScrollingDPSection
{
  private final FormPanel generalFormPanel = new FormPanel(DE("Allgemein"), true);

  private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();

  private final PanelLabel transformationTypeLabel = new PanelLabel();

  /**
   * Not final, because it needs the detail panel context and is created in initDPSection.
   */
  private PanelDataField nameField;

  private final ETLTransformationConfigurationDPSectionTab configurationTab = new ETLTransformationConfigurationDPSectionTab();

  /**
   * Created in buildLayout, so activate, deactivate and setUsableComponents need initDPSection to
   * have run first.
   */
  private DPSectionTabManager tabManager;


  @Override
  @SuppressWarnings("unchecked")
  public Class getDPSectionModelClass()
  {
    return ImportWarehouseDPSectionModel.class;
  }


  @Override
  public void initDPSection()
  {
    nameField = new PanelDataField(getDetailPanelContext(), Name.TYPE);

    // The type label reads two keys, the type and the object ID.
    typeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
    nameField.setModelAndKey(getDPSectionModel(), "name");
    transformationTypeLabel.setModelAndKey(getDPSectionModel(), "transformationType");

    // buildLayout adds nameField and creates tabManager, so it must come after the field exists
    // and before tabManager is used.
    buildLayout();

    tabManager.initDPSection(this);
    // The configuration tab receives the list only after the tab manager has initialized the
    // section.
    configurationTab.setCurrentContainer(getDPSectionModel().get("transformationList"));
  }


  @Override
  public void activate()
  {
    tabManager.activate();
  }


  @Override
  public void deactivate()
  {
    tabManager.deactivate();
  }


  @Override
  public void setUsableComponents(final boolean usable)
  {
    generalFormPanel.setUsable(usable);
    tabManager.setUsable(usable);
  }


  @Override
  public DetailPanelTitleComponent[] getTitleComponents()
  {
    // A new title component is built on every call, bound to the current context.
    return new DetailPanelTitleComponent[] {new ChangeEventDetailPanelTitleComponent(context)};
  }


  @Override
  @Nullable
  public HelpID getHelpID()
  {
    return HelpID.create("DataTransformationDPSection");
  }


  private void buildLayout()
  {
    generalFormPanel.setFormPanelType(FormPanelType.GENERAL_PANEL);
    generalFormPanel.add(0, 0, LNLabel.createCaption(DE("Typ:")), FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 0, typeLabel, FormAlignment.HORIZONTAL_FILL);
    generalFormPanel.add(0, 1, LNLabel.createCaption(DE("Name:")), FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
    generalFormPanel.add(0, 2, LNLabel.createCaption(DE("Transformation:")), FormAlignment.LABEL_WEST);
    generalFormPanel.add(1, 2, transformationTypeLabel, FormAlignment.HORIZONTAL_FILL);
    // Only the value column takes extra width, so the caption column stays as narrow as its
    // labels.
    generalFormPanel.addColToFillIfSpaceAvailable(typeLabel);
    generalFormPanel.enableToggling("DataTransformationGeneralPanel");

    // The configuration tab comes first. The description tab reads the "description" and "name"
    // keys.
    tabManager = new DPSectionTabManager(configurationTab, new DPSectionTab[] {new DescriptionDPSectionTab("description", "name")});
    tabManager.initUI();

    final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
    layout.addRow(generalFormPanel);
    layout.addRow(tabManager.getUIComponent());
    // Only the tab area is marked crunchable; the general form row is not.
    layout.setCrunchableRow(tabManager.getUIComponent(), 0);
  }
}
