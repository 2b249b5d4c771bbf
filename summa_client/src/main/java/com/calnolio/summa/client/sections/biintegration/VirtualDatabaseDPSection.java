/*
 * Builds the detail section for a virtual database. A collapsible general panel shows the type,
 * the name and the locked flag, all bound to the section model, and below it a tab manager holds
 * the cube, dimension and description tabs. The constructor lays everything out, and initDPSection
 * binds the fields and then initializes the tabs. activate, deactivate and setUsableComponents
 * pass on to tabManager, so the layout built in the constructor must exist before any of them run.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for editing virtual database elements.
 */
public class VirtualDatabaseDPSection extends NonScrollingDPSection {

   private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);

   private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
   private final LNLabel nameLabel = LNLabel.createCaption(UIText.DE("Name:"));
   /**
    * Reads the inherited context inside a field initializer, so that context must already be set
    * when this object's fields are initialized.
    */
   private final PanelDataField nameField = new PanelDataField(this.context, Name.TYPE);
   private final PanelCheckBox lockedCheckBox = new PanelCheckBox(UIText.DE("Virtuelle Datenbank ist gesperrt"));

   private DPSectionTabManager tabManager;
   
   /**
    * Creates a new {@link VirtualDatabaseDPSection}
    */
   public VirtualDatabaseDPSection() {
      initLayout();
   }

   @Nullable
   @Override
   public HelpID getHelpID() {
      return HelpID.create("VirtualDatabaseDPSection");
   }

   @Override
   public Class<?> getDPSectionModelClass() {
      return BIDPSectionModel.class;
   }

   @Override
   public Data getTitle() {
      // A Data value is returned as it is, null gives Text.NIL, and any other object is converted
      // through toString. For example, the String "Sales" becomes Text.valueOf("Sales").
      Object obj = this.model.get("name");
      return obj instanceof Data ? (Data) obj : obj == null ? Text.NIL : Text.valueOf(obj.toString());
   }

   @Override
   public void initDPSection() {
      // The type label is bound to two keys, "type" and "keyOID".
      this.typeLabel.setModelAndKey(this.model, "type", "keyOID");
      this.nameField.setModelAndKey(this.model, "name");
      this.lockedCheckBox.setModelAndKey(this.model, "isLocked");
      
      // The tabs are initialized only after this section's own fields are bound to the model.
      this.tabManager.initDPSection(this);
   }
   
   @Override
   public void deactivate() {
      // The superclass is deactivated before the tabs; activate uses the same order.
      super.deactivate();
      this.tabManager.deactivate();
   }
   
   @Override
   public void activate() {
      super.activate();
      this.tabManager.activate();
   }
   
   @Override
   public void setUsableComponents(boolean usable) {
      // Sets usability on the general panel and all tabs together.
      this.generalPanel.setUsable(usable);
      this.tabManager.setUsable(usable);
   }
   
   @Override
   public DetailPanelTitleComponent[] getTitleComponents() {
      // Creates a new title component on every call, built with this section's context.
      return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(this.context) };
   }
   
   private void initLayout() {
      this.generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
      this.generalPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")));
      this.generalPanel.add(1, 0, this.typeLabel, FormPanel.HORIZONTAL_FILL);
      this.generalPanel.add(0, 1, this.nameLabel, FormPanel.LABEL_WEST);
      this.generalPanel.add(1, 1, this.nameField, FormPanel.HORIZONTAL_FILL);
      this.generalPanel.add(0, 2, 2, 1, this.lockedCheckBox, FormPanel.HORIZONTAL_FILL);
      this.generalPanel.addColToFillIfSpaceAvailable(this.nameField);
      this.generalPanel.enableToggling("virtualDatabaseGeneralPanel");

      this.generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
      VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createForDetailPanel(this);
      formLayout.addRow(this.generalPanel);

      // The cube tab is passed apart from the array that holds the dimension tab and the
      // description tab, which reads the "description" and "name" keys.
      this.tabManager = new DPSectionTabManager(new CubeDPSectionTab(), new DPSectionTab[] { new DimensionDPSectionTab(), new DescriptionDPSectionTab("description", "name") });
      this.tabManager.initUI();
      formLayout.addRow(this.tabManager.getUIComponent());
   }
}
