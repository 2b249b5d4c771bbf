/*
 * Reads per-company DBS Financieel table names and an optional booking status code from XML
 * attributes, and writes them back through fillXMLElement2. The constructor fills every field from
 * the element, and the getters supply the names that the master and detail row loaders put into
 * their SQL placeholders. Only the booking-status table and the status code fall back to a value
 * when their attribute is missing.
 */
package com.calnolio.summa.parser.dbs.financieel;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Parser company-specific config for the DBS Financieel JDBC parser.
 */
public class DBSFinancieelCompanyConfig extends JDBCParserCompanyConfig {

    /**
     * The constructor assigns every field, so these initial values never outlast construction.
     * Only the booking-status table and the status code get an explicit fallback.
     */
    private String sachkontenTableName = "grb";
    private String kostenstellenTableName = "kpl";
    private String sachkontenTransaktionenTableName = "gm";
    private String kostenstellenTransaktionenTableName = "kplm";
    private String tagebuchTableName = "dbk";
    private String buchungsstatusTableName = "bst";
    /**
     * An empty value turns status filtering off: the master loader then leaves out both the
     * status-table join and the status condition.
     */
    private String statuscodeBuchungen = "";
    
    DBSFinancieelCompanyConfig(LNElement xml) {
        super(xml);
        
        sachkontenTableName = XMLUtil.getString(xml, "tableName_Sachkonten");
        kostenstellenTableName = XMLUtil.getString(xml, "tableName_Kostenstellen");
        sachkontenTransaktionenTableName = XMLUtil.getString(xml, "tableName_Sachkonten_Transaktionen");
        kostenstellenTransaktionenTableName = XMLUtil.getString(xml, "tableName_Kostenstellen_Transaktionen");
        tagebuchTableName = XMLUtil.getString(xml, "tableName_Tagebuch");
        // Optional attribute; when it is absent the table name falls back to "bst".
        if (XMLUtil.containsAttribute(xml, "tableName_Buchungsstatus")) {
            buchungsstatusTableName = XMLUtil.getString(xml, "tableName_Buchungsstatus");
        } else {
            buchungsstatusTableName = "bst";
        }
        // When absent, the empty string keeps the master query free of any status join or status
        // condition.
        if (XMLUtil.containsAttribute(xml, "statuscode_Buchungen")) {
            statuscodeBuchungen = XMLUtil.getString(xml, "statuscode_Buchungen");
        } else {
            statuscodeBuchungen = "";
        }
    }
    
    @Override
    protected void doValidate2() throws ValidationException {
        // nothing to validate
    }
    
    @Override
    protected void fillXMLElement2(LNElement xml) {
        // All seven attributes are written, including the two optional ones. A config read without
        // them is therefore saved with its fallback values, such as XMLUtil.toString("") for a
        // missing status code.
        xml.setAttribute("tableName_Sachkonten", XMLUtil.toString(sachkontenTableName));
        xml.setAttribute("tableName_Kostenstellen", XMLUtil.toString(kostenstellenTableName));
        xml.setAttribute("tableName_Sachkonten_Transaktionen", XMLUtil.toString(sachkontenTransaktionenTableName));
        xml.setAttribute("tableName_Kostenstellen_Transaktionen", XMLUtil.toString(kostenstellenTransaktionenTableName));
        xml.setAttribute("tableName_Tagebuch", XMLUtil.toString(tagebuchTableName));
        xml.setAttribute("tableName_Buchungsstatus", XMLUtil.toString(buchungsstatusTableName));
        xml.setAttribute("statuscode_Buchungen", XMLUtil.toString(statuscodeBuchungen));
    }

    /**
     * Package-private; the master row loader puts this into its %2 placeholder and
     * getKostenstellenTableName into %4.
     */
    String getSachkontenTableName() {
        return sachkontenTableName;
    }

    String getKostenstellenTableName() {
        return kostenstellenTableName;
    }

    public String getTableName_Sachkonten_Transaktionen() {
        return sachkontenTransaktionenTableName;
    }

    public String getTableName_Kostenstellen_Transaktionen() {
        return kostenstellenTransaktionenTableName;
    }

    public String getTableName_Tagebuch() {
        return tagebuchTableName;
    }
    
    public String getStatuscode_Buchungen() {
        return statuscodeBuchungen;
    }
    
    public String getTableName_Buchungsstatus() {
        return buchungsstatusTableName;
    }

}
