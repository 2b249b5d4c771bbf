/*
 * Holds the per-company settings for reading Navision ledger data over JDBC. The constructor reads
 * table and column names from an XML element and uses fixed column names when several optional
 * attributes are absent. It also collects the excluded origin codes from child elements.
 * doValidate2 rejects a configuration that lists no excluded origin code. The detail row loader
 * reads the getters to build its SQL and to map result columns.
 */
package com.calnolio.summa.parser.navision;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.Item;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

class	NavisionParserCompanyConfig	extends	JDBCParserCompanyConfig	{

	private static final String ORIGIN_CODE_KEY = "herkunftscode";
	private static final String NOT_USE_ORIGIN_CODES_KEY = "notUseHerkunftsCodes";
	
	/**
	 * Defaults to true when the loadProfitCenters attribute is absent.
	 */
	private boolean loadProfitCenters;
	private String accountTableName;
	private String entryTableName;
	private String accountNumberColumn;
	private String accountNameColumn;
	private String entryAccountNumberColumn;
	private String entryCostCenterColumn;
	private String entryCostUnitColumn;
	private String entryDateColumn;
	private String entryAmountColumn;
	private String entryDocumentNoColumn;
	private String entryDocumentDateColumn;
	private String entryDescriptionColumn;
	private String entryUserIdColumn;
	private String entryJobNoColumn;
	private String entryExternalDocumentNoColumn;
	/**
	 * Starts empty and grows by one Item for each NotUseHerkunftsCode child. Validation requires
	 * at least one entry.
	 */
	private Item[] excludedOriginCodes = new Item[0];
    private String valuationLevel;
	
	NavisionParserCompanyConfig(LNElement source) {
		super(source);
		
		loadProfitCenters = XMLUtil.getBoolean(source, "loadProfitCenters", true);
		// These attributes are read without a default. The loader puts their values into SQL as
		// table and column names.
		accountTableName = XMLUtil.getString(source, "tableName_Sachkonto");
		entryTableName = XMLUtil.getString(source, "tableName_Sachposten");
		accountNumberColumn = XMLUtil.getString(source, "sachkonto_Number");
		accountNameColumn = XMLUtil.getString(source, "sachkonto_Name");
		entryAccountNumberColumn = XMLUtil.getString(source, "sachposten_SachkontoNumber");
		entryCostCenterColumn = XMLUtil.getString(source, "sachposten_KostenstelleCode");
		entryCostUnitColumn = XMLUtil.getString(source, "sachposten_KostentraegerCode");
		entryDateColumn = XMLUtil.getString(source, "sachposten_Buchungsdatum");
		entryAmountColumn = XMLUtil.getString(source, "sachposten_Betrag");
		
		
		// Each child element is wrapped in an Item and appended through ArrayUtil.addToArray, in
		// the order getChildren yields them. Three children give an array of length three.
		for (Iterator iter =source.getChildren("NotUseHerkunftsCode").iterator(); iter.hasNext();) {
			LNElement element = (LNElement) iter.next();
			Item ressource = new Item(element);
			this.excludedOriginCodes = (Item[])ArrayUtil.addToArray( this.excludedOriginCodes, ressource, new Item[0] );
		}
		
		// Defaults to an empty string; setValuationLevel can replace it later.
		valuationLevel = XMLUtil.getString(source, "valuationLevel", "");
		
		// For each of the following optional attributes, the XML value is used only if the
		// attribute exists; otherwise a fixed column name applies. For example, a missing
		// sachposten_BelegNr gives the column Document No_.
		if(XMLUtil.containsAttribute(source, "sachposten_BelegNr")) {
			entryDocumentNoColumn = XMLUtil.getString(source, "sachposten_BelegNr");
		} else {
			entryDocumentNoColumn = "Document No_";
		}
		
		if(XMLUtil.containsAttribute(source, "sachposten_BelegDatum")) {
			entryDocumentDateColumn = XMLUtil.getString(source, "sachposten_BelegDatum");
		} else {
			entryDocumentDateColumn = "Document Date";
		}
		
		if(XMLUtil.containsAttribute(source, "sachposten_Buchungstext")) {
			entryDescriptionColumn = XMLUtil.getString(source, "sachposten_Buchungstext");
		} else {
			entryDescriptionColumn = "Description";
		}
		
		if(XMLUtil.containsAttribute(source, "sachposten_Creator")) {
			entryUserIdColumn = XMLUtil.getString(source, "sachposten_Creator");
		} else {
			entryUserIdColumn = "User ID";
		}
		
		if(XMLUtil.containsAttribute(source, "sachposten_ExterneBelegNr")) {
			entryExternalDocumentNoColumn = XMLUtil.getString(source, "sachposten_ExterneBelegNr");
		} else {
			entryExternalDocumentNoColumn = "External Document No_";
		}
		
		if(XMLUtil.containsAttribute(source, "sachposten_ProjektNr")) {
			entryJobNoColumn = XMLUtil.getString(source, "sachposten_ProjektNr");
		} else {
			entryJobNoColumn = "Job No_";
		}
	}
	
	@Override
	protected void doValidate2() throws ValidationException {
		// Any configuration without a NotUseHerkunftsCode child fails here. The exception carries
		// both keys and a German message asking for at least one origin code.
		if(excludedOriginCodes.length == 0) {
			throw new ValidationException(ORIGIN_CODE_KEY, NOT_USE_ORIGIN_CODES_KEY, UIText.DE("Bitte geben Sie mindestens einen Herkunftscode an!"));
		}
	}

	@Override
	protected void fillXMLElement2(LNElement destination) {
	}
	
	boolean getLoadProfitCenters() {
		return loadProfitCenters;
	}
	
	String getAccountTableName() {
		return accountTableName;
	}
	
	String getEntryTableName() {
		return entryTableName;
	}
	
	String getAccountNumberColumn() {
		return accountNumberColumn;
	}
	
	String getAccountNameColumn() {
		return accountNameColumn;
	}
	
	String getEntryAccountNumberColumn() {
		return entryAccountNumberColumn;
	}
	
	/**
	 * May be null or empty, in which case the detail loader skips the cost center column.
	 */
	String getEntryCostCenterColumn() {
		return entryCostCenterColumn;
	}
	
	String getEntryDateColumn() {
		return entryDateColumn;
	}
	
	String getEntryAmountColumn() {
		return entryAmountColumn;
	}
	
	/**
	 * May be null or empty, in which case the detail loader skips the cost unit column.
	 */
	String getEntryCostUnitColumn(){
		return entryCostUnitColumn;
	}
	
	String getValuationLevel() {
		return valuationLevel;
	}
	
	void setValuationLevel(String s) {
		this.valuationLevel = s;
	}

    String getEntryDocumentDateColumn() {
        return entryDocumentDateColumn;
    }

    String getEntryDescriptionColumn() {
        return entryDescriptionColumn;
    }

    String getEntryDocumentNoColumn() {
        return entryDocumentNoColumn;
    }

    String getEntryUserIdColumn() {
        return entryUserIdColumn;
    }

    String getEntryJobNoColumn() {
        return entryJobNoColumn;
    }

    String getEntryExternalDocumentNoColumn() {
        return entryExternalDocumentNoColumn;
    }
}
