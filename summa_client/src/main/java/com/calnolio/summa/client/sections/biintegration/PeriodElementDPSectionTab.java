/*
 * Lets the user decide how the period in the section model's "periodConfiguration" entry is
 * defined: over all data levels, over a chosen list of data levels, or as an individual month
 * range. It also binds the quarter and year aggregation check boxes and the fiscal year's start
 * month. The three radio buttons feed configTypeListener, which calls changeConfigurationType to
 * store a container of the matching type in the section model. Model changes come back through
 * periodChangeListener, which reselects the matching radio, and edits in the range chooser are
 * written into the stored period. initDPSection must run before activate, because both read
 * sectionModel; activate registers the model listener and deactivate removes it.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionField;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.biintegration.AllPeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.MonthEnum;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationType;
import com.calnolio.summa.shared.biintegration.SelectedPeriodConfigurationContainer;
import com.calnolio.summa.shared.biintegration.TimeLevelPeriodConfigurationContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Section tab for configuring the period, the aggregation and the start of the fiscal year.
 */
public class PeriodElementDPSectionTab extends DPSectionTab {

   /**
    * Shared by all instances and handed to every DataLevelListEditorModel as the type of its
    * single column.
    */
   private static final LNTableCellType periodElementCellType = new LNTableCellType("periodElement");
   
   /**
    * Used as the cell editor of the data-level list once DataLevelListEditorModel installs it in
    * its cell format.
    */
   private final TimeLevelSelectionField timeLevelSelectionField = new TimeLevelSelectionField();
   /**
    * Gets a model only while the configuration type is SELECTED_DATALEVEL; at other times it keeps
    * whatever model it had before.
    */
   private final ListEditor dataLevelEditor = new ListEditor();

   private final LNLabel periodLabel = LNLabel.createCaption(UIText.DE("Zeitraum:"));
   private final LNLabel aggregationLabel = LNLabel.createCaption(UIText.DE("Aggregation auf:"));
   private final LNLabel fiscalYearStartLabel = LNLabel.createCaption(UIText.DE("Beginn des Wirtschaftsjahrs:"));
   
   private final LNRadioButton allLevelsRadio = new LNRadioButton(UIText.DE("Zeitraum aller Datenebenen"));
   private final LNRadioButton selectedLevelsRadio = new LNRadioButton(UIText.DE("Zeitraum von bestimmten Datenebenen"));
   private final LNRadioButton individualPeriodRadio = new LNRadioButton(UIText.DE("individueller Zeitraum"));

   private final PanelCheckBox yearsCheckBox = new PanelCheckBox(UIText.DE("Jahre"));
   private final PanelCheckBox quartersCheckBox = new PanelCheckBox(UIText.DE("Quartale"));

   /**
    * Built in the constructor rather than in the field declaration, because it needs the period
    * model from DimensionAccess.
    */
   private PeriodRangeChooser periodRangeChooser;

   private final PanelComboBoxModel startOfYearModel = new PanelComboBoxModel();
   private final ListSelectionField startOfYearSelection = new ListSelectionField();
   
   /**
    * Stays null until initDPSection runs, so activate, deactivate and both listeners depend on
    * that call having happened first.
    */
   private DPSectionModel sectionModel;
   
   public PeriodElementDPSectionTab() {
      super(UIName.DE("Elemente"));
      
      PeriodModel periodModel = DimensionAccess.getInstance().getPeriodModel();
      this.periodRangeChooser = new PeriodRangeChooser(periodModel,
            PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_NONE);
   }
   
   @Override
   protected void initDPSection(DPSection dpSection) {
      this.sectionModel = dpSection.getDPSectionModel();
      
      this.yearsCheckBox.setModelAndKey(this.sectionModel, "aggregationYear");
      this.quartersCheckBox.setModelAndKey(this.sectionModel, "aggregationQuarter");
      
      this.startOfYearModel.setModelAndKey(this.sectionModel, "startOfYear");
      this.startOfYearModel.setItemList(MonthEnum.values());
      this.startOfYearSelection.setModel(this.startOfYearModel);
      
      this.timeLevelSelectionField.initSelectionField(TimeLevelSelectionFieldConfig.TIME_LEVEL_INCLUDED_DEACTIVATED);

      // A null period makes createChooserState select the whole time-level range. The listener is
      // added only after this, so any event raised by setting the initial state does not reach it.
      this.periodRangeChooser.getPeriodRangeChooserModel().setPeriodRangeChooserState(
            createChooserState((Period) null));
      // Registered once here and kept across activate and deactivate, whereas the section-model
      // registration is added and removed each time.
      this.periodRangeChooser.getPeriodRangeChooserModel().getPropertyChangeFacade().addPropertyChangeListener(periodChangeListener);
      
      // Builds the editor model at once if the stored configuration is already of the
      // SELECTED_DATALEVEL type.
      updateDataLevelEditor();
   }

   @Override
   protected void activate() {
      // The listener is registered for this one property only, so other section-model keys do not
      // trigger a radio sync.
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("periodConfiguration", periodChangeListener);
      this.startOfYearModel.activate();
      this.periodRangeChooser.activate();
      
      // The model listener is absent while the tab is inactive, so these calls pick up any
      // configuration change made in the meantime.
      updateDataLevelEditor();
      syncRadioWithConfiguration();
   }
   
   @Override
   protected void deactivate() {
      this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("periodConfiguration", periodChangeListener);
      this.startOfYearModel.deactivate();
      this.periodRangeChooser.deactivate();
   }

   @Override
   protected void initUI() {
      // The group makes the radios mutually exclusive. Selecting one fires DESELECTED on the radio
      // that was selected before, then SELECTED on the new one.
      ButtonGroup buttonGroup = new ButtonGroup();
      buttonGroup.add(this.allLevelsRadio);
      buttonGroup.add(this.selectedLevelsRadio);
      buttonGroup.add(this.individualPeriodRadio);
      
      this.allLevelsRadio.addItemListener(configTypeListener);
      this.selectedLevelsRadio.addItemListener(configTypeListener);
      this.individualPeriodRadio.addItemListener(configTypeListener);
      
      InnerFormPanel periodPanel = new InnerFormPanel();
      FormLayout periodPanelLayout = FormLayout.createEmbeddedDefault(periodPanel);
      periodPanelLayout.add(0, 0, this.individualPeriodRadio);
      periodPanelLayout.add(1, 0, this.periodRangeChooser);
      
      // Gives this radio a minimum height equal to the chooser's preferred height plus 4 pixels,
      // so its row keeps that height even while the chooser is hidden.
      this.individualPeriodRadio.setMinimumSize(new Dimension(0, this.periodRangeChooser.getPreferredSize().height + 4));
      
      InnerFormPanel periodElementsPanel = new InnerFormPanel();
      FormLayout periodElementsLayout = FormLayout.createEmbeddedDefault(periodElementsPanel);
      periodElementsLayout.add(0, 0, this.allLevelsRadio);
      // Aligning the radio NORTH keeps it level with the top row of the data-level editor next to
      // it.
      periodElementsLayout.add(0, 1, this.selectedLevelsRadio, FormAlignment.NORTH);
      periodElementsLayout.add(1, 1, this.dataLevelEditor);
      // The individual-period panel spans both columns of row 2 and is placed directly under the
      // editor with no gap.
      periodElementsLayout.add(0, 2, 2, 1, periodPanel);
      periodElementsLayout.setVerticalGapBefore(this.selectedLevelsRadio, FormGap.MINOR_GAP);
      periodElementsLayout.setVerticalGapBefore(periodPanel, FormGap.NO_GAP);

      FormLayout contentLayout = getContentPanelLayout();
      contentLayout.add(0, 0, this.periodLabel, FormAlignment.LABEL_WEST);
      contentLayout.add(1, 0, periodElementsPanel);
      contentLayout.add(0, 1, this.aggregationLabel, FormAlignment.LABEL_WEST);
      contentLayout.add(1, 1, this.quartersCheckBox);
      contentLayout.add(1, 2, this.yearsCheckBox);
      contentLayout.add(0, 3, this.fiscalYearStartLabel, FormAlignment.LABEL_WEST);
      contentLayout.add(1, 3, this.startOfYearSelection);
   }

   /**
    * A single listener serves both sources and tells them apart by property name:
    * "periodConfiguration" comes from the section model, "periodRangeChooserModelStateChanged"
    * comes from the chooser.
    */
   private final PropertyChangeListener periodChangeListener = new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
         if (evt.getPropertyName().equals("periodConfiguration")) {
            syncRadioWithConfiguration();
            
         } else if (evt.getPropertyName().equals("periodRangeChooserModelStateChanged")) {
            SelectedPeriodConfigurationContainer config = (SelectedPeriodConfigurationContainer) sectionModel.get("periodConfiguration");
            config.setPeriod(PeriodElementDPSectionTab.this.periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange());
            sectionModel.firePropertyChange("periodConfiguration");
         }
      }
   };
   
   /**
    * Assigns a new model only for SELECTED_DATALEVEL. A null or different configuration leaves the
    * editor's current model untouched.
    */
   private void updateDataLevelEditor() {
      PeriodConfigurationContainer periodConfig = (PeriodConfigurationContainer) sectionModel.get("periodConfiguration");
      if (periodConfig != null && periodConfig.getType() == PeriodConfigurationType.SELECTED_DATALEVEL) {
         this.dataLevelEditor.setModel(new DataLevelListEditorModel(this.sectionModel, this.timeLevelSelectionField));
      }
   }
   
   private void syncRadioWithConfiguration() {
      // Requires a non-null configuration, because the switch reads its type straight away.
      PeriodConfigurationContainer periodConfig = (PeriodConfigurationContainer) sectionModel.get("periodConfiguration");
      
      switch (periodConfig.getType()) {
         case ALL:
            this.allLevelsRadio.setSelected(true);
            break;
            
         case SELECTED_DATALEVEL:
            this.selectedLevelsRadio.setSelected(true);
            break;
            
         case SELECTED_PERIOD:
            // Rebuilds the chooser from the stored period, clipped to the time-level span, before
            // the radio is selected.
            this.periodRangeChooser.getPeriodRangeChooserModel().setPeriodRangeChooserState(
                  createChooserState(((SelectedPeriodConfigurationContainer) sectionModel.get("periodConfiguration")).getPeriod()));
            // Selecting the radio fires configTypeListener, which calls changeConfigurationType
            // with the same type. That keeps the existing container and only sets it on the model
            // again.
            this.individualPeriodRadio.setSelected(true);
            break;
      }
   }
   
   /**
    * Both the chooser's bounds and its selection come from the full time-level span, with
    * calendar-year monthly periodicity. For example, if the time levels span M1 to M60 and the
    * period covers M50 to M70, the selection becomes M50 to M60; a null period selects M1 to M60.
    */
   private PeriodRangeChooserModelState createChooserState(Period period) {
      MonthRange allTimeLevelsRange = getAllTimeLevelsRange();
      return new PeriodRangeChooserModelState(allTimeLevelsRange, 
            period == null ? allTimeLevelsRange : allTimeLevelsRange.getInterSection(period.toMonthRange()), 
            DeviantYear.calendarYear.getPeriodicity(Periodicity.MONTH));
   }
   
   /**
    * Combines the root time level's range with every level's range from the data model into one
    * span, taking the earliest first month and the latest last month. For example, a root of
    * M10–M20 with levels M5–M12 and M15–M30 gives M5–M30, and any gaps between ranges are
    * included.
    */
   private MonthRange getAllTimeLevelsRange() {
      TimeLevelTreeDataNode root = DimensionAccess.getInstance().getActualTimeLevel();
      Month firstMonth = root.getTimeLevelMonthRange().getFirstMonth();
      Month lastMonth = root.getTimeLevelMonthRange().getLastMonth();

      // The iterator is raw, so each element is cast to TimeLevelTreeDataNode.
      Iterator iter = DimensionAccess.getInstance().getTimeLevelDataModel().getTimeLevelIterator();
      while (iter.hasNext()) {
         MonthRange range = ((TimeLevelTreeDataNode) iter.next()).getTimeLevelMonthRange();
         if (firstMonth.compareTo(range.getFirstMonth()) > 0) {
            firstMonth = range.getFirstMonth();
         }
         if (lastMonth.compareTo(range.getLastMonth()) < 0) {
            lastMonth = range.getLastMonth();
         }
      }
      
      return PeriodFactory.createMonthRange(firstMonth, lastMonth);
   }
   
   /**
    * Each radio gets both a DESELECTED and a SELECTED event. Through the ButtonGroup, the SELECTED
    * event of the newly chosen radio comes last, so it decides the final visibility of the editor
    * and the chooser. Only that SELECTED event changes the configuration type.
    */
   private final ItemListener configTypeListener = new ItemListener() {
      
      public void itemStateChanged(ItemEvent e) {
         if (e.getSource() == allLevelsRadio) {
            dataLevelEditor.setVisible(e.getStateChange() != ItemEvent.SELECTED);
            periodRangeChooser.setVisible(e.getStateChange() != ItemEvent.SELECTED);
            
            if (ItemEvent.SELECTED == e.getStateChange()) {
               changeConfigurationType(PeriodConfigurationType.ALL);
            }
            
         } else if (e.getSource() == selectedLevelsRadio) {
            dataLevelEditor.setVisible(e.getStateChange() == ItemEvent.SELECTED);
            periodRangeChooser.setVisible(e.getStateChange() != ItemEvent.SELECTED);
            
            if (ItemEvent.SELECTED == e.getStateChange()) {
               changeConfigurationType(PeriodConfigurationType.SELECTED_DATALEVEL);
            }
            
         } else if (e.getSource() == individualPeriodRadio) {
            dataLevelEditor.setVisible(e.getStateChange() != ItemEvent.SELECTED);
            periodRangeChooser.setVisible(e.getStateChange() == ItemEvent.SELECTED);
            
            if (ItemEvent.SELECTED == e.getStateChange()) {
               changeConfigurationType(PeriodConfigurationType.SELECTED_PERIOD);
            }
         }
      }
   };
   
   /**
    * Keeps the current container when it already has the requested type. Otherwise it creates a
    * new one: a new SELECTED_PERIOD container starts with the chooser's current range, and a new
    * SELECTED_DATALEVEL container also gets a fresh editor model. The result is always written
    * back with set, even when nothing changed.
    */
   private void changeConfigurationType(PeriodConfigurationType configType) {
      PeriodConfigurationContainer config = (PeriodConfigurationContainer) sectionModel.get("periodConfiguration");
      
      switch (configType) {
         case ALL:
            if (config == null || config.getType() != configType) {
               config = new AllPeriodConfigurationContainer();
            }
            break;
            
         case SELECTED_DATALEVEL:
            if (config == null || config.getType() != configType) {
               config = new TimeLevelPeriodConfigurationContainer();
               dataLevelEditor.setModel(new DataLevelListEditorModel(this.sectionModel, this.timeLevelSelectionField));
            }
            break;
            
         case SELECTED_PERIOD:
            if (config == null || config.getType() != configType) {
               config = new SelectedPeriodConfigurationContainer();
               ((SelectedPeriodConfigurationContainer) config).setPeriod(
                     periodRangeChooser.getPeriodRangeChooserModel().getSelectedMonthRange());
            }
            break;
      }
      
      sectionModel.set("periodConfiguration", config);
   }
   
   /**
    * Has a single column whose list is read from the section model on every call and never cached.
    * When the configuration is not a TimeLevelPeriodConfigurationContainer, the list is the empty
    * list from Collections.emptyList.
    */
   private final class DataLevelListEditorModel extends AbstractPanelModelListEditorModel<IdentifiableView> {

      /**
       * The shared format is cloned so that setting the cell editor does not alter
       * FORMAT_TRAVERSABLE_LEFT for other users.
       */
      private final LNCellFormat cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
      
      private DataLevelListEditorModel(PanelModel panelModel, TimeLevelSelectionField selectionField) {
         super(panelModel, 0, periodElementCellType, "periodConfiguration");
         this.cellFormat.setCellEditor(selectionField);
      }

      @Override
      public boolean isMasterColumnValueInsertable(Object value) {
         // Rejects duplicates, so a data level already in the list cannot be inserted a second
         // time.
         return !getList().contains(value);
      }
      
      @Override
      public void insertRow(int rowIndex, Object row) {
         // Changes the container's own list in place and then notifies the editor through
         // fireModelChanged.
         getList().add(rowIndex, (IdentifiableView) row);
         fireModelChanged();
      }

      @Override
      protected List<IdentifiableView> getList() {
         PeriodConfigurationContainer config = (PeriodConfigurationContainer) sectionModel.get("periodConfiguration");
         if (config instanceof TimeLevelPeriodConfigurationContainer) {
            return ((TimeLevelPeriodConfigurationContainer) config).getDataLevel();
            
         } else {
            return Collections.emptyList();
         }
      }

      @Override
      public Object getValue(int row, int col) {
         // The column index is ignored because there is only one column.
         return getList().get(row);
      }

      @Override
      public void setValue(int row, int col, Object value) {
         getList().set(row, (IdentifiableView) value);
         fireModelChanged();
      }

      @Override
      public LNCellFormat getCellFormat(int row, int col) {
         return cellFormat;
      }

      @Override
      public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
         return cellFormat;
      }

      @Override
      @NotNull
      public Data getColumnLabel(int rowIndex, int columnIndex) {
         // Every cell returns the same label, whatever the row or column.
         return UIText.DE("Datenebene");
      }
   }
}
