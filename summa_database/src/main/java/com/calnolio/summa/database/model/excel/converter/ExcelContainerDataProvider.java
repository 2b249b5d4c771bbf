package com.calnolio.summa.database.model.excel.converter;

import com.calnolio.identifiable.database.model.NameManager;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DataProvider;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of a booking read from an Excel sheet (an ExcelContainer), with the names in its cells
 * resolved to the model's objects. Columns are the booking periods, rows the booked accounts.
 */
public class ExcelContainerDataProvider implements DataProvider {

	private final ExcelContainer container;

	public ExcelContainerDataProvider(@NotNull ExcelContainer container) {
		this.container = container;
	}

	/**
	 * The profit center the cell names, of the kind its dimension says.
	 *
	 * @throws ObjectNotFoundException where there is none
	 * @throws NameNotUniqueException where the name is not unique
	 */
	@NotNull
	static ProfitCenter findProfitCenter(@NotNull ProfitCenterExcelCellString cell)
			throws NameNotUniqueException, ObjectNotFoundException {
		ProfitCenter profitCenter = cell.hasValue()
				? NameManager.search(cell.getValue().trim(), cell.getProfitCenterClass(), null, true) : null;
		if (profitCenter == null) {
			throw new ObjectNotFoundException((Data) cell.createNotFoundText(null));
		}
		return profitCenter;
	}

	@Override
	public TimeLevel getTimeLevel() throws ImportParseException {
		return find(container.getTimeLevel(), TimeLevel.class, "Datenebene");
	}

	@Override
	public ValuationLevelDelta getValuationLevelDelta() throws ImportParseException {
		return find(container.getValuationLevel(), ValuationLevelDelta.class, "Bewertungsebene");
	}

	@Override
	public FinancialArea getFinancialArea() throws ImportParseException {
		return profitCenter(container.getFinancialArea()).getFinancialArea();
	}

	/** The currency the sheet names, else the default transaction currency of the financial area. */
	@NotNull
	@Override
	public TransactionCurrency getTransactionCurrency() throws ImportParseException {
		ExcelCellString cell = container.getTransactionCurrency();
		if (cell != null && cell.hasValue()) {
			return find(cell, TransactionCurrency.class, "Transaktionswährung");
		}
		return getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency();
	}

	/** The name given in the sheet, else the sheet's name. */
	@Override
	public String getName() {
		ExcelCellString name = container.getName();
		return name != null && name.hasValue() ? name.getValue() : container.getExcelSheetName();
	}

	@Override
	public String getExcelSheetName() {
		return container.getExcelSheetName();
	}

	@Override
	public String getExcelFileName() {
		return container.getExcelFileName();
	}

	@Override
	public int getColumnCount() {
		return container.getColumnList().size();
	}

	@Override
	public int getRowCount() {
		return container.getRowList().size();
	}

	@Override
	public Date getDay(int dateIndex) {
		return column(dateIndex).getDay().getValue();
	}

	/** One of the ExcelContainer.PERIODICITY_ constants; a column without one is booked on its day's month. */
	@Override
	public int getPeriodicity(int dateIndex) {
		ExcelCellInteger periodicity = column(dateIndex).getPeriodicity();
		return periodicity != null ? periodicity.getValue() : ExcelContainer.PERIODICITY_DATE;
	}

	@Override
	public TransactionType getColumnTransactionType(int dateIndex) throws ImportParseException {
		return findOptional(column(dateIndex).getTransactionType(), TransactionType.class, "Transaktionsart");
	}

	@Override
	public TransactionType getRowTransactionType(int rowIndex) throws ImportParseException {
		return findOptional(row(rowIndex).getTransactionType(), TransactionType.class, "Transaktionsart");
	}

	/** With automatic cancellation the booking is cancelled after each booking month. */
	@Override
	public CancelBookingOption getCancelBookingOption() {
		ExcelCellBoolean autoStorno = container.getAutoStorno();
		return autoStorno != null && autoStorno.getValue() ? CancelBookingOption.AFTER_EACH_BOOKING_MONTH : null;
	}

	/** The profit center of the row, of the kind its column names (the sheet's Buchungskreis where the row names none). */
	@Override
	public ProfitCenter getRowProfitCenter(int rowIndex) throws ImportParseException {
		ExcelCellString cell = row(rowIndex).getProfitCenter();
		if (cell == null || !cell.hasValue()) {
			return null;
		}
		return profitCenter((ProfitCenterExcelCellString) cell);
	}

	/**
	 * The account in the position cell; where the row names a top node of the account hierarchy,
	 * the account is looked for in that hierarchy only. Without a position, the account in the
	 * Konto cell; null where the row names no account.
	 */
	@Override
	public Account getAccount(int row) throws ImportParseException {
		ExcelContainer.Row excelRow = row(row);
		ExcelCellString accountCell = excelRow.getPosition();
		ExcelCellString hierarchyCell = excelRow.getAccount();
		if (accountCell == null || !accountCell.hasValue()) {
			return hierarchyCell == null || !hierarchyCell.hasValue() ? null : account(hierarchyCell, null);
		}
		String[] namespaces = null;
		if (hierarchyCell != null && hierarchyCell.hasValue()) {
			FinancialPositionModel model = find(hierarchyCell, FinancialPositionModel.class, "Kontenplan");
			namespaces = new String[] {model.getAccountNamespace()};
		}
		return account(accountCell, namespaces);
	}

	/** The account of the name in the cell, refused with the messages of the Excel lookup of accounts (EdgarContext). */
	@NotNull
	private Account account(@NotNull ExcelCellString cell, @Nullable String[] namespaces) throws ImportParseException {
		String name = cell.getValue().trim();
		Account account;
		try {
			account = NameManager.search(name, Account.class, namespaces, true);
		} catch (NameNotUniqueException e) {
			throw new ImportParseException((Data) UIText.textDE("Konto '%1' ist nicht eindeutig.").param("%1", Text.safeValueOf(name)).build());
		}
		if (account == null) {
			throw new ImportParseException((Data) UIText.textDE("Position bzw. Konto '%1' nicht gefunden.").param("%1", Text.safeValueOf(name)).build());
		}
		return account;
	}

	@Override
	public LegalEntityPartnerItem getLegalEntityPartner(int row) throws ImportParseException {
		return findOptional(row(row).getLegalEntityPartner(), LegalEntityPartnerItem.class, "Partner");
	}

	@Override
	public boolean isAutoComplete(int row) {
		return row(row).isAutoComplete();
	}

	@Override
	public String getBookingText(int row) {
		return row(row).getBookingText();
	}

	/** The amount of the cell as the account stores it (in the smallest unit of its type); 0 for a row without account. */
	@Override
	public long getValue(int dateIndex, int accountIndex) throws ImportParseException {
		double amount = row(accountIndex).getAmount(column(dateIndex));
		Account account = getAccount(accountIndex);
		if (account == null || amount == 0d) {
			return 0;
		}
		return AccountUtil.toLongValue(amount, account.getAccountType(), getTransactionCurrency().getDecimalDigits());
	}

	// ------ helpers ------

	private ExcelContainer.Column column(int index) {
		return container.getColumnList().get(index);
	}

	private ExcelContainer.Row row(int index) {
		return container.getRowList().get(index);
	}

	@NotNull
	private ProfitCenter profitCenter(@NotNull ProfitCenterExcelCellString cell) throws ImportParseException {
		try {
			return findProfitCenter(cell);
		} catch (NameNotUniqueException | ObjectNotFoundException e) {
			throw new ImportParseException((Data) cell.createNotFoundText(container.getExcelSheetName()));
		}
	}

	@Nullable
	private <T> T findOptional(@Nullable ExcelCellString cell, @NotNull Class<T> type, @NotNull String kind)
			throws ImportParseException {
		return cell == null || !cell.hasValue() ? null : find(cell, type, null, kind);
	}

	@NotNull
	private <T> T find(@Nullable ExcelCellString cell, @NotNull Class<T> type, @NotNull String kind) throws ImportParseException {
		return find(cell, type, null, kind);
	}

	/** The one object of the type the cell names; refused where the cell is empty, nothing or more than one object has the name. */
	@NotNull
	private <T> T find(@Nullable ExcelCellString cell, @NotNull Class<T> type, @Nullable String[] namespaces,
			@NotNull String kind) throws ImportParseException {
		String name = cell != null && cell.hasValue() ? cell.getValue().trim() : "";
		T found;
		try {
			found = name.isEmpty() ? null : NameManager.search(name, type, namespaces, true);
		} catch (NameNotUniqueException e) {
			throw new ImportParseException((Data) message("%1: Der Name '%2' (%3) ist nicht eindeutig.", name, kind));
		}
		if (found == null) {
			throw new ImportParseException((Data) message("%1: '%2' (%3) wurde nicht gefunden.", name, kind));
		}
		return found;
	}

	private UIText message(String pattern, String name, String kind) {
		return UIText.textDE(pattern).param("%1", Text.safeValueOf(container.getExcelSheetName()))
				.param("%2", Text.safeValueOf(name)).param("%3", Text.safeValueOf(kind)).build();
	}
}
