/*
 * Company settings for the BBNed Oracle Financials JDBC parser. The only setting beyond the base
 * JDBC settings is the name of the view used for drill-down, which can be overridden in XML. The
 * resolved name is exported again.
 */
package com.calnolio.summa.parser.oraclefinancials.bbned;

import com.calnolio.lisa.util.ValidationException;
import com.calnolio.summa.parser.util.parserconfig.JDBCParserCompanyConfig;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class BBNedOracleFinancialsJDBCParserCompanyConfig extends JDBCParserCompanyConfig {

    private String drilldownViewName;

    BBNedOracleFinancialsJDBCParserCompanyConfig(LNElement config) {
        super(config);
        // The built-in view name is kept unless the attribute holds a non-null, non-empty value.
        this.drilldownViewName = "aggregate_owner.fc_drill_mv1_actcommit_new";
        String viewName = XMLUtil.getString(config, "tableName_DrilldownView");
        if (viewName != null && viewName.length() > 0) {
            this.drilldownViewName = viewName;
        }
    }

    /**
     * Adds no checks beyond those of the base class.
     */
    protected void doValidate2() throws ValidationException {
    }

    /**
     * Writes the resolved name, so the built-in default is exported explicitly.
     */
    protected void fillXMLElement2(LNElement configElement) {
        configElement.setAttribute("tableName_DrilldownView", XMLUtil.toString(this.drilldownViewName));
    }

    String getDrilldownViewName() {
        return this.drilldownViewName;
    }
}
