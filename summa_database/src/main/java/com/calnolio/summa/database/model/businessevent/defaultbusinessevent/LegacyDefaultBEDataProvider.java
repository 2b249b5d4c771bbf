/*
 * Supplies business-event import data read from a legacy XML element through the DataProvider
 * interface. Time level, valuation delta, financial area and name come from the constructor.
 * Everything else is read from the root element, its "Columns" child (one element per column with
 * booking day, periodicity and transaction type) and its "Rows" child (one element per row with
 * account, profit center, partner, flags, text and "Value" children). Both child lists are loaded
 * lazily on first use and cached. Row and column indexes passed in are positions in those lists.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;

import java.util.List;

import ln.base_data.time.point.Date;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public final class LegacyDefaultBEDataProvider implements DataProvider
{
    /**
     * Attribute lookups on this element happen on every call, unlike the row and column lists,
     * which are cached below.
     */
    private final LNElement root;
    private final ValuationLevelDelta valuationLevelDelta;
    private final String providerName;
    private final TimeLevel timeLevel;
    private final FinancialArea financialArea;
    /**
     * Null until first access; filled once by ensureColumnsLoaded and ensureRowsLoaded
     * respectively.
     */
    private List<LNElement> columns;
    private List<LNElement> rows;

    public LegacyDefaultBEDataProvider(LNElement root, ValuationLevelDelta valuationLevelDelta, String providerName, TimeLevel timeLevel, FinancialArea financialArea)
    {
        this.root = root;
        this.valuationLevelDelta = valuationLevelDelta;
        this.providerName = providerName;
        this.timeLevel = timeLevel;
        this.financialArea = financialArea;
    }

    @Override
    public TimeLevel getTimeLevel() throws ImportParseException
    {
        return timeLevel;
    }

    @Override
    public ValuationLevelDelta getValuationLevelDelta() throws ImportParseException
    {
        return valuationLevelDelta;
    }

    @Override
    public FinancialArea getFinancialArea() throws ImportParseException
    {
        return financialArea;
    }

    @Override
    public @NotNull TransactionCurrency getTransactionCurrency() throws ImportParseException
    {
        // Not read from the XML; it is always the default transaction currency of the financial
        // area given to the constructor.
        return getFinancialArea().getCurrencySupport().getDefaultTransactionCurrency();
    }

    @Override
    public String getName()
    {
        return providerName;
    }

    @Override
    public String getExcelSheetName()
    {
        return XMLUtil.getString(root, "excelSheetName");
    }

    @Override
    public String getExcelFileName()
    {
        return XMLUtil.getString(root, "excelFileName");
    }

    @Override
    public int getColumnCount()
    {
        ensureColumnsLoaded();
        return columns.size();
    }

    @Override
    public int getRowCount()
    {
        ensureRowsLoaded();
        return rows.size();
    }

    @Override
    public Date getDay(int columnIndex)
    {
        LNElement columnNode = getColumnElement(columnIndex);
        // The day is stored as an integer and turned into a Date by LisaTimeLegacyUtil.
        int y = XMLUtil.getInteger(columnNode, "bookingDay");

        return LisaTimeLegacyUtil.decodeDayToDate(y);
    }

    @Override
    public int getPeriodicity(int columnIndex)
    {
        LNElement columnNode = getColumnElement(columnIndex);
        String pSt = XMLUtil.getString(columnNode, "periodicity");

        return parsePeriodicity(pSt);
    }

    @Override
    public TransactionType getColumnTransactionType(int columnIndex) throws ImportParseException
    {
        TransactionType tt = null;
        LNElement colElement = getColumnElement(columnIndex);
        // A zero OID means the column has no transaction type and null is returned. Rows, by
        // contrast, resolve their type whenever the attribute is present.
        if (XMLUtil.getLong(colElement, "transactionTypeOID") != 0L) {
            tt = XMLRestoreContext.getIdentifiableThrowRuntimeException(colElement, "transactionTypeOID");
        }

        return tt;
    }

    @Override
    public TransactionType getRowTransactionType(int rowIndex) throws ImportParseException
    {
        TransactionType tt = null;
        LNElement rowElement = getRowElement(rowIndex);
        if (XMLUtil.containsAttribute(rowElement, "transactionTypeOID")) {
            tt = XMLRestoreContext.getIdentifiableThrowRuntimeException(rowElement, "transactionTypeOID");
        }

        return tt;
    }

    @Override
    public CancelBookingOption getCancelBookingOption()
    {
        // A missing attribute defaults to false, and a false flag gives null rather than a
        // CancelBookingOption.
        return XMLUtil.getBoolean(root, "autoStorno", false) ? CancelBookingOption.AFTER_EACH_BOOKING_MONTH
                : null;
    }

    @Override
    public ProfitCenter getRowProfitCenter(int rowIndex) throws ImportParseException
    {
        ProfitCenter pc = null;
        LNElement rowElement = getRowElement(rowIndex);
        // Only positive OIDs are resolved; zero or negative leaves the profit center null.
        if (XMLUtil.getLong(rowElement, "profitCenterOID") > 0L) {
            pc = XMLRestoreContext.getIdentifiableThrowRuntimeException(rowElement, "profitCenterOID");
            // A financial area resolved from this attribute counts as no profit center, so callers
            // get null for it as well.
            if ((pc instanceof FinancialArea)) {
                pc = null;
            }
        }

        return pc;
    }

    @Override
    public Account getAccount(int rowIndex) throws ImportParseException
    {
        LNElement rowElement = getRowElement(rowIndex);
        Account acc;
        // Falls back to bobAccountOID when accountOID is zero or negative; the fallback is
        // resolved without any further check.
        if (XMLUtil.getLong(rowElement, "accountOID") > 0L)
            acc = XMLRestoreContext.getIdentifiableThrowRuntimeException(rowElement, "accountOID");
        else {
            acc = XMLRestoreContext.getIdentifiableThrowRuntimeException(rowElement, "bobAccountOID");
        }

        return acc;
    }

    @Override
    public LegalEntityPartnerItem getLegalEntityPartner(int rowIndex) throws ImportParseException
    {
        LegalEntityPartnerItem leg = null;
        LNElement rowElement = getRowElement(rowIndex);
        if (XMLUtil.containsAttribute(rowElement, "legalEntityPartnerOID")) {
            leg = XMLRestoreContext.getIdentifiableThrowRuntimeException(rowElement, "legalEntityPartnerOID");
        }

        return leg;
    }

    @Override
    public boolean isAutoComplete(int rowIndex)
    {
        LNElement rowElement = getRowElement(rowIndex);

        return XMLUtil.getBoolean(rowElement, "autoComplete", false);
    }

    @Override
    public String getBookingText(int rowIndex)
    {
        LNElement rowNode = getRowElement(rowIndex);

        return XMLUtil.getString(rowNode, "bookingText");
    }

    @Override
    public long getValue(int rowIndex, int columnIndex) throws ImportParseException
    {
        LNElement rowElement = getRowElement(rowIndex);
        // Values match columns by position among the row's "Value" children, so their order must
        // follow the Columns list. A columnIndex past the end of the row's values throws
        // IndexOutOfBoundsException from List.get.
        List<LNElement> valueElements = rowElement.getChildren("Value");
        LNElement valueElement = valueElements.get(columnIndex);

        return XMLUtil.getLong(valueElement, "value");
    }

    /**
     * Every row accessor goes through here, so the first row lookup also loads and caches the Rows
     * list.
     */
    private LNElement getRowElement(int rowIndex)
    {
        ensureRowsLoaded();
        return rows.get(rowIndex);
    }

    private LNElement getColumnElement(int columnIndex)
    {
        ensureColumnsLoaded();
        return columns.get(columnIndex);
    }

    private void ensureRowsLoaded()
    {
        // The Rows children are read only once, so changes to the XML made after this call are not
        // seen.
        if (rows == null) 
            rows = root.getChild("Rows").getChildren();
        
    }

    private void ensureColumnsLoaded()
    {
        if (columns == null) 
            columns = root.getChild("Columns").getChildren();
        
    }

    private int parsePeriodicity(String pSt)
    {
        int p;
        // Maps each of the nine periodicity codes to 1 through 9 in the order listed. For example,
        // "d" gives 1 and "fq" gives 6.
        if (pSt.equals("d"))
            p = 1;
        else if (pSt.equals("q"))
            p = 2;
        else if (pSt.equals("t"))
            p = 3;
        else if (pSt.equals("s"))
            p = 4;
        else if (pSt.equals("y"))
            p = 5;
        else if (pSt.equals("fq"))
            p = 6;
        else if (pSt.equals("ft"))
            p = 7;
        else if (pSt.equals("fs"))
            p = 8;
        else if (pSt.equals("fy"))
            p = 9;
        else {
            // Any other code, including a different letter case, aborts with this exception; a
            // null code fails earlier, on equals.
            throw new IllegalStateException("should not happen:" + pSt);
        }
        return p;
    }
}
