/*
 * Holds the per-company ProAlpha settings read from the company XML element: five table names, the
 * language of account descriptions and two flags. The constructor reads them and supplies defaults
 * for the booking, calculated booking and booking info tables and for the language when their
 * attributes are missing. fillXMLElement2 writes all eight values back under the same attribute
 * names, so defaults become explicit attributes once the config is saved.
 */
package com.calnolio.summa.parser.proalpha;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * <code>CompanyConfig</code> für den ProAlpha JDBC-Import.
 * Hält die firmenabhängigen Resourcen.
 *
 */
public class ProAlphaJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

    private String accountsTableName;
    private String costCentersTableName;
    private String bookingsTableName;
    private String calcBookingsTableName;
    private String bookingInfoTableName;
    private String descriptionLanguage;
    private boolean profitCenterIdInDD;
    private boolean switchDebitCredit;

    ProAlphaJDBCParserCompanyConfig(LNElement firmaElement) {
        super(firmaElement);

        // Unlike the tables below, the accounts and cost center tables have no default; they take
        // whatever XMLUtil.getString gives for the attribute.
        accountsTableName = XMLUtil.getString(firmaElement, "tableName_Sachkonten");
        costCentersTableName = XMLUtil.getString(firmaElement, "tableName_Kostenstellen");

        // If the attribute exists its value is used as is, otherwise the schema-qualified default
        // PUB.FB_Buchung.
        if (XMLUtil.containsAttribute(firmaElement, "tableName_Buchung")) {
            bookingsTableName = XMLUtil.getString(firmaElement, "tableName_Buchung");
        } else {
            bookingsTableName = "PUB.FB_Buchung";
        }

        if (XMLUtil.containsAttribute(firmaElement, "tableName_KalkBuch")) {
            calcBookingsTableName = XMLUtil.getString(firmaElement, "tableName_KalkBuch");
        } else {
            calcBookingsTableName = "PUB.FB_KalkBuch";
        }

        if (XMLUtil.containsAttribute(firmaElement, "tableName_BuchInfo")) {
            bookingInfoTableName = XMLUtil.getString(firmaElement, "tableName_BuchInfo");
        } else {
            bookingInfoTableName = "PUB.FB_BuchInfo";
        }

        // Defaults to "D"; ProAlphaDetailRowLoader adds its language filter only when this value
        // is not empty.
        if (XMLUtil.containsAttribute(firmaElement, "beschreibungs_Sprache")) {
            descriptionLanguage = XMLUtil.getString(firmaElement, "beschreibungs_Sprache");
        } else {
            descriptionLanguage = "D";
        }

        // Both flags default to false when their attribute is absent.
        profitCenterIdInDD = XMLUtil.getBoolean(firmaElement, "pcIDinDD", false);
        switchDebitCredit = XMLUtil.getBoolean(firmaElement, "switchSH", false);
    }

    protected void doValidate2() throws ValidationException {
        // nothing here
    }

    protected void fillXMLElement2(LNElement firmaElement) {
        // Writes back the same attribute names the constructor reads, so a config that is saved
        // and reloaded keeps its values.
        firmaElement.setAttribute("tableName_Sachkonten", XMLUtil.toString(accountsTableName));
        firmaElement.setAttribute("tableName_Kostenstellen", XMLUtil.toString(costCentersTableName));
        firmaElement.setAttribute("tableName_Buchung", XMLUtil.toString(bookingsTableName));
        firmaElement.setAttribute("tableName_KalkBuch", XMLUtil.toString(calcBookingsTableName));
        firmaElement.setAttribute("tableName_BuchInfo", XMLUtil.toString(bookingInfoTableName));
        firmaElement.setAttribute("beschreibungs_Sprache", XMLUtil.toString(descriptionLanguage));
        firmaElement.setAttribute("pcIDinDD", XMLUtil.toString(profitCenterIdInDD));
        firmaElement.setAttribute("switchSH", XMLUtil.toString(switchDebitCredit));
    }

    String getAccountsTableName() {
        return accountsTableName;
    }

    void setAccountsTableName(String accountsTableName) {
        this.accountsTableName = accountsTableName;
    }

    String getCostCentersTableName() {
        return costCentersTableName;
    }

    void setCostCentersTableName(String costCentersTableName) {
        this.costCentersTableName = costCentersTableName;
    }

    String getBookingsTableName() {
        return bookingsTableName;
    }

    String getBookingInfoTableName() {
        return bookingInfoTableName;
    }

    /**
     * Sprache, in der die Kontobezeichnungen gelesen werden.
     *
     * @return Kürzel der Beschreibungssprache
     */
    public String getBeschreibungs_Sprache() {
        return descriptionLanguage;
    }

    String getCalcBookingsTableName() {
        return calcBookingsTableName;
    }

    boolean isSwitchDebitCredit() {
        return switchDebitCredit;
    }

    boolean isProfitCenterIdInDD() {
        return profitCenterIdInDD;
    }

}
