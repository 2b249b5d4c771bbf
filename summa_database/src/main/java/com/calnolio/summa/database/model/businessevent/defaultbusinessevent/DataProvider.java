/*
 * Supplies the inputs for building a default business event from a table of values. Some getters
 * describe the event as a whole: time level, valuation delta, financial area, transaction
 * currency, names and the cancel option. Columns are addressed by a date index (day, periodicity,
 * column transaction type), and rows by a row index (account, partner, profit center, transaction
 * type, auto-complete flag, booking text). Most lookups that resolve domain objects may fail with
 * ImportParseException.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;

import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;

public interface DataProvider {

    TimeLevel getTimeLevel() throws ImportParseException;

    ValuationLevelDelta getValuationLevelDelta() throws ImportParseException;

    FinancialArea getFinancialArea() throws ImportParseException;

    /**
     * Annotated as never null, so callers can use the currency without a null check.
     */
    @NotNull
    TransactionCurrency getTransactionCurrency() throws ImportParseException;

    String getName();

    String getExcelSheetName();

    String getExcelFileName();

    int getColumnCount();

    int getRowCount();

    Date getDay(int dateIndex);

    int getPeriodicity(int dateIndex);

    /**
     * A transaction type can be given per column here and per row in getRowTransactionType.
     */
    TransactionType getColumnTransactionType(int dateIndex) throws ImportParseException;

    TransactionType getRowTransactionType(int rowIndex) throws ImportParseException;

    CancelBookingOption getCancelBookingOption();

    ProfitCenter getRowProfitCenter(int rowIndex) throws ImportParseException;

    Account getAccount(int row) throws ImportParseException;

    LegalEntityPartnerItem getLegalEntityPartner(int row) throws ImportParseException;

    boolean isAutoComplete(int row);

    String getBookingText(int row);

    /**
     * The cell value is addressed by date index first and account (row) index second, the reverse
     * of the usual row-column order.
     */
    long getValue(int dateIndex, int accountIndex) throws ImportParseException;
}
