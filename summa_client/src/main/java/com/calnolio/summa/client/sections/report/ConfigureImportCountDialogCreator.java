/*
 * Builds an OK/Cancel dialog where the user sets, for each month and each loaded report-data
 * container, how many data imports should book on that period. A month range chooser drives the
 * sheet. Each range change reloads the containers for the unit from the server and rebuilds the
 * sheet with one row per container and one column per month. Cell edits, made through a context
 * action or the sheet formula, only change the containers in memory. Committing the dialog sends
 * the whole list back to the server. The chooser is activated when the dialog shows and
 * deactivated when it closes.
 */
package com.calnolio.summa.client.sections.report;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.dialogs.LNNaturalNumberInputDialogCreator;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.periodrangechooser.DefaultPeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserConfig;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModel;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooserModelState;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellControllerAdapter;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.RowLabels;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellContentFormatter;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.util.LNMultiIconComponent;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigureImportCountDialogCreator {
	/**
	 * Cell type given to every month column; static, so all dialogs share one instance.
	 */
	private static final LNTableCellType multiIconCellType = new LNTableCellType("multiIconComponent");

	/**
	 * Holds the default and selected month ranges; its state-change event triggers the sheet
	 * rebuild.
	 */
	private final PeriodRangeChooserModel periodRangeModel = new DefaultPeriodRangeChooserModel(DimensionAccess.getInstance().getPeriodModel());
	/**
	 * The chooser gets a period model that offers only the monthly periodicity.
	 */
	private final PeriodRangeChooser periodRangeChooser = new PeriodRangeChooser(new DelegatingPeriodModel(DimensionAccess.getInstance()
			.getPeriodModel()), periodRangeModel, PeriodRangeChooserConfig.CONFIG_RIGHT_BUTTON_TYPE_NONE);

	// sheet
	private final Sheet sheet = new Sheet();
	private final SheetTable sheetTable = new SheetTable(sheet);

	// formats
	private final LNCellFormat rightFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT.cloneFormat();
	private final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT.cloneFormat();
	private final LNCellFormat centerFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();
	/**
	 * Used as the cell editor of the month columns.
	 */
	private final LNMultiIconComponent okIconComponent = new LNMultiIconComponent(IconService.get().createIcon(Symbol.OK_16), 10, 10);
	private final LNCellFormat traversableLeftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	// data
	private final MonthRange defaultRange;
	/**
	 * The range currently shown; column index i maps to selectedRange.getMonthAt(i).
	 */
	private MonthRange selectedRange;
	private final long unitId;
	/**
	 * Null until the first refresh, then the list loaded from the server. Row index equals list
	 * index, and elements are cast to ConsolidationUnitAdditionalReportDataContainer wherever they
	 * are used.
	 */
	private List importContainers = null;

	private final FormPanel formPanel = new FormPanel(true);
	private final UIContext uiContext;

	/**
	 * Entry point: wires the dialog's show, close and commit callbacks to one creator instance.
	 */
	public static void showDialog(@NotNull UIContext uiContext, @Nullable MonthRange selectedMonthRange, @Nullable MonthRange defaultRange,
			long unitId) {
		ConfigureImportCountDialogCreator creator = new ConfigureImportCountDialogCreator(uiContext, selectedMonthRange, defaultRange, unitId);

		// Escape does not cancel this dialog.
		DialogBuilder.forOKCancel(uiContext)
				.owner(uiContext)
				.onShow(creator::runWithChooserActive)
				.onClose(creator::deactivateChooser)
				.content(creator.formPanel)
				.title(UIText.DE("Anzahl der Datenimporte je Buchungskreis konfigurieren"))
				.onCommit(creator::saveThenRun)
				.disableCancelOnEscape()
				.create()
				.show();
	}

	private ConfigureImportCountDialogCreator(@NotNull UIContext uiContext, @Nullable MonthRange selectedMonthRange,
			@Nullable MonthRange defaultRange, long unitId) {
		this.uiContext = uiContext;
		this.unitId = unitId;

		// A null default range falls back to the month range of the actual time level, and a null
		// selected range falls back to that default.
		this.defaultRange = defaultRange == null
				? DimensionAccess.getInstance().getTimeLevelMonthRange(DimensionAccess.getInstance().getActualTimeLevel())
				: defaultRange;
		this.selectedRange = selectedMonthRange == null ? this.defaultRange : selectedMonthRange;

		// The sheet controller and formats are in place before the first refresh, because
		// buildLayout only schedules that refresh on the event queue.
		buildLayout();
		configureSheet();
	}

	/**
	 * The chooser is activated before the dialog's modal run is started.
	 */
	private void runWithChooserActive(Runnable startModal) {
		periodRangeChooser.activate();
		startModal.run();
	}

	private void deactivateChooser() {
		periodRangeChooser.deactivate();
	}

	/**
	 * The whole list is saved before the close callback; a save failure throws before
	 * onCloseCallback runs.
	 */
	private void saveThenRun(Runnable onCloseCallback) {
		saveImportContainers(importContainers);
		onCloseCallback.run();
	}

	private void buildLayout() {

		// PeriodRangeChooser
		periodRangeModel.setPeriodRangeChooserState(new PeriodRangeChooserModelState(defaultRange, selectedRange, Month.periodicity));
		periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener("periodRangeChooserModelStateChanged",
				e -> onRangeChanged());

		// The first load and rebuild go onto the event queue instead of running in the
		// constructor; refreshSheet ends by packing the panel's dialog ancestor.
		SwingUtilities.invokeLater(() -> onRangeChanged());

		// formpanel

		formPanel.add(
				0,
				0,
				2,
				1,
				LNLabel.createCaption(UIText
						.DE("Legen Sie für jeden Buchungskreis fest, wie viele Datenimporte auf die jeweilige Periode buchen sollen:")),
				FormPanel.WEST);

		formPanel.add(0, 1, LNLabel.createCaption(UIText.DE("Anzeigezeitraum:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 1, periodRangeChooser, FormPanel.WEST);
		formPanel.add(0, 2, 2, 1, sheetTable, FormPanel.WEST);
		formPanel.add(0, 3, 2, 1,
				LNLabel.createCaption(UIText.DE("Diese Einstellungen gelten berichtsübergreifend.")), FormPanel.WEST);
		// Caps the table's maximum size.
		sheetTable.getTable().setMaximumSize(new Dimension(1920, 1200));
	}

	/**
	 * On a server error this shows the message and rethrows it unchecked, so the refresh that
	 * called it stops before touching the sheet.
	 */
	private List loadImportContainers(long unitId) {
		try {
			OrganisationElementManagerServlet oemServlet = ServletAccess.get(OrganisationElementManagerServlet.class);
			return oemServlet.readConsolidationUnitAdditionalReportData(unitId);
		} catch (ServerAccessException sae) {
			ServerAccessUIUtil.showErrorMessage(uiContext, sae);
			throw new RuntimeException(sae);
		}
	}

	/**
	 * Sends every container in the list, edited or not.
	 */
	private void saveImportContainers(List toSave) {
		try {
			OrganisationElementManagerServlet oemServlet = ServletAccess.get(OrganisationElementManagerServlet.class);
			oemServlet.createConsolidationUnitAdditionalReportData(toSave);
		} catch (ServerAccessException sae) {
			ServerAccessUIUtil.showErrorMessage(uiContext, sae);
			throw new RuntimeException(sae);
		}
	}

	private void configureSheet() {

		// traversable leftformat
		traversableLeftFormat.setHorizontalAlignment(1);
		traversableLeftFormat.setCellEditor(okIconComponent);
		// This formatter returns no text, so month cells show only symbols.
		traversableLeftFormat.setCellContentFormatter(new ImportCountSymbolFormatter());
		// right format
		rightFormat.setHorizontalAlignment(3);
		rightFormat.setBackground(LNCellBackground.UNIQUE_WHITE);

		// row label format
		leftFormat.clearBorderStyles();

		sheetTable.setName("Buchungskreis");
		sheet.setController(new ImportCountCellController());
	}

	/**
	 * With reloadData true the containers are fetched again and unsaved edits are discarded. This
	 * happens on every range change. With false the sheet is redrawn from the in-memory list.
	 */
	private void refreshSheet(boolean reloadData) {
		// Remove old labels
		if (reloadData) {
			importContainers = loadImportContainers(unitId);
		}
		// The sheet is cleared and rebuilt completely. For example, 3 containers and a 12-month
		// range give 3 rows and 12 month columns.
		sheet.removeAllColumnLabels();
		sheet.removeAllRowLabels();
		sheet.removeAllColumns();
		sheet.removeAllRows();

		for (int i = 0; i < importContainers.size(); i++) {
			// Each row's formula reads and writes its container, so the rows must match the list
			// order.
			sheet.addRow().setFormula(new ImportCountFormula());
		}
		// Rows
		RowLabels rls = sheet.addRowLabels();
		rls.setColumnWidth(100);
		rls.setFormat(leftFormat);

		for (int i = 0; i < importContainers.size(); i++) {
			// Each row label holds the container object itself.
			rls.getLabelCell(i).setValue(importContainers.get(i));
		}

		// Columns

		for (int i = 0; i < selectedRange.getMonthCount(); i++) {
			Column c = sheet.addColumn();
			c.setFormat(traversableLeftFormat);
			c.setColumnWidth(50);
			c.setCellType(multiIconCellType);
		}
		ColumnLabels cls = sheet.addColumnLabels();
		cls.setFormat(centerFormat);
		for (int i = 0; i < selectedRange.getMonthCount(); i++) {
			// Column headers are the short names of the months in the selected range.
			cls.getLabelCell(i).setValue(selectedRange.getMonthAt(i).getShortName());

		}
		LNCellFormat tmpFormat = LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER.cloneFormat();
		// Labels the corner cell above the row labels.
		sheet.getColumnLabels(0).getRowLabelCell(0).setFormat(tmpFormat);
		sheet.getColumnLabels(0).getRowLabelCell(0).setValue(UIText.DE("Buchungskreis"));

		// After rebuilding, the sheet is notified, the columns are resized to fit and the dialog
		// is repacked for the new size.
		sheet.fireSheetChanged();
		sheetTable.getTable().adjustToPreferredColumnWidth(false);
		LNSwingUtilities.getXDialogAncestor(formPanel).pack();

	}

	/**
	 * Called when the chooser state changes and once through the deferred first refresh.
	 */
	private void onRangeChanged() {
		this.selectedRange = periodRangeModel.getSelectedMonthRange();
		refreshSheet(true);
	}

	/**
	 * Gives every cell a context action list holding a single entry for entering the count.
	 */
	private class ImportCountCellController extends CellControllerAdapter {

		@Override
		public UserActionList getUserActionList(Cell cell, LNTableContext context) {
			UserActionList ual = new UserActionList();

			ual.add(new EnterImportCountAction(uiContext, UIText.DE("Anzahl eingeben"), cell));
			return ual;
		}

	}

	private class EnterImportCountAction extends ClientUserAction {
		private Cell cell;

		EnterImportCountAction(UIContext uiContext, @NotNull Data name, Cell cell) {
			super(uiContext, name);
			this.cell = cell;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			// Prefilled with 5 and bounded to 0 through 10; a null result means the user
			// cancelled, and nothing changes.
			FormattedNumber value = LNNaturalNumberInputDialogCreator.showDialog(getUIContext(), UIText.DE("Anzahl der Importe"),
					UIText.DE("Bitte geben Sie die Anzahl der Importe ein. (max 10)"),
					new NaturalFormattedNumber(5L, true), 0.0, 10.0, FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD);
			if (value != null) {
				// The cell's row picks the container and its column picks the month in the
				// selected range.
				int rowIndex = cell.getRowIndex();
				int colIndex = cell.getColumnIndex();
				((ConsolidationUnitAdditionalReportDataContainer) importContainers.get(rowIndex))
						.setImportCount(selectedRange.getMonthAt(colIndex), value.intValue());
				// Redraws without reloading, so the edit stays in memory until commit.
				refreshSheet(false);
			}
		}

	}

	/**
	 * Maps a cell to its container by row and to its month by column. For example, row 1 and
	 * column 2 read container 1's count for the third month of the range.
	 */
	private class ImportCountFormula implements CellFormula {
		@Override
		public Object getValue(Cell cell) {
			int rowIndex = cell.getRowIndex();
			int colIndex = cell.getColumnIndex();
			return ((ConsolidationUnitAdditionalReportDataContainer) importContainers.get(rowIndex))
					.getImportCount(selectedRange.getMonthAt(colIndex));
		}

		public boolean setValue(Cell cell, Object value) {
			int rowIndex = cell.getRowIndex();
			int colIndex = cell.getColumnIndex();
			ConsolidationUnitAdditionalReportDataContainer cuarc = (ConsolidationUnitAdditionalReportDataContainer) importContainers
					.get(rowIndex);

			// non-integer values count as zero
			Integer intValue = 0;
			// Any value that is not an Integer is stored as 0.
			if (value instanceof Integer) {
				intValue = (Integer) value;
			}

			cuarc.setImportCount(selectedRange.getMonthAt(colIndex), intValue);
			// adjust column widths
			SwingUtilities.invokeLater(() -> sheetTable.getTable().adjustToPreferredColumnWidth(false));
			return true;
		}

	}

	/**
	 * Passes everything to the wrapped model except the periodicities, which are limited to
	 * monthly for any year.
	 */
	private static class DelegatingPeriodModel implements PeriodModel {

		PeriodModel delegate;

		DelegatingPeriodModel(PeriodModel model) {
			this.delegate = model;
		}

		@Override
		public DeviantYear[] getDeviantYears() {
			return delegate.getDeviantYears();
		}

		@Override
		public Periodicity[] getActivatedPeriodicities(DeviantYear dy) {
			return new Periodicity[] { Month.periodicity };
		}

		@Override
		public PropertyChangeFacade getPropertyChangeFacade() {
			return delegate.getPropertyChangeFacade();
		}

		@Override
		public String getDeviantYearMnemonic(DeviantYear dy) {
			return delegate.getDeviantYearMnemonic(dy);
		}

	}

	/**
	 * Renders the count as repeated OK symbols and no text.
	 */
	private static class ImportCountSymbolFormatter implements LNCellContentFormatter {
		@Override
		public int getGap(Object o, byte b, UIScaleContext context) {
			return 0;
		}

		@Override
		public String toString(Object o) {
			return null;
		}

		@Override
		@NotNull
		public Symbol getSymbol(Object o) {
			// The cell value is the Integer count returned by ImportCountFormula.
			return symbolForCount(Symbol.OK_16, Symbol.OK_16, (Integer) o);
		}

		@Override
		public LNCellImage getImage(Object o) {
			return null;
		}

		/**
		 * Builds the symbol recursively. A count of 0 gives an empty symbol and a count of 1 gives
		 * one OK symbol. Each further step wraps the symbol built so far together with another OK
		 * symbol. For example, 3 becomes multi(OK, OK) with 2 left, then multi(multi(OK, OK), OK)
		 * with 1 left, which is returned: three icons.
		 */
		private Symbol symbolForCount(Symbol toAppend, @NotNull Symbol duplicate, int count) {
			if (count == 0) {
				return Symbol.EMPTY_16;
			}
			if (count == 1) {
				return toAppend;
			}

			Symbol multi = Symbol.createMultiSymbol(new Symbol[] { toAppend, duplicate });
			return symbolForCount(multi, duplicate, --count);
		}

	}

}
