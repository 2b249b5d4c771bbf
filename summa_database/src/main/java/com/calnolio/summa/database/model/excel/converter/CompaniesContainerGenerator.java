/*
 * Imports booking sheets where each value column can belong to its own profit or consolidation
 * center, read from a separate row rather than from the column definition. readProfitCenterRow
 * resolves each column's center to its financial area and groups the columns into one container
 * per area; it also applies the periodicities and transaction types that the inherited account and
 * movement row handling held back until then. The transaction currency comes from the head, from
 * an optional per-column currency row, or from the booking row's currency column; if it is missing
 * or empty, the area's default currency is used. The inherited parseRow then hands each booking
 * row to readBookingRow once per area container. Booking rows are refused until the profit-center
 * row has been read.
 */
package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.SummaTokens;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.imdb.string.ModelKey;

/**
 * Container generator for the import of Excel booking row sheets.
 * This generator can handle different profit/consolidation center for each value column.
 */
final class CompaniesContainerGenerator extends AdvancedContainerGenerator {

	/**
	 * Keyed by financial area object ID; stays null until readProfitCenterRow, so getContainers2
	 * needs that call first.
	 */
	private Map<Long, ExcelContainer> profitCenterContainers;
	
	private boolean mainRowRead = false;
	private boolean transactionCurrencyRowRead = false;
	
	/**
	 * Center cell per sheet column index, filled while building the area containers and copied
	 * onto every booking row for that column.
	 */
	private Map<Integer, ExcelCellString> profitCenterCells = new HashMap<>();
	
	/**
	 * Maps financial area name to the name of its default transaction currency; this is the
	 * fallback currency in findOrCreateContainer.
	 */
	private final Map<String, String> currencyByArea = new HashMap<>();
	/**
	 * Currency cell per sheet column index, only used once the currency row has been read.
	 */
	private final Map<Integer, ExcelCellString> transactionCurrencyCells = new HashMap<>();
	
	
	CompaniesContainerGenerator(ExcelContainerHead head, ExcelBESheetContainer sheetContainer,
			int rowIndex, ModelKey periodicityMKey) throws ImportParseException {
		super(head, sheetContainer, rowIndex, periodicityMKey);
	}
	
	@Override
	protected ExcelCellString getProfitCenter(int column) {
		return profitCenterCells.get(column);
	}

	@Override
	protected ExcelCellString getTransactionCurrency(int row, int col) {
		// Once the currency row is read it overrides the row's currency column; before that, every
		// column of a booking row shares that row's currency cell.
		if (isTransactionCurrencyRowRead()) {
			return transactionCurrencyCells.get(col);
		}
		else {
			return parseCurrency(row, currencyColumn);
		}
	}

	@Override
	protected void readTransactionCurrencies(int row) throws ImportParseException {
		if (transactionCurrencyRowRead) {
			throw new IllegalStateException("snh: transaction currency row already defined!");
		}
		
		// The head currency and a per-column currency row are exclusive.
		if (getHead().getTransactionCurrency() != null) {
			throw new ImportParseException(UIText.textDE("Zeile %1: Im Buchungskopf wurde bereits eine Transaktionswährung definiert! "
					+ "Bitte geben Sie nur entweder eine Transaktionswährung im Buchungskopf "
					+ "oder eine Transaktionswährungsspalte an.")
					.param("%1", Text.safeValueOf(getSheetContainer().getRowName(row)))
					.build());
		}
		
		// -1 means the column definition row has no currency column; having one is not allowed
		// together with a currency row.
		if (currencyColumn!=-1) {
			final String mainRowName = getSheetContainer().getCellName(getRowIndex(), currencyColumn);
			throw new ImportParseException(UITextBlock.textGlobal(mainRowName + ": %1").param("%1", UIText.DE(
					"Die Schlüsselwörter 'Transaktionswährung' und 'TW' sind in der Zeile 'Spaltendefinition' nicht erlaubt!")).build());
		}
		
		for (Iterator<?> it = valueColumns(); it.hasNext();) {
			ValueColumn valueColumn = (ValueColumn) it.next();
			int col = valueColumn.getColumn();
			final ExcelCellString curr = new ExcelCellString(row, col, getSheetContainer());
			transactionCurrencyCells.put(col, curr);
		}
		transactionCurrencyRowRead = true;
	}
	
	@Override
	protected void readBookingRow(ExcelContainer container, int row, boolean autoComplete)
			throws ImportParseException {
		// Each value column produces its own booking row with a single amount, placed in a
		// container matching the column's area and currency; e.g. three value columns give three
		// booking rows for one sheet row.
		for (ExcelContainer.Column column : container.getColumnList()) {
			int columnIndex = column.getExcelSheetColumnIndex();
			ExcelCellString transactionCurrency = getTransactionCurrency(row, columnIndex);
			final Collection<ExcelContainer> containers = super.getContainers2();
			final ExcelContainer containerToUse = findOrCreateContainer(containers, container, transactionCurrency);
			ExcelContainer.Row constructedRow = containerToUse.addRow(row);
			constructedRow.setAccount(parseAccount(row, accountColumn));
			constructedRow.setPosition(parseCell(row, positionColumn));
			constructedRow.setTransactionType2(parseOptionalText(row, movementTypeColumn));
			constructedRow.setLegalEntityPartner(parseOptionalName(row, partnerColumn));
			// The center comes from the profit-center row, not from a column of the booking row.
			constructedRow.setProfitCenter(getProfitCenter(column.getExcelSheetColumnIndex()));
			constructedRow.setBookingText(parseText(row, textColumn));
			constructedRow.setAutoComplete(autoComplete);
			ExcelCellDouble value = new ExcelCellDouble(row, columnIndex, getSheetContainer(), 0.0);
			ExcelCellDouble factor = getFactorCell(row, columnIndex);
			if (factor != null) {
				// A factor scales the amount, e.g. 40 with factor 2 becomes 80.
				value = value.clone(value.getValue() * factor.getValue());
			}
			constructedRow.putAmount(column, value);
		}
	}

	@Override
	protected boolean isTransactionCurrencyRowRead() {
		return transactionCurrencyRowRead;
	}

	@Override
	protected boolean isMainRowRead() {
		return mainRowRead;
	}
	
	@Override
	protected void setProfitCenterColumn(int columnIndex, String mainRowName)
			throws ImportParseException {
		// The column definition row may not name a profit or consolidation center; every branch
		// rejects it, company-code keywords first, then consolidation keywords, otherwise as an
		// unknown unit.
		final boolean isConsolUnit = SummaTokens.Dimensions.CONSOLIDATION_UNIT.contains(mainRowName);
		final boolean isCompanyCode = SummaTokens.Dimensions.BUSINESS_UNIT.contains(mainRowName);
		final String cellName = getSheetContainer().getCellName(getRowIndex(), columnIndex);
		if (isCompanyCode) {
			throw new ImportParseException(UIText.textDE(
					"%1 : Das Schlüsselwort 'Buchungskreis' oder 'Kostenstelle' "												
							+ "ist in der Zeile 'Spaltendefinition' nicht erlaubt!")
							.param("%1", Text.safeValueOf(cellName))
							.build());
		} 
		if (isConsolUnit) {
			throw new ImportParseException(UIText.textDE(
					"%1 : Das Schlüsselwort 'Konsolidierungskreis' oder 'Konsolidierungseinheit' "												
							+ "ist in der Zeile 'Spaltendefinition' nicht erlaubt!")
							.param("%1", Text.safeValueOf(cellName))
							.build());
		}
		else {
			throw new ImportParseException(Text.safeValueOf(cellName + ": Unknown Financial Unit!"));
		}
	}
	
	@Override
	Collection<ExcelContainer> getContainers2() {
		return profitCenterContainers.values();
	}
	
	/**
	 * Must run before any booking row, since parseRow checks mainRowRead.
	 */
	void readProfitCenterRow(int row, String mainRowName) throws ImportParseException {
		if (mainRowRead) {
			throw new IllegalStateException("snh: profit center row already defined!");
		}
		
		// create one or more containers, based on the profit center of the different
		// value columns; also remember profit centers for each column
		profitCenterContainers = buildProfitCenterContainers(row, mainRowName);
		
		// process temporarily stored periodicities and transactiontypes
		applyPeriodicities();
		// mainRowRead is set only after both apply calls; account or movement rows read later are
		// applied directly by the base class.
		applyTransactionTypes();
		mainRowRead = true;
	}

	private ExcelContainer findOrCreateContainer(Collection<ExcelContainer> containers, ExcelContainer baseContainer, 
			ExcelCellString transactionCurrency) {
		String txCurrencyValue = transactionCurrency != null ? transactionCurrency.getValue() : null;
		// Falls back to the area default, e.g. an empty cell in a column of area "A1" whose
		// default is "EUR" resolves to "EUR".
		if (txCurrencyValue == null || txCurrencyValue.isEmpty()) {
			txCurrencyValue = currencyByArea.get(baseContainer.getFinancialArea().getValue());
		}
		assert txCurrencyValue != null;
		// A container matches when its area name and its currency value both equal the wanted
		// ones.
		for (ExcelContainer container : containers) {
			final String finArea1 = container.getFinancialArea() != null ? container.getFinancialArea().getValue() : null;
			final String finArea2 = baseContainer.getFinancialArea() != null ? baseContainer.getFinancialArea().getValue() : null;
			if (Util.equals(finArea1, finArea2)) {
				final String transCurr = container.getTransactionCurrency() != null ? 
						container.getTransactionCurrency().getValue() : null;
				if (Util.equals(transCurr, txCurrencyValue)) {
					return container;
				}
			}
		}
		// The copy keeps the base container's area and columns; its currency cell has no sheet
		// position (-1, -1).
		ExcelContainer newContainer = baseContainer.copy();
		containers.add(newContainer);
		newContainer.getHead().setTransactionCurrency(new ExcelCellString(-1, -1, txCurrencyValue));
		return newContainer;
	}

	private Map<Long, ExcelContainer> buildProfitCenterContainers(int row, String mainRowName)
			throws ImportParseException {
		final Map<Long, ExcelContainer> containers = new HashMap<>();
		final ExcelContainerHead head = getHead();
		// Columns whose centers resolve to the same financial area share one container; e.g.
		// columns 3 and 4 in area X and column 5 in area Y give two containers, X holding columns
		// 3 and 4.
		for (Iterator<?> it = valueColumns(); it.hasNext();) {
			ValueColumn valueColumn = (ValueColumn) it.next();
			int col = valueColumn.getColumn();
			final ProfitCenterExcelCellString profitCenterObject = 
					new ProfitCenterExcelCellString(row, col, getSheetContainer(), mainRowName);
			// Every value column must name a center.
			if (!profitCenterObject.hasValue()) {
				throw new ImportParseException(UIText.textDE("%1: Bitte geben Sie einen Buchungskreis, eine Kostenstelle, einen Konsolidierungskreis oder eine Konsolidierungseinheit an!").param(
						"%1", Text.safeValueOf(getSheetContainer().getCellName(row, col))).build());
			}
			final FinancialArea finArea = findFinancialArea(profitCenterObject.getValue(), row, col, mainRowName);
			currencyByArea.put(finArea.getNameAsString(), finArea.getCurrencySupport().
					getDefaultTransactionCurrency().getNameAsString());
			ExcelContainer container = containers.get(finArea.getObjectID());
			if (container == null) {
				final ExcelContainerHead newHead = head.copy();
				// Accounting area elements get the accounting-area keyword, all other areas the
				// consolidation-area keyword; the first original token is used as the keyword
				// text.
				final Token areaToken = (finArea instanceof AccountingAreaElement) ?
						SummaTokens.Dimensions.ACCOUNTING_AREA :
							SummaTokens.Dimensions.CONSOLIDATION_AREA;		
				newHead.setFinancialArea(new ProfitCenterExcelCellString(-1, -1, finArea.getNameAsString(), 
						areaToken.getOriginalTokens()[0]));
				container = new ExcelContainer(newHead);
				containers.put(finArea.getObjectID(), container);
			}
			ExcelContainer.Column newColumn = container.addColumn(col, valueColumn.getValueType());
			ExcelCellDay day = head.getDay();
			// All columns take the single day from the head.
			newColumn.setDay(day);
			this.profitCenterCells.put(col, profitCenterObject);
		}
		return containers;
	}
	
	private FinancialArea findFinancialArea(String value, int row, int col, String mainRowName) throws ImportParseException {
		final String[] namespaces = {"namespaceConsolidatable", 
				"namespaceConsolidationAreaElement"};
		// Looks up the center by name in both namespaces; a missing or ambiguous name becomes an
		// ImportParseException naming the sheet, and a found center yields its financial area.
		final ProfitCenterExcelCellString cell = new ProfitCenterExcelCellString(row, col, value, mainRowName);
		ProfitCenter profitCenter = null;
		try {
			profitCenter = (ProfitCenter) SummaIdentifiableFinder.getIdentifiable(cell.getValue(), 
					cell.getProfitCenterClass(), namespaces);
		} catch (ObjectNotFoundException | NameNotUniqueException e) {
			UIText text = cell.createNotFoundText(getSheetContainer().getName());
			throw new ImportParseException(text);
		}
		return profitCenter.getFinancialArea();
	}
}
