/*
 * Edits one value column of a financial view configuration: a small sheet of dimension rows
 * (period, valuation level, data level, organisation element, and optionally the two currencies
 * and the partner), plus check boxes and combo boxes for year-to-date, a manual headline and a
 * sparkline. setContainer stores the column config, and refreshPanel copies its state into the
 * widgets and rebuilds the sheet. Edits flow back through the CellFormula objects of the sheet
 * cells and through the two listener handlers. Each writes to the column config and fires
 * "columnConfigs" on the section model only when the setter reports a change. activate and
 * deactivate attach and detach the widget listeners, and the refreshingPanel flag stops the
 * widgets' own events during a refresh from being written back.
 */
package com.calnolio.summa.client.sections.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.time.RelativeDate;
import com.calnolio.lisa.time.RelativeMonth;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.LNComboBox;
import com.calnolio.lisa.widgets.field.RelativeDateField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.client.sections.viewconfig.widgets.DataModelSupportType;
import com.calnolio.summa.client.sections.viewconfig.widgets.DimensionConfigSelectionField;
import com.calnolio.summa.client.sections.viewconfig.widgets.PeriodDimensionConfigSelectionFieldDataModelSupport;
import com.calnolio.summa.client.sections.viewconfig.widgets.SparklineTypeComboBox;
import com.calnolio.summa.client.sections.viewconfig.widgets.SparklineValueOrderComboBox;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.ParseException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.text.Text;
import ln.base_data.time.interval.MonthInterval;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Works through the shared columnConfig field. Nothing is edited or fired until setContainer has
 * supplied a config, and every handler checks it for null first.
 */
class ValueColumnConfigPanel extends FormPanel implements ColumnConfigPanelInterface
{
	/**
	 * One cell type shared by every dimension cell of the sheet, so all of them are told apart
	 * from the plain caption cells in the same way.
	 */
	private static final LNTableCellType dimensionCellType = new LNTableCellType("ValueFinancialViewColumnConfig.DimensionConfig");
	
	private final Sheet sheet;
	private final SheetTable sheetTable;
	
	private final StringField manualHeadlineField;
	private final RelativeDateField relativeDateField;
	
	private final DimensionConfigSelectionField periodDimensionSelectionField;
	private final DimensionConfigSelectionField valuationLevelSelectionField;
	private final DimensionConfigSelectionField timeLevelSelectionField;
	private final DimensionConfigSelectionField consolidatableSelectionField;
	private final DimensionConfigSelectionField transactionCurrencySelectionField;
	private final DimensionConfigSelectionField displayCurrencySelectionField;
	private final DimensionConfigSelectionField legalEntityPartnerSelectionField;
	
	private final LNCellFormat periodCellFormat;
	private final LNCellFormat diffMonthsCellFormat;
	private final LNCellFormat valuationLevelCellFormat;
	
	private final LNCellFormat timeLevelCellFormat;
	private final LNCellFormat consolidatableCellFormat;
	private final LNCellFormat transactionCurrencyCellFormat;
	private final LNCellFormat displayCurrencyCellFormat;
	private final LNCellFormat legalEntityPartnerCellFormat;
	
	private final LNCheckBox yearToDateCheckBox;
	private final LNCheckBox manualHeadlineCheckBox;
	private final LNCheckBox sparklineCheckBox;
	private final LNLabel displayLabel;
	private final LNLabel typeLabel;
	private final LNLabel sparklineHintLabel;
	
	private final DefaultLNComboBoxModel sparklineValueOrderModel;
	private final LNComboBox sparklineValueOrderComboBox;
	private final DefaultLNComboBoxModel sparklineTypeModel;
	private final LNComboBox sparklineTypeComboBox;
	
	/**
	 * Null from construction until setContainer is called. Formulas and handlers read and write it
	 * directly, so they always act on the most recently set container.
	 */
	private ValueFinancialViewColumnConfig columnConfig;
	private DPSectionModel sectionModel;
	
	/**
	 * True only while refreshPanel pushes config values into the widgets. The handlers return
	 * early while it is set, so those programmatic updates are not treated as user edits and do
	 * not fire change events.
	 */
	private boolean refreshingPanel;
	
	/**
	 * Kept so updatePeriodOffsetCell can reach the offset cell in column 2. It is replaced each
	 * time rebuildSheet recreates the rows.
	 */
	private Row periodRow;
	
	/**
	 * Builds all widgets, wires cell editors and lays out the form. The final refreshPanel call
	 * returns at once, because columnConfig is still null at that point.
	 */
	ValueColumnConfigPanel(DPSectionModel sectionModel)
	{
		super(Text.NIL, true);
		
		sheet = new Sheet();
		sheetTable = new SheetTable(sheet);
		
		manualHeadlineField = new StringField();
		relativeDateField = new RelativeDateField(new MyRelativeMonthFormatter());
		
		periodDimensionSelectionField = new DimensionConfigSelectionField();
		valuationLevelSelectionField = new DimensionConfigSelectionField();
		
		timeLevelSelectionField = new DimensionConfigSelectionField();
		consolidatableSelectionField = new DimensionConfigSelectionField();
		transactionCurrencySelectionField = new DimensionConfigSelectionField();
		
		displayCurrencySelectionField = new DimensionConfigSelectionField();
		legalEntityPartnerSelectionField = new DimensionConfigSelectionField();
		
		periodCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		diffMonthsCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		valuationLevelCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		timeLevelCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		consolidatableCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		transactionCurrencyCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		displayCurrencyCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		legalEntityPartnerCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		
		yearToDateCheckBox = new LNCheckBox(UIText.DE("Year-To-Date"));
		manualHeadlineCheckBox = new LNCheckBox(UIText.DE("Manuelle Überschrift"));
		sparklineCheckBox = new LNCheckBox(UIText.DE("Sparkline"));
		displayLabel = LNLabel.createCaption(UIText.DE("Anzeige:"));
		typeLabel = LNLabel.createCaption(UIText.DE("Typ:"));
		sparklineHintLabel = LNLabel.createText(UIText.DE("Die Sparkline wird nur für Mehrperiodenwerte angezeigt."));
		
		sparklineValueOrderModel = new DefaultLNComboBoxModel();
		sparklineValueOrderComboBox = new SparklineValueOrderComboBox(sparklineValueOrderModel);
		
		sparklineTypeModel = new DefaultLNComboBoxModel();
		sparklineTypeComboBox = new SparklineTypeComboBox(sparklineTypeModel);
		
		this.sectionModel = sectionModel;
		
		initEditors();
		buildLayout();
		
		refreshPanel();
	}
	
	
	/**
	 * The cast requires a ValueFinancialViewColumnConfig; any other column config type makes it
	 * throw ClassCastException. The refresh pulls the new config into every widget and rebuilds
	 * the sheet.
	 */
	public void setContainer(AbstractFinancialViewColumnConfig container)
	{
		columnConfig = (ValueFinancialViewColumnConfig) container;
		
		this.refreshPanel();
	}
	
	/**
	 * Keeps the layout's minimum height but reports a width of only 10 pixels, so the surrounding
	 * layout may shrink this panel horizontally as far as it needs.
	 */
	public Dimension getMinimumSize()
	{
		return new Dimension(10, super.getMinimumSize().height);
	}
	
	/**
	 * Registers the shared handlers on the check boxes, the headline field and both sparkline
	 * combo models. deactivate removes exactly these registrations, so the two calls are meant to
	 * be used as a pair.
	 */
	public void activate()
	{
		yearToDateCheckBox.addActionListener(actionHandler);
		manualHeadlineCheckBox.addActionListener(actionHandler);
		sparklineCheckBox.addActionListener(actionHandler);
		manualHeadlineField.addPropertyChangeListener("value", propertyChangeHandler);
		sparklineValueOrderModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyChangeHandler);
		sparklineTypeModel.getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", propertyChangeHandler);
	}
	
	public void deactivate()
	{
		yearToDateCheckBox.removeActionListener(actionHandler);
		manualHeadlineCheckBox.removeActionListener(actionHandler);
		sparklineCheckBox.removeActionListener(actionHandler);
		manualHeadlineField.removePropertyChangeListener("value", propertyChangeHandler);
		sparklineValueOrderModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyChangeHandler);
		sparklineTypeModel.getPropertyChangeFacade().removePropertyChangeListener("selectionChanged", propertyChangeHandler);
	}
	
	/**
	 * Does nothing without a config. Otherwise it sets every editor from the config, then rebuilds
	 * the sheet so the cell formulas are re-read. The flag brackets the whole update so the
	 * listeners ignore the events it causes.
	 */
	public void refreshPanel()
	{
		if (columnConfig == null)
			return;
		
		refreshingPanel = true;
		
		periodDimensionSelectionField.setSelectedDimensionConfig(columnConfig.getPeriodDimensionConfig());
		valuationLevelSelectionField.setSelectedDimensionConfig(columnConfig.getValuationLevelDimensionConfig());
		timeLevelSelectionField.setSelectedDimensionConfig(columnConfig.getTimeLevelDimensionConfig());
		consolidatableSelectionField.setSelectedDimensionConfig(columnConfig.getConsolidatableDimensionConfig());
		
		// set Anzeigewaehrung
		DisplayCurrencyTreeDataNode selectedDisplayCurrency = (DisplayCurrencyTreeDataNode) columnConfig.getDisplayCurrencyDimensionConfig().getDimensionIdentifiableView();
		FinancialViewConfig.DimensionGridType dcDimConfigType = columnConfig.getDisplayCurrencyDimensionConfig().getDimensionGridType();
		// A display currency node is kept only when no grid is chosen. For any grid type it is
		// replaced by null, so the selection field shows the grid type alone.
		// displayCurrencyFormula.getValue follows the same rule.
		if (dcDimConfigType != FinancialViewConfig.DimensionGridType.NO_GRID)
		{
			selectedDisplayCurrency = null;
		}
		ValueFinancialViewColumnConfig.DimensionConfig newDcDimConfig = new ValueFinancialViewColumnConfig.DimensionConfig(dcDimConfigType, selectedDisplayCurrency);
		displayCurrencySelectionField.setSelectedDimensionConfig(newDcDimConfig);
		
		TransactionCurrencyTreeDataNode selectedTransDisplayCurrency = (TransactionCurrencyTreeDataNode) columnConfig.getTransactionCurrencyDimensionConfig().getDimensionIdentifiableView();
		FinancialViewConfig.DimensionGridType tcDimConfigType = columnConfig.getTransactionCurrencyDimensionConfig().getDimensionGridType();
		// Same rule as for the display currency: the transaction currency node survives only under
		// NO_GRID.
		if (tcDimConfigType != FinancialViewConfig.DimensionGridType.NO_GRID)
		{
			selectedTransDisplayCurrency = null;
		}
		ValueFinancialViewColumnConfig.DimensionConfig newTcDimConfig = new ValueFinancialViewColumnConfig.DimensionConfig(tcDimConfigType, selectedTransDisplayCurrency);
		transactionCurrencySelectionField.setSelectedDimensionConfig(newTcDimConfig);
		
		legalEntityPartnerSelectionField.setSelectedDimensionConfig(columnConfig.getLegalEntityPartnerDimensionConfig());
		yearToDateCheckBox.setSelected(columnConfig.isYearToDate());
		manualHeadlineCheckBox.setSelected(columnConfig.isManualHeadlineEnabled());
		manualHeadlineField.setText(columnConfig.getManualHeadline());
		manualHeadlineField.setVisible(columnConfig.isManualHeadlineEnabled());
		yearToDateCheckBox.setSelected(columnConfig.isYearToDate());
		
		// alle Sparkline Widgets updaten
		SparklineConfig sparklineConfig = columnConfig.getSparklineConfig();
		// The sparkline combo boxes, labels and hint are shown only when the stored config has the
		// sparkline enabled. This is the only place in this class that changes their visibility.
		setSparklineControlsVisible(sparklineConfig.isSparkineEnabled());
		sparklineCheckBox.setSelected(sparklineConfig.isSparkineEnabled());
		sparklineValueOrderModel.setSelectedItem(sparklineConfig.getSparklineValueOrder());
		sparklineTypeModel.setSelectedItem(sparklineConfig.getSparklineType());
		
		// Must come after the field updates, since the rebuilt cells read their values straight
		// from columnConfig through the formulas.
		rebuildSheet();
		
		refreshingPanel = false;
	}
	
	public void uiScaleContextChanged(UIScaleContext uiScaleContext)
	{
		super.uiScaleContextChanged(uiScaleContext);
		
		// After rescaling, the headline check box is given the same minimum height as the text
		// field beside it so the two stay aligned in their shared row.
		manualHeadlineCheckBox.setMinimumHeightLike(manualHeadlineField);
	}
	
	private void setSparklineControlsVisible(boolean isVisible)
	{
		displayLabel.setVisible(isVisible);
		sparklineValueOrderComboBox.setVisible(isVisible);
		typeLabel.setVisible(isVisible);
		sparklineTypeComboBox.setVisible(isVisible);
		sparklineHintLabel.setVisible(isVisible);
	}
	
	/**
	 * Each selection field is initialised with its own data model support type and installed as
	 * the editor of its own cloned cell format. Cloning keeps the editors off the shared factory
	 * format. The offset cell gets the relative-date field instead.
	 */
	private void initEditors()
	{
		periodDimensionSelectionField.initSelectionField(DataModelSupportType.INCLUDING_FIXED_PERIOD);
		periodCellFormat.setCellEditor(periodDimensionSelectionField);
		
		valuationLevelSelectionField.initSelectionField(DataModelSupportType.INCLUDING_VALUATION_LEVELS);
		valuationLevelCellFormat.setCellEditor(valuationLevelSelectionField);
		
		timeLevelSelectionField.initSelectionField(DataModelSupportType.INCLUDING_TIME_LEVELS);
		timeLevelCellFormat.setCellEditor(timeLevelSelectionField);
		
		consolidatableSelectionField.initSelectionField(DataModelSupportType.INCLUDING_CONSOLIDATABLES);
		consolidatableCellFormat.setCellEditor(consolidatableSelectionField);
		
		displayCurrencySelectionField.initSelectionField(DataModelSupportType.INCLUDING_DISPLAY_CURRENCIES);
		displayCurrencyCellFormat.setCellEditor(displayCurrencySelectionField);
		
		transactionCurrencySelectionField.initSelectionField(DataModelSupportType.INCLUDING_TRANSACTION_CURRENCIES);
		transactionCurrencyCellFormat.setCellEditor(transactionCurrencySelectionField);
		
		legalEntityPartnerSelectionField.initSelectionField(DataModelSupportType.INCLUDING_LEGALENTITYPARTNERS);
		legalEntityPartnerCellFormat.setCellEditor(legalEntityPartnerSelectionField);
		
		diffMonthsCellFormat.setCellEditor(relativeDateField);
	}
	
	/**
	 * Grid of four columns: captions in column 0, editors spanning columns 1 to 3, and column 3
	 * left as filler.
	 */
	private void buildLayout()
	{
		sheetTable.setAutoCalcPreferredColumnWidth(true);
		
		// Starts at -1 because every new form row is taken with a pre-increment, so the first row
		// is 0.
		int row = -1;
		LNLabel valueCaption = LNLabel.createText(UIText.DE("Wert"));
		valueCaption.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		add(0, ++row, LNLabel.createCaption(UIText.DE("Typ:")));
		add(1, row, 3, 1, valueCaption);
		
		add(0, ++row, LNLabel.createCaption(UIText.DE("Dimensionen:")), FormLayout.NORTHWEST);
		add(1, row, 3, 1, sheetTable, FormLayout.BOTH_FILL);
		
		add(0, ++row, 4, 1, yearToDateCheckBox);
		
		add(0, ++row, 2, 1, manualHeadlineCheckBox);
		add(2, row, 2, 1, manualHeadlineField, FormLayout.HORIZONTAL_FILL);
		
		// The sparkline block uses three form rows. Order combo, type combo and hint line up under
		// column 1. The empty inner panels take column 3 so the combos do not stretch across it.
		add(0, ++row, sparklineCheckBox, FormLayout.NORTHWEST);
		add(1, row, displayLabel, FormLayout.NORTHWEST);
		add(2, row, sparklineValueOrderComboBox, FormLayout.HORIZONTAL_FILL);
		add(3, row, new InnerFormPanel());
		add(1, ++row, typeLabel, FormLayout.NORTHWEST);
		add(2, row, sparklineTypeComboBox, FormLayout.HORIZONTAL_FILL);
		add(3, row, new InnerFormPanel());
		add(1, ++row, 3, 1, sparklineHintLabel);
		
		// Allows the row holding the dimension sheet to be compressed when vertical space runs
		// short, rather than pushing the rows below out of view.
		setRowToCrunchIfNecessary(sheetTable, 50);
		setVerticalGapBefore(typeLabel, FormGap.MINOR_GAP);
		setVerticalGapBefore(sparklineHintLabel, FormGap.MINOR_GAP);
		
		// Column 3 takes any extra width, which keeps the combo boxes at their own width.
		addColToFillIfSpaceAvailable(3);
	}
	
	/**
	 * Recreates the whole sheet from scratch: three columns (dimension name, selection, time
	 * offset), then one row per dimension. Each editable cell gets the shared dimension cell type,
	 * its own format carrying the editor, and a formula that reads and writes columnConfig.
	 * Captions use a non-traversable format so keyboard navigation skips them.
	 */
	private void rebuildSheet()
	{
		// Clearing first means repeated refreshes never duplicate rows, and optional rows
		// disappear when their condition no longer holds.
		sheet.clear();
		
		sheet.addColumn();
		sheet.addColumn();
		sheet.addColumn();
		
		ColumnLabels connectorDimColumnLabels = sheet.addColumnLabels();
		connectorDimColumnLabels.getLabelCell(0).setValue(UIText.DE("Dimension"));
		connectorDimColumnLabels.getLabelCell(1).setValue(UIText.DE("Bezug"));
		connectorDimColumnLabels.getLabelCell(2).setValue(UIText.DE("Zeitversatz"));
		
		// The period row must exist before updatePeriodOffsetCell runs, because that method reads
		// the periodRow field.
		periodRow = sheet.addRow();
		
		Cell descriptionCell = periodRow.getCell(0);
		descriptionCell.setValue(UIText.DE("Zeit"));
		descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
		Cell periodCell = periodRow.getCell(1);
		periodCell.setCellType(dimensionCellType);
		periodCell.setFormat(periodCellFormat);
		periodCell.setFormula(periodFormula);
		
		updatePeriodOffsetCell();
		
		Row valRow = sheet.addRow();
		descriptionCell = valRow.getCell(0);
		descriptionCell.setValue(UIText.DE("Bewertungsebene"));
		descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
		Cell valuationLevelCell = valRow.getCell(1);
		valuationLevelCell.setCellType(dimensionCellType);
		valuationLevelCell.setFormat(valuationLevelCellFormat);
		valuationLevelCell.setFormula(valuationLevelFormula);
		
		Row timeRow = sheet.addRow();
		descriptionCell = timeRow.getCell(0);
		descriptionCell.setValue(UIText.DE("Datenebene"));
		descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
		Cell dataLevelCell = timeRow.getCell(1);
		dataLevelCell.setCellType(dimensionCellType);
		dataLevelCell.setFormat(timeLevelCellFormat);
		dataLevelCell.setFormula(timeLevelFormula);
		
		Row consRow = sheet.addRow();
		descriptionCell = consRow.getCell(0);
		descriptionCell.setValue(UIText.DE("Organisationselement"));
		descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
		Cell consolidatableCell = consRow.getCell(1);
		consolidatableCell.setCellType(dimensionCellType);
		consolidatableCell.setFormat(consolidatableCellFormat);
		consolidatableCell.setFormula(consolidatableFormula);
		
		// The transaction currency row is added only when this currency element exists and has
		// more than one child. With no element, or one child or fewer, the row is left out and the
		// column config is not touched for it.
		TreeDataNode transactionCurrencyElement = DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(1351L);
		if (transactionCurrencyElement != null && transactionCurrencyElement.getChildCount() > 1)
		{
			Row currRow = sheet.addRow();
			descriptionCell = currRow.getCell(0);
			descriptionCell.setValue(UIText.DE("Transaktionswährung"));
			descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
			Cell currencyCell = currRow.getCell(1);
			currencyCell.setCellType(dimensionCellType);
			currencyCell.setFormat(transactionCurrencyCellFormat);
			currencyCell.setFormula(transactionCurrencyFormula);
		}
		
		// Same condition for the display currency row, using its own element from the currency
		// tree model.
		TreeDataNode displayCurrencyElement = DimensionAccess.getInstance().getCurrency2TreeDataModel().getCurrencyElement(1350L);
		if (displayCurrencyElement != null && displayCurrencyElement.getChildCount() > 1)
		{
			Row currRow = sheet.addRow();
			descriptionCell = currRow.getCell(0);
			descriptionCell.setValue(UIText.DE("Anzeigewährung"));
			descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
			Cell currencyCell = currRow.getCell(1);
			currencyCell.setCellType(dimensionCellType);
			currencyCell.setFormat(displayCurrencyCellFormat);
			currencyCell.setFormula(displayCurrencyFormula);
		}
		
		// The partner row is added only when the partner dimension is enabled at the time of the
		// rebuild.
		if (LegalEntityPartnerUtil.isPartnerDimensionEnabled())
		{
			Row partnerRow = sheet.addRow();
			descriptionCell = partnerRow.getCell(0);
			descriptionCell.setValue(UIText.DE("Partner"));
			descriptionCell.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat());
			Cell partnerCell = partnerRow.getCell(1);
			partnerCell.setCellType(dimensionCellType);
			partnerCell.setFormat(legalEntityPartnerCellFormat);
			partnerCell.setFormula(legalEntityPartnerFormula);
		}
		
		// One notification after all rows are in place, so the table redraws once rather than for
		// each row.
		sheet.fireSheetChanged();
	}
	
	/**
	 * Decides whether the period row's offset cell can be edited. It depends on the period config
	 * the panel holds at the time of the rebuild.
	 */
	private void updatePeriodOffsetCell()
	{
		Cell periodOffsetCell = periodRow.getCell(2);
		ValueFinancialViewColumnConfig.DimensionConfig periodDimensionConfig = columnConfig.getPeriodDimensionConfig();
		// A NIL month interval means no fixed period has been chosen, so a month offset makes
		// sense and the cell gets the offset editor and formula. With a fixed interval the cell
		// gets no format and no formula and stays empty.
		if (periodDimensionConfig.getDimensionMonthInterval().isNIL())
		{
			periodOffsetCell.setFormat(diffMonthsCellFormat);
			periodOffsetCell.setFormula(diffMonthsFormula);
		}
		else
		{
			periodOffsetCell.setFormat(null);
			periodOffsetCell.setFormula(null);
		}
	}
	
	/**
	 * Formatter for the offset editor with a range of minus 60 to 60 months. Parsed values become
	 * ZeroOffsetRelativeMonth so a zero offset is shown with its own text.
	 */
	public static class MyRelativeMonthFormatter extends RelativeDateField.RelativeMonthFormatter
	{
		private static final int MIN_OFFSET_MONTHS = -60;
		private static final int MAX_OFFSET_MONTHS = 60;
		
		private MyRelativeMonthFormatter()
		{
			super(MIN_OFFSET_MONTHS, MAX_OFFSET_MONTHS);
		}
		
		/**
		 * Parses a plain integer count of months and clamps it into range rather than rejecting
		 * it.
		 */
		protected Object editStringToValue(String editString) throws ParseException
		{
			try
			{
				int offset = Integer.parseInt(editString);
				// Clamp to the allowed offset range
				offset = Math.max(offset, MIN_OFFSET_MONTHS);
				offset = Math.min(offset, MAX_OFFSET_MONTHS);
				// For example, "75" becomes 60, "-100" becomes -60, and "3" stays 3.
				return new ZeroOffsetRelativeMonth(offset);
			}
			catch (NumberFormatException nfe)
			{
				// Anything that is not an integer, including an empty string, is reported as a
				// parse failure at position 0, and the field does not accept it.
				throw new ParseException(editString, 0);
			}
		}
	}
	
	
	/**
	 * A relative month whose display text for an offset of 0 is a fixed caption instead of the
	 * inherited formatting. Both the formatter and diffMonthsFormula.getValue produce this type.
	 */
	private static class ZeroOffsetRelativeMonth extends RelativeMonth
	{
		private ZeroOffsetRelativeMonth(int offset)
		{
			super(offset);
		}
		
		@NotNull
		@Override
		public Data toData(@NotNull DataFormatContext formatData)
		{
			if ( getOffsetMonthes() == 0 )
			{
				return UIText.DE("kein Zeitversatz");
			}
			return super.toData(formatData);
		}
	}
	
	/**
	 * Base for the dimension cell formulas. Subclasses supply how a chosen config is stored and
	 * which tree node types they accept. setValue holds the shared checks and the change
	 * notification.
	 */
	private abstract class DimensionCellFormula implements CellFormula
	{
		/**
		 * Returns false for anything that is not a DimensionConfig, and for a config whose view is
		 * of the wrong kind. A config with a null view is always passed on, since grid-only
		 * choices carry no node.
		 */
		public boolean setValue(Cell cell, Object value)
		{
			if (!(value instanceof ValueFinancialViewColumnConfig.DimensionConfig))
				return false;
			
			ValueFinancialViewColumnConfig.DimensionConfig config = (ValueFinancialViewColumnConfig.DimensionConfig) value;
			if (config.getDimensionIdentifiableView() == null || acceptsView(config.getDimensionIdentifiableView()))
			{
				// The section model is notified only when the setter reports a real change. The
				// cell still reports success, even when the value was unchanged.
				if (applyDimensionConfig(config))
					sectionModel.firePropertyChange("columnConfigs");
				return true;
			}
			return false;
		}
		
		/**
		 * Stores the config in columnConfig and returns whether anything changed.
		 */
		abstract boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig);
		
		/**
		 * Called only with a non-null view, because setValue handles the null case itself.
		 */
		abstract boolean acceptsView(IdentifiableView view);
	}
	
	/**
	 * Formula of the month offset cell. It reads and writes the diffMonths value of the column
	 * config.
	 */
	private CellFormula diffMonthsFormula = new CellFormula()
	{
		public Object getValue(Cell cell)
		{
			return new ZeroOffsetRelativeMonth(columnConfig.getDiffMonths());
		}
		
		public boolean setValue(Cell cell, Object value)
		{
			// Any RelativeDate is accepted, not only the formatter's own subclass; only its month
			// offset is used.
			if (! (value instanceof RelativeDate) )
			{
				return false;
			}
			
			// Unlike the dimension formulas, this returns the setter's change result, so writing
			// an unchanged offset reports false to the sheet.
			boolean changed = columnConfig.setDiffMonths(((RelativeDate) value).getOffsetMonthes());
			if (changed)
			{
				sectionModel.firePropertyChange("columnConfigs");
			}
			return changed;
		}
	};
	
	/**
	 * Period formula. Grid choices are stored directly, while the fixed-period marker node opens a
	 * dialog where the interval and periodicity are entered.
	 */
	private CellFormula periodFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			return columnConfig.getPeriodDimensionConfig();
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			// Compared by identity with the marker node of the period data model support. Any
			// other selection, including a null view, is stored directly as the grid type.
			if (dimensionConfig.getDimensionIdentifiableView() != PeriodDimensionConfigSelectionFieldDataModelSupport.FIXED_PERIOD_TREE_DATA_NODE)
			{
				return columnConfig.setPeriodDimensionGridType(dimensionConfig);
			}
			else
			{
				// Show dialog to edit period
				ResultMap result = PeriodRangeDialogCreator.showDialog(
						UIController.getInstance().getCurrentUIContainer().getUIContext(),
						UIText.DE("Zeitraum wählen"),
						columnConfig.getPeriodDimensionConfig().getDimensionMonthInterval(),
						columnConfig.getPeriodDimensionConfig().getPeriodicity());
				
				// The dialog call returns only after the dialog closes. When it was confirmed, a
				// new fixed-period config is built from the chosen month interval and periodicity.
				if (!result.wasDialogCanceled())
				{
					MonthInterval periodInterval = (MonthInterval) result.get(PeriodRangeDialogCreator.Key.MONTH_INTERVAL);
					Periodicity periodicity = (Periodicity) result.get(PeriodRangeDialogCreator.Key.PERIODICITY);
					
					// A config built this way has a non-NIL interval, which on the next rebuild
					// turns the offset cell off.
					return columnConfig.setPeriodDimensionGridType(new ValueFinancialViewColumnConfig.DimensionConfig(periodInterval, periodicity));
				}
				else
				{
					//Use existing values to reset.
					return columnConfig.setPeriodDimensionGridType(columnConfig.getPeriodDimensionConfig());
				}
			}
		}
		
		// Only null or the fixed-period marker passes, so no other tree node can be set on the
		// period row.
		boolean acceptsView(IdentifiableView view)
		{
			return view == null || view == PeriodDimensionConfigSelectionFieldDataModelSupport.FIXED_PERIOD_TREE_DATA_NODE;
		}
	};
	
	/**
	 * The organisation element row accepts only organisation element nodes. The config is stored
	 * unchanged.
	 */
	private CellFormula consolidatableFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			return columnConfig.getConsolidatableDimensionConfig();
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			return columnConfig.setConsolidatableDimensionConfig(dimensionConfig);
		}
		
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof OrganisationElementTreeDataNode;
		}
	};
	
	/**
	 * Valuation level row: it accepts only valuation level nodes and stores the config unchanged.
	 */
	private CellFormula valuationLevelFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			return columnConfig.getValuationLevelDimensionConfig();
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			return columnConfig.setValuationLevelDimensionConfig(dimensionConfig);
		}
		
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof ValuationLevelTreeDataNode;
		}
	};
	
	/**
	 * Data level row: it accepts only time level nodes, and the config is stored as is.
	 */
	private CellFormula timeLevelFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			return columnConfig.getTimeLevelDimensionConfig();
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			return columnConfig.setTimeLevelDimensionConfig(dimensionConfig);
		}
		
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof TimeLevelTreeDataNode;
		}
	};
	
	/**
	 * Display currency row. On read and on write, the node is dropped whenever a grid type other
	 * than NO_GRID is chosen, so the config holds either a single currency node or a grid type,
	 * never both.
	 */
	private CellFormula displayCurrencyFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			DisplayCurrencyTreeDataNode ownOrTopNode = (DisplayCurrencyTreeDataNode) columnConfig.getDisplayCurrencyDimensionConfig().getDimensionIdentifiableView();
			FinancialViewConfig.DimensionGridType dimGridType = columnConfig.getDisplayCurrencyDimensionConfig().getDimensionGridType();
			
			if (dimGridType != FinancialViewConfig.DimensionGridType.NO_GRID)
			{
				ownOrTopNode = null;
			}
			return new ValueFinancialViewColumnConfig.DimensionConfig(dimGridType, ownOrTopNode);
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			DisplayCurrencyTreeDataNode ownOrTopNode = (DisplayCurrencyTreeDataNode) dimensionConfig.getDimensionIdentifiableView();
			// The cast above relies on setValue having already checked the view type. A grid
			// selection keeps only the grid type, for example a grid type other than NO_GRID with
			// any node stores null as the node.
			if (dimensionConfig.getDimensionGridType() != FinancialViewConfig.DimensionGridType.NO_GRID)
			{
				ownOrTopNode = null;
			}
			ValueFinancialViewColumnConfig.DimensionConfig dimConf = new ValueFinancialViewColumnConfig.DimensionConfig(dimensionConfig.getDimensionGridType(), ownOrTopNode);
			return columnConfig.setDisplayCurrencyDimensionConfig(dimConf);
		}
		
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof DisplayCurrencyTreeDataNode;
		}
	};
	
	/**
	 * Transaction currency row, with the same rule: the node is kept only under NO_GRID, both when
	 * reading and when storing.
	 */
	private CellFormula transactionCurrencyFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			TransactionCurrencyTreeDataNode ownOrTopNode = (TransactionCurrencyTreeDataNode) columnConfig.getTransactionCurrencyDimensionConfig().getDimensionIdentifiableView();
			FinancialViewConfig.DimensionGridType dimGridType = columnConfig.getTransactionCurrencyDimensionConfig().getDimensionGridType();
			
			if (dimGridType != FinancialViewConfig.DimensionGridType.NO_GRID)
			{
				ownOrTopNode = null;
			}
			return new ValueFinancialViewColumnConfig.DimensionConfig(dimGridType, ownOrTopNode);
		}
		
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			TransactionCurrencyTreeDataNode ownOrTopNode = (TransactionCurrencyTreeDataNode) dimensionConfig.getDimensionIdentifiableView();
			if (dimensionConfig.getDimensionGridType() != FinancialViewConfig.DimensionGridType.NO_GRID)
			{
				ownOrTopNode = null;
			}
			ValueFinancialViewColumnConfig.DimensionConfig dimConf = new ValueFinancialViewColumnConfig.DimensionConfig(dimensionConfig.getDimensionGridType(), ownOrTopNode);
			return columnConfig.setTransactionCurrencyDimensionConfig(dimConf);
		}
		
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof TransactionCurrencyTreeDataNode;
		}
	};
	
	/**
	 * Partner row: it accepts only partner value provider nodes and stores the config unchanged.
	 * The formula is used only when the partner row was added.
	 */
	private final CellFormula legalEntityPartnerFormula = new DimensionCellFormula()
	{
		public Object getValue(Cell cell)
		{
			return columnConfig.getLegalEntityPartnerDimensionConfig();
		}
		
		@Override
		boolean applyDimensionConfig(ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig)
		{
			return columnConfig.setLegalEntityPartnerDimensionConfig(dimensionConfig);
		}
		
		@Override
		boolean acceptsView(IdentifiableView view)
		{
			return view instanceof LegalEntityPartnerValueProviderTreeDataNode;
		}
	};
	
	/**
	 * Handles the headline text and the two sparkline combo selections. Each sparkline change
	 * builds a new SparklineConfig that copies the other two values from the current config.
	 */
	private PropertyChangeListener propertyChangeHandler = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// Skips events raised while no config is set or while refreshPanel is writing into the
			// widgets.
			if (columnConfig == null || refreshingPanel)
				return;
			
			boolean changed = false;
			// A null new value is ignored, so clearing the field this way does not erase the
			// stored headline.
			if (event.getSource() == manualHeadlineField && event.getNewValue() != null)
				changed = columnConfig.setManualHeadline((String) event.getNewValue());
			else if (event.getSource() == sparklineValueOrderModel)
			{
				// The value order changed: enabled state and type are carried over, and the new
				// order comes from the event.
				SparklineConfig oldConfig = columnConfig.getSparklineConfig();
				SparklineConfig newConfig = new SparklineConfig(
						oldConfig.isSparkineEnabled(),
						(SparklineConfig.SparklineValueOrder) event.getNewValue(),
						oldConfig.getSparklineType());
				changed = columnConfig.setSparklineConfig(newConfig);
			}
			else if (event.getSource() == sparklineTypeModel)
			{
				SparklineConfig oldConfig = columnConfig.getSparklineConfig();
				SparklineConfig newConfig = new SparklineConfig(
						oldConfig.isSparkineEnabled(),
						oldConfig.getSparklineValueOrder(),
						(SparklineConfig.SparklineType) event.getNewValue());
				changed = columnConfig.setSparklineConfig(newConfig);
			}
			
			if (changed)
				sectionModel.firePropertyChange("columnConfigs");
		}
	};
	
	/**
	 * Handles the three check boxes and notifies the section model only when the setter for the
	 * clicked box reports a change.
	 */
	private ActionListener actionHandler = new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			if (columnConfig == null || refreshingPanel)
				return;
			
			boolean changed = false;
			if (event.getSource() == yearToDateCheckBox)
				changed = columnConfig.setYearToDate(yearToDateCheckBox.isSelected());
			
			else if (event.getSource() == manualHeadlineCheckBox)
			{
				// Only the enabled flag decides whether a change is reported. The headline reset
				// below always runs, but its result is not used.
				changed = columnConfig.setManualHeadlineEnabled(manualHeadlineCheckBox.isSelected());
				// Turning the headline on starts it as an empty string, and turning it off stores
				// null.
				if (manualHeadlineCheckBox.isSelected())
				{
					columnConfig.setManualHeadline("");
				}
				else
					columnConfig.setManualHeadline(null);
			}
			
			else if (event.getSource() == sparklineCheckBox)
			{
				// Toggling the sparkline, on or off, resets the value order to SPARKLINE_VALUE and
				// the type to BAR, whatever the combo boxes show.
				changed = columnConfig.setSparklineConfig(new SparklineConfig(
						sparklineCheckBox.isSelected(),
						SparklineConfig.SparklineValueOrder.SPARKLINE_VALUE,
						SparklineConfig.SparklineType.BAR));
			}
			
			if (changed)
				sectionModel.firePropertyChange("columnConfigs");
		}
	};
}
