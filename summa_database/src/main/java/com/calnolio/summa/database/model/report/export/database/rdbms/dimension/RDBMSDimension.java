package com.calnolio.summa.database.model.report.export.database.rdbms.dimension;

import com.calnolio.lisa.jdbc.JDBCConnection;
import com.calnolio.summa.database.model.report.export.database.dimension.Dimension;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportBuilder;
import com.calnolio.summa.database.model.report.export.database.rdbms.RDBMSExportConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for relational dimension tables. It holds the SQL column names as the builder spells them,
 * loaded in the constructor so subclasses can use them in their own constructors and SQL.
 */
public class RDBMSDimension extends Dimension {
    
    // SQL column names, resolved by the builder
    protected String ID;
    protected String UID;
    protected String name;
    protected String longName;
    protected String type;
    protected String root;
    protected String rootUID;
    protected String parentUID;
    protected String childUID;
    protected String childIndex;
    protected String level;
    protected String aggregateChildren;
    protected String aggregateToParent;
    protected String balance;
    protected String sectionUID;
    protected String periodType;
    protected String consolidationUnitUID;
    protected String currencyUID;
    protected String dataLevelUID;
    protected String periodID;
    protected String transactionTypeUID;
    protected String currencyFromUID;
    protected String currencyToUID;
    protected String languageUID;
    protected String rateInstant;
    protected String rateDuration;
    protected String accountUID;
    protected String adjustmentLevelUID;
    protected String value;
    protected String formatID;
    
    /**
     * Occurrence counter per name for buildNameIndex. It is per instance, so counting starts
     * afresh for each dimension object.
     */
    Map<String, Integer> nameIndexes = new HashMap<String, Integer>();
    
	/**
	 * Creates a new Dimension instance with the specified configuration.
	 * 
	 * @param config
	 *            the configuration for this dimension
	 * @param exportBuilder
	 *            the parent builder
	 */
	public RDBMSDimension(RDBMSExportConfig config, RDBMSExportBuilder exportBuilder) {
		super(config, exportBuilder);
	    // getBuilder() reads the builder set by the super constructor, so this call must come
	    // after it.
	    loadSqlNames();
	}
	
	public RDBMSExportBuilder getBuilder() {
		// The cast holds because the constructor passes an RDBMSExportBuilder.
		return (RDBMSExportBuilder) builder;	
	}
	
	public JDBCConnection getConnection() {
		return getBuilder().getConnection();
	}
	
    /**
     * Checks if a given name already exists and increase index for the name.
     * 
     * @param nameKey the name to count
     * @return nameIndex, 0 for the first occurrence
     */
    protected int buildNameIndex(String nameKey) {
        // Starting at -1 makes the first call store and return 0. Example: "Cash" three times
        // returns 0, 1, 2.
        int nameIndex = -1;

        if (nameIndexes.containsKey(nameKey))
            nameIndex = nameIndexes.get(nameKey);

        nameIndexes.put(nameKey, ++nameIndex);

        return nameIndex;
    }
    
    /**
     * Builds an element name, appending the index in parentheses if it is greater than zero.
     * 
     * @param feName the base name
     * @param nameIndex the index of the name
     * @return element name
     */
    protected String buildElementName(String feName, int nameIndex) {
        // ("Cash", 0) gives "Cash" and ("Cash", 2) gives "Cash (2)". With buildNameIndex, repeated
        // names become "Cash", "Cash (1)", "Cash (2)".
        return feName + (nameIndex > 0 ? " (" + nameIndex + ")" : "");
    }
    
    /**
     * Loads the SQL column names from the builder.
     */
    private void loadSqlNames() {
    	// Keys are logical column names whose SQL spelling the builder decides, so subclass SQL
    	// uses these fields rather than literals.
    	ID = getBuilder().getSQLString("ID");
    	
    	UID = getBuilder().getSQLString("UID");
    	
    	name = getBuilder().getSQLString("Name");
    	
    	longName = getBuilder().getSQLString("LongName");
    	
    	type = getBuilder().getSQLString("Type");
    	
    	root = getBuilder().getSQLString("Root");
    	
    	rootUID = getBuilder().getSQLString("RootUID");
    	
    	parentUID = getBuilder().getSQLString("ParentUID");
    	
    	childUID = getBuilder().getSQLString("ChildUID");
    	
    	childIndex = getBuilder().getSQLString("ChildIndex");
    	
    	level = getBuilder().getSQLString("Level");
    	
    	aggregateChildren = getBuilder().getSQLString("AggregateChildren");
    	
    	aggregateToParent = getBuilder().getSQLString("AggregateToParent");
    	
    	balance = getBuilder().getSQLString("Balance");
    	
    	sectionUID = getBuilder().getSQLString("SectionUID");
    	
    	periodType = getBuilder().getSQLString("PeriodType");
    	
    	consolidationUnitUID = getBuilder().getSQLString("ConsolidationUnitUID");
    	
    	currencyUID = getBuilder().getSQLString("CurrencyUID");
    	
    	dataLevelUID = getBuilder().getSQLString("DataLevelUID");
    	
    	periodID = getBuilder().getSQLString("PeriodID");
    	
    	transactionTypeUID = getBuilder().getSQLString("TransactionTypeUID");
    	
    	currencyFromUID = getBuilder().getSQLString("CurrencyFromUID");
    	
    	currencyToUID = getBuilder().getSQLString("CurrencyToUID");
    	
    	languageUID = getBuilder().getSQLString("LanguageUID");
    	
    	rateInstant = getBuilder().getSQLString("RateInstant");
    	
    	rateDuration = getBuilder().getSQLString("RateDuration");
    	
    	accountUID = getBuilder().getSQLString("AccountUID");
    	
    	adjustmentLevelUID = getBuilder().getSQLString("AdjustmentLevelUID");	
    	
    	value = getBuilder().getSQLString("Value");
    	
    	formatID = getBuilder().getSQLString("FormatID");
    }
    
}
