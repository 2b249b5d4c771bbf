/*
 * Company parser configuration that also owns a JDBC database configuration. Validation first
 * checks the database configuration, then calls the subclass hook doValidate2. XML output writes a
 * JDBCDatabaseConfig child element, then calls fillXMLElement2. The XML constructor reads the same
 * child back. Because doValidate and fillXMLElement are final, subclasses extend them only through
 * the two hooks.
 */
package com.calnolio.summa.parser.util.parserconfig;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.Company;

import ln.xml.LNElement;

public abstract class JDBCParserCompanyConfig extends ParserCompanyConfig {

    /**
     * The key and company constructors keep this fresh default; the XML constructor replaces it
     * with the parsed child.
     */
    private ParserJDBCDatabaseConfig databaseConfig = new ParserJDBCDatabaseConfig();

    protected JDBCParserCompanyConfig(String externalKey) {
        super(externalKey);
    }

    protected JDBCParserCompanyConfig(Company company) {
        super(company);
    }

    protected JDBCParserCompanyConfig(LNElement xmlElement) {
        super(xmlElement);
        // The element name must match the one written in fillXMLElement, or saved settings are not
        // read back.
        databaseConfig = new ParserJDBCDatabaseConfig(xmlElement.getChild("JDBCDatabaseConfig"));
    }

    public final void setDatabaseConfig(ParserJDBCDatabaseConfig databaseConfig) {
        this.databaseConfig = databaseConfig;
    }

    public final ParserJDBCDatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    protected abstract void doValidate2() throws ValidationException;

    @Override
    protected final void doValidate() throws ValidationException {
        // If the database configuration fails validation, the exception skips doValidate2.
        databaseConfig.validate();
        doValidate2();
    }

    protected abstract void fillXMLElement2(LNElement element);

    @Override
    protected final void fillXMLElement(LNElement element) {
        element.addChild(databaseConfig.getXMLElement("JDBCDatabaseConfig"));
        fillXMLElement2(element);
    }
}
