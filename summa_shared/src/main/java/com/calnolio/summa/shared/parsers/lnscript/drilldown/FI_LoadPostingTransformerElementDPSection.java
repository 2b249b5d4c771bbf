/*
 * Provides the detail panel for the LoadPosting transformer element and, in DP-section mode, puts
 * a configuration tab first. The tab binds two check boxes and a column combo box to the model
 * keys "loadDMSCode", "loadTechnicalDMSCode" and "technicalDMSCode", and shows a fixed mapping
 * table for "postingProperties". Property change listeners keep widget visibility and the mapping
 * report in step with the model. kill removes those listeners and deactivates the combo model.
 */
package com.calnolio.summa.shared.parsers.lnscript.drilldown;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.FixedOutputToInputMappingListEditorModel;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.sections.ConfigurationDPSectionTab;
import com.calnolio.common.dom.script.sections.pipeline.InputFixedOutputTab;
import com.calnolio.common.dom.script.sections.pipeline.transformers.AbstractTransformerDPSection;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingPanel;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * DP section for the LoadPosting transformer element.
 */
public class FI_LoadPostingTransformerElementDPSection extends AbstractTransformerDPSection {

   /**
    * Creates a new DP section object.
    * @param ui the ui context
    * @param m the DP section model
    * @param mode the mode
    * @param options the options
    */
   public FI_LoadPostingTransformerElementDPSection(final DOMUIContext ui, final DOMDPSectionModel m, final DOMGUIController.Mode mode, final DOMGUIController.Options... options) {
      // The help ID passed here is the only thing that sets this section apart from the base
      // transformer section until the tab below is inserted.
      super(ui, m, HelpID.create("ScriptDesigner.LoadPosting"), mode, options);
      if (mode.isDPSection()) {
         // Index 0 puts the LoadPosting tab before every tab the base section has already created,
         // so it becomes the first tab.
         insertTab(0, new LoadPostingTab(m));
      }
   }

   /**
    * The LoadPosting tab.
    */
   private static class LoadPostingTab extends ConfigurationDPSectionTab {
      /**
       * This is the section model shared with the listeners and the anonymous mapping panel, which
       * read their values from it when called rather than from cached copies.
       */
      private final DOMDPSectionModel model;
      private final PanelCheckBox loadDmsCodeCheckBox = new PanelCheckBox(UIText.DE("DMSCode laden (Anzeige eingescannter Belege)"));
      private final PanelCheckBox technicalDmsCodeCheckBox = new PanelCheckBox(UIText.DE("abweichenden TechnicalDMSCode festlegen"));
      private final PanelComboBoxModel technicalDmsCodeModel;
      private final ListSelectionField technicalDmsCodeField = new ListSelectionField();
      private final OutputToInputMappingPanel postingPanel;
      private final PropertyChangeListener postingPropertiesListener;
      private final PropertyChangeListener loadDmsCodeListener;
      private final PropertyChangeListener loadTechnicalDmsCodeListener;

      /**
       * Creates a new tab.
       * @param m the model
       */
      private LoadPostingTab(final DOMDPSectionModel m) {
         super(true);
         this.model = m;

         // Each check box is bound to its own model key, so ticking it writes that Boolean into
         // the model and fires the listeners registered further down.
         loadDmsCodeCheckBox.setModelAndKey(model, "loadDMSCode");
         technicalDmsCodeCheckBox.setModelAndKey(model, "loadTechnicalDMSCode");

         technicalDmsCodeModel = new PanelComboBoxModel(model, "technicalDMSCode");
         // The combo's choices are the column names of "inputData" read once here. Nothing in this
         // tab reloads them when the input metadata changes later.
         technicalDmsCodeModel.setItemList(InternalScriptUtil.getColumnNames((ColumnMetaData) model.get("inputData")));
         technicalDmsCodeField.setModel(technicalDmsCodeModel);
         // activate is paired with the deactivate call in kill, so the combo model only follows
         // the model while the tab is alive.
         technicalDmsCodeModel.activate();

         // Fixed mapping list over "postingProperties", with the output column titled
         // "Beschriftung". The panel gets false for its special-rules flag and no header.
         postingPanel = new OutputToInputMappingPanel(new FixedOutputToInputMappingListEditorModel(model, "postingProperties") {
            protected Data getOutputColumnHeader() {
               return UIText.DE("Beschriftung");
            }
         }, false, OutputToInputMappingPanel.HeaderOrientation.NONE) {

            protected Data getHeadline() {
               return Text.NIL;
            }

            protected ColumnMetaData getInputMetaData() {
               return (ColumnMetaData) LoadPostingTab.this.model.get("inputData");
            }

            protected List<? extends OutputToInputMapping> getOutputToInputMappingList() {
               return (List<? extends OutputToInputMapping>) LoadPostingTab.this.model.get("postingProperties");
            }
         };
         // The first sync builds the report from the current mappings. Afterwards only the
         // listener below keeps it current.
         postingPanel.syncWithSimpleTableReport();
         postingPropertiesListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
               postingPanel.syncWithSimpleTableReport();
            }
         };
         this.model.getPropertyChangeFacade().addPropertyChangeListener("postingProperties", postingPropertiesListener);

         // The technical check box is only offered while "loadDMSCode" is true. The cast unboxes
         // the value, so a null stored under that key would throw a NullPointerException here.
         technicalDmsCodeCheckBox.setVisible((Boolean) model.get("loadDMSCode"));
         loadDmsCodeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
               // Both widgets depend on "loadDMSCode", so this listener refreshes both. For
               // example, if "loadDMSCode" becomes false while "loadTechnicalDMSCode" is true, the
               // check box and the field are both hidden.
               technicalDmsCodeCheckBox.setVisible((Boolean) model.get("loadDMSCode"));
               // && short-circuits, so "loadTechnicalDMSCode" is not read at all while
               // "loadDMSCode" is false.
               technicalDmsCodeField.setVisible((Boolean) model.get("loadDMSCode") && (Boolean) model.get("loadTechnicalDMSCode"));
            }
         };
         model.getPropertyChangeFacade().addPropertyChangeListener("loadDMSCode", loadDmsCodeListener);

         // The combo is shown only while both "loadDMSCode" and "loadTechnicalDMSCode" are true. As
         // above, a null value would fail when unboxed.
         technicalDmsCodeField.setVisible((Boolean) model.get("loadDMSCode") && (Boolean) model.get("loadTechnicalDMSCode"));
         loadTechnicalDmsCodeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
               // The check box's own visibility does not depend on "loadTechnicalDMSCode", so this
               // listener only updates the combo field.
               technicalDmsCodeField.setVisible((Boolean) model.get("loadDMSCode") && (Boolean) model.get("loadTechnicalDMSCode"));
            }
         };
         model.getPropertyChangeFacade().addPropertyChangeListener("loadTechnicalDMSCode", loadTechnicalDmsCodeListener);

         buildLayout();
      }

      @Override
      protected void kill() {
         // Undoes every registration made in the constructor, so the model keeps no listener that
         // points at a discarded tab.
         technicalDmsCodeModel.deactivate();
         model.getPropertyChangeFacade().removePropertyChangeListener("postingProperties", postingPropertiesListener);
         model.getPropertyChangeFacade().removePropertyChangeListener("loadDMSCode", loadDmsCodeListener);
         model.getPropertyChangeFacade().removePropertyChangeListener("loadTechnicalDMSCode", loadTechnicalDmsCodeListener);
      }

      /**
       * Builds the tab's layout.
       */
      private void buildLayout() {
         // Row 0 holds the load check box spanning two columns. Row 1 holds the technical check
         // box in column 0 and its combo in column 1.
         FormPanel firstPanel = new FormPanel(UIText.DE("Konfiguration"), true);
         firstPanel.add(0, 0, 2, 1, loadDmsCodeCheckBox);
         firstPanel.add(0, 1, technicalDmsCodeCheckBox);
         firstPanel.add(1, 1, technicalDmsCodeField);

         FormPanel mappingPanel = new FormPanel(UIText.DE("Zuordnung"), true);
         mappingPanel.add(0, 0, postingPanel, FormAlignment.BOTH_FILL);

         InnerFormPanel formPanel = new InnerFormPanel();
         FormLayout l = FormLayout.createEmbeddedDefault(formPanel);
         // The configuration block only fills horizontally, while the mapping block below fills
         // both ways and so takes the remaining height.
         l.add(0, 0, firstPanel, FormAlignment.HORIZONTAL_FILL);
         l.add(0, 1, mappingPanel, FormAlignment.BOTH_FILL);
         l.addColumnToFillIfSpaceAvailable(0);

         LNScrollPane scrollPane = LNScrollPane.create(formPanel);
         scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
         // Letting row 0 and column 0 fill makes the scroll pane take the whole tab.
         add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
         addRowToFillIfSpaceAvailable(0);
         addColToFillIfSpaceAvailable(0);
      }

      @Override
      public void uiScaleContextChanged(final UIScaleContext context) {
         super.uiScaleContextChanged(context);
         // Once scaling has been applied, the check box gets the combo's minimum height so both
         // widgets in row 1 stay level.
         technicalDmsCodeCheckBox.setMinimumHeightLike(technicalDmsCodeField);
      }
   }

   @Override
   protected DOMDPSectionTab createInputOutputTab(final DOMUIContext ui, final DOMDPSectionModel m) {
      // The input/output tab is InputFixedOutputTab, matching a transformer whose output columns
      // are fixed rather than configured.
      return new InputFixedOutputTab(m, ui);
   }
}
