package com.calnolio.summa.parser.exact;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.Item;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Company configuration of the Exact JDBC parser. It reads table names, two flags and three
 * transaction type lists from the XML element, and fillXMLElement2 writes them back under the same
 * attribute names.
 */
public class ExactCompanyConfig extends JDBCParserCompanyConfig
{
    /** Attribute for the name of the accounts table. */
    private static final String sachkontenTableName = "tableName_Sachkonten";
    /** Attribute for the name of the cost centre table. */
    private static final String kostenstellenTableName = "tableName_Kostenstellen";
    /** Attribute for the name of the MVZ/KSt/AS table. */
    private static final String mvzKStAsTableName = "tableName_MVZ_KSt_AS";
    
    /**
     * Attribute for the flag returned by isConsiderProfitCenter. It defaults to true when the
     * attribute is missing.
     */
    private static final String considerProfitCenterAttr = "considerProfitCenter";
    
    /**
     * Attribute for the end-of-year result booking flag. It defaults to true when the attribute is
     * missing.
     */
    private static final String endOfYearResultBookingAttr = "endOfYearResultBooking";

    /** Attribute for list of transaction types. */
    private static final String transactionTypesAttr = "transactionTypes";
    /** Attribute for list of excluded transaction types in the saldo query. */
    private static final String excludedSaldoTransTypesAttr = "excludedSaldoTransTypes";
    /** Attribute for list of excluded transaction types in the MVZ query. */
    private static final String excludedMvzTransTypesAttr = "excludedMVZTransTypes";


    /** Name of the accounts table. */
    private final String sachkontenTable;
    /** Name of the cost centre table. */
    private final String kostenstellenTable;
    /** Name of the MVZ/KSt/AS table, which holds the bookings. */
    private final String mvzKStAsTable;
    private final boolean considerProfitCenter;
    private final boolean endOfYearResultBooking;
    /** List of transaction types. */
    private final Item[] transactionTypes;
    /** List of excluded transaction types in the saldo query. */
    private final Item[] excludedSaldoTransTypes;
    /** List of excluded transaction types in the MVZ query. */
    private final Item[] excludedMvzTransTypes;
    

    
    ExactCompanyConfig(@NotNull LNElement elem)
    {
    	super(elem);
    	sachkontenTable = XMLUtil.getString(elem, sachkontenTableName);
        kostenstellenTable = XMLUtil.getString(elem, kostenstellenTableName);
        mvzKStAsTable = XMLUtil.getString(elem, mvzKStAsTableName);
        // Both flags read as true when their attribute is absent from the element.
        considerProfitCenter = XMLUtil.getBoolean(elem, considerProfitCenterAttr, true);
        endOfYearResultBooking = XMLUtil.getBoolean(elem, endOfYearResultBookingAttr, true);
        // A missing list attribute yields an empty array rather than null, so the loaders can pass
        // these lists on without a null check.
        transactionTypes = getItems(elem, transactionTypesAttr);
        excludedSaldoTransTypes = getItems(elem, excludedSaldoTransTypesAttr);
        excludedMvzTransTypes = getItems(elem, excludedMvzTransTypesAttr);
    }

	@Override
	protected void doValidate2() throws ValidationException {
		
		
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement elem) {
		
		// The attribute names are the same constants the constructor reads, so a written element
		// is read back through the same keys.
		elem.setAttribute(sachkontenTableName, XMLUtil.toString(getSachkontenTable()));
		elem.setAttribute(kostenstellenTableName, XMLUtil.toString(getKostenstellenTable()));
		elem.setAttribute(mvzKStAsTableName, XMLUtil.toString(getMvzKStAsTable()));
		elem.setAttribute(considerProfitCenterAttr, XMLUtil.toString(considerProfitCenter));
		elem.setAttribute(endOfYearResultBookingAttr, XMLUtil.toString(endOfYearResultBooking));
        elem.setAttribute(transactionTypesAttr, XMLUtil.toString(Item.toString(transactionTypes)));
        elem.setAttribute(excludedSaldoTransTypesAttr, XMLUtil.toString(Item.toString(excludedSaldoTransTypes)));
        elem.setAttribute(excludedMvzTransTypesAttr, XMLUtil.toString(Item.toString(excludedMvzTransTypes)));
		
	}
	
	String getSachkontenTable()
    {
        return sachkontenTable;
    }

    String getKostenstellenTable()
    {
        return kostenstellenTable;
    }

    String getMvzKStAsTable()
    {
        return mvzKStAsTable;
    }

    Item[] getExcludedMvzTransTypes()
    {
        return excludedMvzTransTypes;
    }

    boolean isConsiderProfitCenter()
    {
        return considerProfitCenter;
    }


    /**
     * Parses the attribute with Item.fromString only when it is present. Otherwise it returns an
     * empty array.
     */
    private static Item[] getItems(@NotNull final LNElement elem, @NotNull final String attrName)
    {
        if (XMLUtil.containsAttribute(elem, attrName))
            return Item.fromString(XMLUtil.getString(elem, attrName));
        else
            return new Item[0];
    }
}
