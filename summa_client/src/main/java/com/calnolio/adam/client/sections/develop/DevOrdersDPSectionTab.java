/*
 * Shows a section model's development orders in a tab, either as an editable list panel or as a
 * read-only table report in the same cell, depending on usability. initDPSection binds both panels
 * to the section model and must run before activate, which reads sectionModel. While the tab is
 * active, a change of "devFeatureColumnIdentifiers" refreshes both panels so they use the new
 * column set.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

public class DevOrdersDPSectionTab extends DPSectionTab {

   /**
    * Set in initDPSection. activate and deactivate dereference it, so it must be set first.
    */
   private DPSectionModel    sectionModel;

   private final DevListEditorPanel listEditorPanel = DevListEditorPanel.createFeatureOrderPanel();
   private final DevSimpleTableReportPanel reportPanel = DevSimpleTableReportPanel.createForFeature();

   private PropertyChangeListener changeListener = new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
         listEditorPanel.refresh();
         reportPanel.refresh();
      }
   };
   
   public DevOrdersDPSectionTab() {
      super(UIText.DE("Entwicklungsauftr\u00e4ge"));
   }

   /**
    * Editable mode shows the list editor and read-only mode shows the report, so exactly one of
    * them is visible.
    */
   @Override
   public void setUsable(boolean usable) {
      super.setUsable(usable);
      reportPanel.setVisible(!usable);
      listEditorPanel.setVisible(usable);
   }

   protected void initDPSection(DPSection dpSection) {
      this.sectionModel = dpSection.getDPSectionModel();
      listEditorPanel.initForEditor(sectionModel);
      reportPanel.bindModel(sectionModel);
   }

   /**
    * The listener is added only while active, and deactivate removes it under the same property
    * name.
    */
   protected void activate() {
      listEditorPanel.activate();
      sectionModel.getPropertyChangeFacade().addPropertyChangeListener("devFeatureColumnIdentifiers", changeListener);
   }

   protected void deactivate() {
      listEditorPanel.deactivate();
      sectionModel.getPropertyChangeFacade().removePropertyChangeListener("devFeatureColumnIdentifiers", changeListener);
   }
   
   /**
    * Both panels occupy cell (0,0) and fill it; setUsable decides which one is seen.
    */
   protected void initUI() {
      FormLayout layout = getFormLayout();
      layout.add(0, 0, listEditorPanel, FormPanel.BOTH_FILL);
      layout.add(0, 0, reportPanel, FormPanel.BOTH_FILL);
      layout.addColumnToFillIfSpaceAvailable(0);
      layout.addRowToFillIfSpaceAvailable(0);
   }

}
