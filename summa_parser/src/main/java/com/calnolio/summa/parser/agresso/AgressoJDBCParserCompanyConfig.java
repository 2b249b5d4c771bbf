/*
 * Holds the Agresso-specific table and attribute names of one company configuration on top of the
 * JDBC settings of the base class. The constructor reads them from the XML element after the base
 * constructor has run, and fillXMLElement2 writes them back under the same attribute names, so
 * reading and writing must keep these names in step. The row loaders read the values through the
 * package-private getters to build their queries.
 */
package com.calnolio.summa.parser.agresso;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Konfigurationsklasse für eine bestimmte Paketanbindung vom Typ Agresso (JDBC)
 */
public class AgressoJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

	/* zusätzliche Felder */

	private String accountsTableName = "aglaccounts"; // Kontenstammtabelle
	private String costCentreTableName = "agldescription"; // Kostenstellenstamm (für die Bezeichnungen)
	private String profitCenterAttributeId = "C1"; // Attribut-ID der Kostenstellen in der Bezeichnungstabelle
	private String transactionsTableName = "agltransact"; // Transaktionsdatentabelle

	AgressoJDBCParserCompanyConfig(LNElement element) {
		super(element);

		// Each field's initial value is replaced unconditionally by what XMLUtil.getString returns
		// for its attribute, so the initialisers do not act as fallbacks here.
		accountsTableName = XMLUtil.getString(element, "tableName_SachkontenStamm");
		costCentreTableName = XMLUtil.getString(element, "tableName_KostenstellenStamm");
		transactionsTableName = XMLUtil.getString(element, "tableName_Einzeltransaktionen");
		// The master loader uses this as the attribute_id filter on the cost-centre description
		// table.
		profitCenterAttributeId = XMLUtil.getString(element, "fieldValue_profitCenterAttributeID");
	}

	/** {@inheritDoc} */
	@Override
	protected void doValidate2() throws ValidationException {
	}

	/** {@inheritDoc} */
	@Override
	protected void fillXMLElement2(LNElement element) {
		// Unternehmensspezifische Daten
		element.setAttribute("tableName_SachkontenStamm", XMLUtil.toString(accountsTableName));
		element.setAttribute("tableName_KostenstellenStamm", XMLUtil.toString(costCentreTableName));
		element.setAttribute("tableName_Einzeltransaktionen", XMLUtil.toString(transactionsTableName));
		element.setAttribute("fieldValue_profitCenterAttributeID", XMLUtil.toString(profitCenterAttributeId));
	}

	String getAccountsTableName() {
		return accountsTableName;
	}

	String getCostCentreTableName() {
		return costCentreTableName;
	}

	String getTransactionsTableName() {
		return transactionsTableName;
	}

	String getProfitCenterAttributeId() {
		return profitCenterAttributeId;
	}

}
