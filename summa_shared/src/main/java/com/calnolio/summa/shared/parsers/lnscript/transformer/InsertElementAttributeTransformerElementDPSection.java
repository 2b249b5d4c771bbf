/*
 * Builds the detail panel for the insert-element-attribute transformer, putting a configuration
 * tab first when the mode is a DP section. The tab shows an editable mapping table over the model
 * key "outputToInputMapping". Input cells use a combo of the columns from "inputData", and the
 * DimensionCode row gets a dimension picker while its fixed value is NIL. Table edits, row
 * removals and model changes to the mapping key all resync the mapping report. kill removes the
 * model listener.
 */
package com.calnolio.summa.shared.parsers.lnscript.transformer;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.elements.transformers.changeoutputtransformer.ChangeOutputContainer;
import com.calnolio.common.dom.script.sections.ConfigurationDPSectionTab;
import com.calnolio.common.dom.script.sections.pipeline.InputFixedOutputTab;
import com.calnolio.common.dom.script.sections.pipeline.transformers.AbstractTransformerDPSection;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingListEditorModel;
import com.calnolio.common.dom.script.sections.pipeline.transformers.OutputToInputMappingPanel;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * The base section supplies the standard transformer tabs. This class inserts its configuration
 * tab and fixes the input/output tab type.
 */
public class InsertElementAttributeTransformerElementDPSection extends AbstractTransformerDPSection {

   private class ConfigurationTab extends ConfigurationDPSectionTab {

      /**
       * Each tab gets its own clone of the left-aligned traversable format, and the input-column
       * combo is then set as that clone's cell editor.
       */
      private LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      private ListSelectionField columnField = new ListSelectionField();
      private OutputToInputMappingListEditorModel mappingModel;
      private OutputToInputMappingPanel mappingPanel;
      private final DOMUIContext uiContext;
      private final DOMDPSectionModel model;
      private final PropertyChangeListener mappingListener;

      /**
       * Creates a new <code>ConfigurationTab</code>.
       * @param uiContext the uiContext
       * @param model     the model
       */
      private ConfigurationTab(final DOMUIContext uiContext, final DOMDPSectionModel model) {
         super(true);
         cellFormat.setCellEditor(columnField);
         this.uiContext = uiContext;
         this.model = model;
         // The combo's choices come from the "inputData" column names read once here. Later input
         // changes do not reach this list in this tab.
         DefaultLNComboBoxModel columnModel = new DefaultLNComboBoxModel(InternalScriptUtil.getColumnNames(getInputColumnMetaData()));
         columnField.setModel(columnModel);

         // The key matches the element's edit controller operation name, so the table reads and
         // edits the element's mapping list.
         mappingModel = new MappingListModel(model, "outputToInputMapping");
         // true enables the panel's special rules for the fixed-value column, unlike the
         // LoadPosting tab, which passes false.
         mappingPanel = new MappingPanel(model, mappingModel, true);

         FormPanel typePanel = new FormPanel(getTabName(), true);
         FormLayout typeLayout = FormLayout.createDefault(typePanel);

         typeLayout.add(0, 0, mappingPanel, FormAlignment.BOTH_FILL);
         typeLayout.addColumnToFillIfSpaceAvailable(0);

         LNScrollPane scrollPane = LNScrollPane.create(typePanel);
         scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
         add(0, 0, scrollPane, FormAlignment.BOTH_FILL);
         addRowToFillIfSpaceAvailable(0);
         addColToFillIfSpaceAvailable(0);

         // The report is synced once before the listener exists, so it is correct from the first
         // display.
         mappingPanel.syncWithSimpleTableReport();
         mappingListener = new PropertyChangeListener() {
            public void propertyChange(final PropertyChangeEvent evt) {
               mappingPanel.syncWithSimpleTableReport();
            }
         };
         model.getPropertyChangeFacade().addPropertyChangeListener("outputToInputMapping", mappingListener);
      }

      @Override
      protected void kill() {
         // Removes the only listener this tab registers, so the model no longer refers to it.
         model.getPropertyChangeFacade().removePropertyChangeListener("outputToInputMapping", mappingListener);
      }

      private ColumnMetaData getInputColumnMetaData() {
         return (ColumnMetaData) model.get("inputData");
      }

      private class MappingListModel extends OutputToInputMappingListEditorModel {

         private MappingListModel(final DOMDPSectionModel model, final String key) {
            super(ConfigurationTab.this.uiContext, model, key, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
         }

         @Override
         public void setValue(final int rowIndex, final int columnIndex, final Object aValue) {
            super.setValue(rowIndex, columnIndex, aValue);
            // edits in these columns change the mapping report
            if (columnIndex == 4 || columnIndex == 3 || columnIndex == 7) {
               mappingPanel.syncWithSimpleTableReport();
            }
         }

         protected LNCellFormat getInputFormat() {
            return cellFormat;
         }

         protected Data getOutputColumnLabelName() {
            return UIText.DE("Ausgabe");
         }

         protected Data getInputColumnLabelName() {
            return UIText.DE("Eingabe");
         }

         @Override
         public void removeRows(final List rows) {
            // Removing rows always resyncs the report, because the set of mappings it shows has
            // changed.
            super.removeRows(rows);
            mappingPanel.syncWithSimpleTableReport();
         }

         @Override
         protected LNCellFormat getValueFormat(final OutputToInputMapping mapping, final boolean selected) {
            // Only the DimensionCode row gets special treatment, and only while its fixed value
            // equals its type's NIL. For example, an unset DimensionCode shows the dimension
            // picker, and once a value is chosen it falls back to the default format. The element
            // replaces null fixed values with NIL when loading.
            if (Util.equals(mapping.getOutputColumn(), "DimensionCode")) {
               if (Util.equals(mapping.getFixedValue(), mapping.getFixedValue().getDataType().NIL())) {
                  return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT;
               } else {
                  return super.getValueFormat(mapping, selected);
               }
            } else {
               return super.getValueFormat(mapping, selected);
            }
         }
      }

      private class MappingPanel extends OutputToInputMappingPanel {

         private final DOMDPSectionModel model;

         /**
          * The model is kept so the overrides below read "inputData" and the mapping list from the
          * model on each call.
          */
         private MappingPanel(final DOMDPSectionModel model, final OutputToInputMappingListEditorModel listEditorModel, final boolean fixedValueColumnSpecialRules) {
            super(listEditorModel, fixedValueColumnSpecialRules, HeaderOrientation.NONE);
            this.model = model;
         }

         protected Data getHeadline() {
            // Text.NIL leaves the panel without a headline, since the surrounding form panel
            // already carries the tab name.
            return Text.NIL;
         }

         protected ColumnMetaData getInputMetaData() {
            return (ColumnMetaData) model.get("inputData");
         }

         protected List<ChangeOutputContainer> getOutputToInputMappingList() {
            // This is the same model key that the list editor model and the listener use, so the
            // report and the table read one list.
            return (List<ChangeOutputContainer>) model.get("outputToInputMapping");
         }
      }
   }

   /**
    * Creates a new InsertElementAttributeTransformerElementDPSection.
    * @param uiContext     the uiContext
    * @param model         the model
    * @param mode          the mode
    * @param options       the additional options for this section
    */
   public InsertElementAttributeTransformerElementDPSection(final DOMUIContext uiContext, final DOMDPSectionModel model, final DOMGUIController.Mode mode, final DOMGUIController.Options... options) {
      super(uiContext, model, HelpID.create("ScriptDesigner.InsertElementAttributeTransformer"), mode, options);
      if (mode.isDPSection()) {
         // Index 0 makes the configuration tab the first tab, ahead of those built by the base
         // section.
         insertTab(0, new ConfigurationTab(uiContext, model));
      }
   }

   @Override
   protected DOMDPSectionTab createInputOutputTab(final DOMUIContext ui, final DOMDPSectionModel m) {
      // InputFixedOutputTab suits this element, which is constructed with OutputType.FIXED and
      // always reports the same seven output columns.
      return new InputFixedOutputTab(m, ui);
   }

}
