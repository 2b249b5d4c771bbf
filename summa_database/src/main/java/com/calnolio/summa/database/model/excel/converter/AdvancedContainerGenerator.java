package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.string.ModelKey;

/**
 * Provides functionality for importing financial movement row containers with column-specific attributes which are 
 * only known after the profit center row has been read. This includes containers or sub-containers for which the 
 * transaction currency is not globally defined, or financial movement containers which use multiple 
 * profit/consolidation centers
 * @see CompaniesContainerGenerator
 */
abstract class AdvancedContainerGenerator extends StandardContainerGenerator {

	private List<ExcelContainer> containers = new ArrayList<>();
			
	/**
	 * Values of the movement row, keyed by sheet column index. They are kept here because the
	 * containers that need them may not exist yet when that row is read.
	 */
	private final Map<Integer, ExcelCellString> transactionTypes = new HashMap<>();
	/**
	 * Periodicities of the account row, keyed by sheet column index, kept for the same reason.
	 */
	private final Map<Integer, ExcelCellInteger> periodicities = new HashMap<>();
	
	AdvancedContainerGenerator(ExcelContainerHead head, ExcelBESheetContainer sheetContainer,
			int rowIndex, ModelKey periodicityMKey) throws ImportParseException {
		super(head, sheetContainer, rowIndex, periodicityMKey);
	}
	
	/**
	 * Returns the profit or consolidation center exel cell object for the given column in the current sheet;
	 * Can be <i>NULL</i> if the profit center row has not been read yet.
	 */
	protected abstract ExcelCellString getProfitCenter(int column);
	
	/**
	 * Returns the value description in the current Excel sheet which defines the value currency in the given column
	 * for the transaction row at the given row.
	 * Can be <i>NULL</i> if the transaction row has not been read yet.
	 */
	protected abstract ExcelCellString getTransactionCurrency(int row, int column);
	
	protected abstract void readTransactionCurrencies(int row) throws ImportParseException;
	
	protected abstract void readBookingRow(ExcelContainer container, int row, boolean autoComplete) throws ImportParseException;
	
	protected abstract boolean isTransactionCurrencyRowRead();
	
	protected abstract boolean isMainRowRead();
	
	/**
	 * Booking rows are only accepted after the profit center row. Each row is handed to every
	 * container, and the subclass decides which columns it fills.
	 */
	@Override
	final void parseRow(int row, boolean autoComplete) throws ImportParseException {
		if (!isMainRowRead()) {
			throw new ImportParseException(UIText.textDE("Zeile %1: Keine Angabe der Buchungskreise (Schlüsselwort 'Buchungskreis' "
					+ "bzw. 'ProfitCenter') vor den Buchungszeilen!").param("%1", Text.safeValueOf(
					getSheetContainer().getRowName(row))).build());
		}
		
		for (ExcelContainer container : getContainers2()) {
			readBookingRow(container, row, autoComplete);
		}
	}
	
	Collection<ExcelContainer> getContainers2() {
		return containers;
	}
	
	@Override
	final ExcelContainer[] getContainers() {
		return containers.toArray(new ExcelContainer[containers.size()]);
	}
	
	final void addContainers(Collection<ExcelContainer> containers) {
		this.containers.addAll(containers);
	}
	
	/**
	 * Called once the containers exist. If the account row came first, its stored periodicities
	 * are applied now; otherwise processAccountRow applies them when it runs later.
	 */
	final void applyPeriodicities() {
		if (isAccountRowRead()) {
			setPeriodicities(getContainers2());
		}
	}

	final void applyTransactionTypes() {
		if (isMovementRowRead()) {
			setTransactionTypes(getContainers2());
		}
	}

	/**
	 * Storing the cells per column lets this row come before or after the profit center row.
	 */
	@Override
	final void processAccountRow(int row) throws ImportParseException {
		// just parse and save periodicities for now ...
		for (Iterator<?> it = valueColumns(); it.hasNext();) {
			ValueColumn vc = (ValueColumn) it.next();
			int col = vc.getColumn();
			final ExcelCellInteger periodicity = parsePeriodicity(row, col);
			periodicities.put(col, periodicity);
		}
		// ... and check whether all relevant data has been parsed already
		if (isMainRowRead()) {
			setPeriodicities(containers);
		}
	}

	@Override
	final void processMovementRow(int row) throws ImportParseException {
		for (Iterator<?> it = valueColumns(); it.hasNext();) {
			ValueColumn vc = (ValueColumn) it.next();
			int col = vc.getColumn();
			final ExcelCellString tt = new ExcelCellString(row, col, getSheetContainer());
			transactionTypes.put(col, tt);
		}
		// check whether all relevant data has been parsed already
		if (isMainRowRead()) {
			setTransactionTypes(containers);
		}
	}
	
	/**
	 * A container column whose sheet index has no stored entry gets null.
	 */
	private void setPeriodicities(Collection<ExcelContainer> containers) {
		for (ExcelContainer container : containers) {
			for (ExcelContainer.Column column : container.getColumnList()) {
				final int columnID = column.getExcelSheetColumnIndex();
				column.setPeriodicity(periodicities.get(columnID));
			}
		}
	}
	
	private void setTransactionTypes(Collection<ExcelContainer> containers) {
		for (ExcelContainer container : containers) {
			for (ExcelContainer.Column column : container.getColumnList()) {
				final int columnID = column.getExcelSheetColumnIndex();
				column.setTransactionType(transactionTypes.get(columnID));
			}
		}
	}
}
