/*
 * Holds one saved set of report dimension choices as a persistent object: seven object ids, a
 * start and an end date string, an optional period type and the first month of the fiscal year.
 * Values come in through the public constructor or through the package-private XML constructor.
 * toXMLElement writes them back out under the same attribute names, so those two must stay in step
 * for a round trip. The index-based _ln_ methods expose the same eleven fields to the persistence
 * framework by position 0 to 10, and every switch in them must keep that one order.
 */
package com.calnolio.summa.database.model.webclient.settings;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class PersistentDimensions extends DefaultPersistentObject implements DefaultObjectGraphMember {
	private long webReportOid;
	private long dataLevelOid;
	private long adjustmentLevelOid;
	private long reportingUnitOid;
	private long partnerOid;
	private long displayCurrencyOid;
	private long transactionCurrencyOid;
	private String startDate;
	private String endDate;
	/**
	 * The only field allowed to be null; the XML constructor reads it with getStringOrNull, unlike
	 * the two date strings.
	 */
	@Nullable
	private String periodType;
	/**
	 * Month number of the fiscal year start; the XML constructor passes 1 as its default.
	 */
	private int firstMonthOfFiscalYear;
	
    /**
     * Stores each argument as given, with no checks; the date strings stay strings in whatever
     * format the caller passes.
     */
    public PersistentDimensions(long webReportOid, long dataLevelOid, long adjustmentLevelOid,
			long reportingUnitOid, long partnerOid, long displayCurrencyOid, long transactionCurrencyOid, @NotNull String startDate,
			@NotNull String endDate, @Nullable String periodType, int firstMonthOfFiscalYear) {
		super();
		this.webReportOid = webReportOid;
		this.dataLevelOid = dataLevelOid;
		this.adjustmentLevelOid = adjustmentLevelOid;
		this.reportingUnitOid = reportingUnitOid;
		this.partnerOid = partnerOid;
		this.displayCurrencyOid = displayCurrencyOid;
		this.transactionCurrencyOid = transactionCurrencyOid;
		this.startDate = startDate;
		this.endDate = endDate;
		this.periodType = periodType;
		this.firstMonthOfFiscalYear = firstMonthOfFiscalYear;
	}

	/**
	 * Rebuilds an instance from an element made by toXMLElement; each attribute name read here
	 * must match the one written there, or that value will not round-trip.
	 */
	PersistentDimensions(@NotNull LNElement xmlElement) {
    	webReportOid = XMLUtil.getLong(xmlElement, "webReportOid");
    	dataLevelOid = XMLUtil.getLong(xmlElement, "dataLevelOid");
    	adjustmentLevelOid = XMLUtil.getLong(xmlElement, "adjustmentLevelOid");
    	reportingUnitOid = XMLUtil.getLong(xmlElement, "reportingUnitOid");
    	partnerOid = XMLUtil.getLong(xmlElement, "partnerOid");
    	displayCurrencyOid = XMLUtil.getLong(xmlElement, "displayCurrencyOid");
    	transactionCurrencyOid = XMLUtil.getLong(xmlElement, "transactionCurrencyOid");
    	startDate = XMLUtil.getString(xmlElement, "startDate");
    	endDate = XMLUtil.getString(xmlElement, "endDate");
    	periodType = XMLUtil.getStringOrNull(xmlElement, "periodType");
    	// An element without this attribute yields 1, the default passed here.
    	firstMonthOfFiscalYear = XMLUtil.getInteger(xmlElement, "firstMonthOfFiscalYear", 1);
    }
    
	@NotNull
	LNElement toXMLElement(@NotNull String elementName) {
        LNElement xmlElement = new LNElement(elementName);
        xmlElement.setAttribute("webReportOid", XMLUtil.toString(webReportOid));
        xmlElement.setAttribute("dataLevelOid", XMLUtil.toString(dataLevelOid));
        xmlElement.setAttribute("adjustmentLevelOid", XMLUtil.toString(adjustmentLevelOid));
        xmlElement.setAttribute("reportingUnitOid", XMLUtil.toString(reportingUnitOid));
        xmlElement.setAttribute("partnerOid", XMLUtil.toString(partnerOid));
        xmlElement.setAttribute("displayCurrencyOid", XMLUtil.toString(displayCurrencyOid));
        xmlElement.setAttribute("transactionCurrencyOid", XMLUtil.toString(transactionCurrencyOid));
        xmlElement.setAttribute("startDate", XMLUtil.toString(startDate));
        xmlElement.setAttribute("endDate", XMLUtil.toString(endDate));
        xmlElement.setAttribute("periodType", XMLUtil.toString(periodType));
        xmlElement.setAttribute("firstMonthOfFiscalYear", XMLUtil.toString(firstMonthOfFiscalYear));
        return xmlElement;
    }
	
	public long webReportOid() {
		return webReportOid;
	}

	public long dataLevelOid() {
		return dataLevelOid;
	}

	public long adjustmentLevelOid() {
		return adjustmentLevelOid;
	}

	public long reportingUnitOid() {
		return reportingUnitOid;
	}

	public long partnerOid() {
		return partnerOid;
	}

	public long displayCurrencyOid() {
		return displayCurrencyOid;
	}

	public long transactionCurrencyOid() {
		return transactionCurrencyOid;
	}

	@NotNull
	public String startDate() {
		return startDate;
	}

	@NotNull
	public String endDate() {
		return endDate;
	}

	@Nullable
	public String periodType() {
		return periodType;
	}

	public int firstMonthOfFiscalYear() {
		return firstMonthOfFiscalYear;
	}



/**
 * Position constants for the framework; the switches below use the literal numbers, so these
 * values and the case labels must be kept equal.
 */
private static int indexWebReportOid = 0;

private static int indexDataLevelOid = 1;

private static int indexAdjustmentLevelOid = 2;

private static int indexReportingUnitOid = 3;

private static int indexPartnerOid = 4;

private static int indexDisplayCurrencyOid = 5;

private static int indexTransactionCurrencyOid = 6;

private static int indexStartDate = 7;

private static int indexEndDate = 8;

private static int indexPeriodType = 9;

private static int indexFirstMonthOfFiscalYear = 10;

/**
 * One past the last index, which is also the field count: indexes 0 to 10 give 11.
 */
private static int indexEnd = 11;

/**
 * Returns the field at a position; the long and int fields come back boxed as Long and Integer.
 */
public Object _ln_getFieldValue(int fieldIndex) {
    try {    	
    	switch(fieldIndex) {
    	case 0:
    		return webReportOid;
    	case 1:
    		return dataLevelOid;
    	case 2:
    		return adjustmentLevelOid;
    	case 3:
    		return reportingUnitOid;
    	case 4:
    		return partnerOid;
    	case 5:
    		return displayCurrencyOid;
    	case 6:
    		return transactionCurrencyOid;
    	case 7:
    		return startDate;
    	case 8:
    		return endDate;
    	case 9:
    		return periodType;
    	case 10:
    		return firstMonthOfFiscalYear;
    	default:
    		// Any index outside 0 to 10 ends here; the catch passes the exception through
    		// checkManaged, which returns it unchanged, so the caller gets this same exception.
    		throw new IllegalStateException("wrong index: " + fieldIndex);
    	}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * Sets a field by position from a boxed value. The casts unbox, so indexes 0 to 6 need a Long and
 * index 10 an Integer. A wrong type raises ClassCastException and a null for a numeric index
 * raises NullPointerException, and the catch below handles neither.
 */
public void _ln_setFieldValue(int fieldIndex, Object value) {    
    try {    
    	switch(fieldIndex) {
    	case 0:
    		webReportOid = (long)value;
    		break;
    	case 1:
    		dataLevelOid = (long)value;
    		break;
    	case 2:
    		adjustmentLevelOid = (long)value;
    		break;
    	case 3:
    		reportingUnitOid = (long)value;
    		break;
    	case 4:
    		partnerOid = (long)value;
    		break;
    	case 5:
    		displayCurrencyOid = (long)value;
    		break;
    	case 6:
    		transactionCurrencyOid = (long)value;
    		break;
    	case 7:
    		startDate = (String)value;
    		break;
    	case 8:
    		endDate = (String)value;
    		break;
    	case 9:
    		// A null value passes the String cast, which matches the nullable periodType.
    		periodType = (String)value;
    		break;
    	case 10:
    		firstMonthOfFiscalYear = (int)value;
    		break;
    	default:
    		throw new IllegalStateException("wrong index: " + fieldIndex);
    	}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * The framework sizes its view of the fields from this, so it must equal the number of cases the
 * switches handle.
 */
@Override
public int _ln_getFieldCount() {
    return indexEnd;
}

/**
 * Names match the Java field names and the XML attribute names used above.
 */
public String _ln_getFieldName(int fieldIndex) {
    try {
		switch(fieldIndex) {
		case 0:
			return "webReportOid";
		case 1:
			return "dataLevelOid";
		case 2:
			return "adjustmentLevelOid";
		case 3:
			return "reportingUnitOid";
		case 4:
			return "partnerOid";
		case 5:
			return "displayCurrencyOid";
		case 6:
			return "transactionCurrencyOid";
		case 7:
			return "startDate";
		case 8:
			return "endDate";
		case 9:
			return "periodType";
		case 10:
			return "firstMonthOfFiscalYear";
		default:
		    throw new IllegalStateException("wrong index: " + fieldIndex); 
		}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * Every index from 0 to 10 answers false, so no field of this class goes through the swap-data
 * path.
 */
public boolean _ln_isSwappedField(int fieldIndex) {
    try {
		switch(fieldIndex) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		case 4:
			return false;
		case 5:
			return false;
		case 6:
			return false;
		case 7:
			return false;
		case 8:
			return false;
		case 9:
			return false;
		case 10:
			return false;
		default:
		    throw new IllegalStateException("wrong index: " + fieldIndex); 
		}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * Reads a field through the transaction's change manager rather than straight from the Java field.
 */
private Object readField(int fieldIndex, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex, txn);
}

private void writeField(Object value, int fieldIndex,  Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, fieldIndex, value, txn);
}

/**
 * Swap slots sit after the superclass's fields: if the superclass reported 4 fields, field index 2
 * would map to slot 6.
 */
private Object readSwapField(int fieldIndex, Transaction txn) {
    return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
}

/**
 * The value is cast to Data, so anything written through this path must be a Data instance.
 */
private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
    txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
}

// Constructors used by the persistence framework.
public PersistentDimensions(LogConstructorElement lce) { super(lce); } 

/**
 * Assigns no field itself; both framework constructors hand all setup to the superclass.
 */
public PersistentDimensions(InstanceConstructorElement ice) { super(ice); }

/**
 * Returns the exception it is given unchanged; every catch block in this class rethrows through
 * it.
 */
private static IllegalStateException checkManaged(IllegalStateException ex) {
    return ex;
}
}
