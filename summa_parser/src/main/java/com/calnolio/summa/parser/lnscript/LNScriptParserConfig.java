/*
 * Holds the configured ETL process view for script-based imports on top of the common parser
 * settings. The view is persisted as the properties etlProcessOID and etlProcessName: the context
 * constructor reads them back, toPersistent writes them, and loadData puts the view into the panel
 * model under DATA_SOURCE. getCompany resolves the data-source ID of the company for a booking
 * drill-down from the profitCenter dimension of the drill context.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;
import ln.base_util.StringUtil;

/**
 * configuration class for the client parser part
 */
public class LNScriptParserConfig extends AbstractLNParserConfig {

    /** model key of the configured ETL process */
    public static final String DATA_SOURCE = "dataSource";
    private IdentifiableView dataSourceView;

    /**
     * New empty configuration
     */
    public LNScriptParserConfig() {
    }

    public LNScriptParserConfig(SuSaParserAssignmentTableContext config) {
        super(config);
        String etlProcessOIDStr = config.getProperty("etlProcessOID");
        // A missing or empty OID leaves dataSourceView null.
        if (!StringUtil.isEmpty(etlProcessOIDStr)) {
            try {
                long etlProcessOID = Long.parseLong(etlProcessOIDStr);
                String etlProcessName = config.getProperty("etlProcessName");
                // The view is rebuilt from the stored OID and name, with URIPath.NIL as its path.
                dataSourceView = new IdentifiableView(etlProcessOID, Name.safeValueOf(etlProcessName), URIPath.NIL);
            } catch (NumberFormatException e) {
                // A non-numeric OID is only logged; the config is still created, with no data
                // source.
                Logger.fatal(e);
            }
        }
    }

    /**
     * get the dynamic ETL process configured in this parser config
     */
    public IdentifiableView getDataSource() {
        return dataSourceView;
    }

    @Override
    public SuSaParserAssignmentTableContext toPersistent() {
        SuSaParserAssignmentTableContext config = super.toPersistent();
        try {
            //save OID of the ETL process node
            if (dataSourceView != null) {
                // Properties are written only for a set view, so a config without one reloads with
                // a null view.
                config.setProperty("etlProcessOID", Long.toString(dataSourceView.getObjectID()));
                config.setProperty("etlProcessName", dataSourceView.getName());
            }
        } catch (NumberFormatException e) {
            throw e;
        }
        return config;
    }

    @Override
    public void loadData(PanelModel model) {
        super.loadData(model);
        // Puts the view even when it is null, so the panel shows no process selected.
        model.set(DATA_SOURCE, dataSourceView);
    }

    /**
     * Returns the data source ID of the company of the drilled-down booking.
     *
     * @param context drill-down context
     * @return externalID of company
     *
     * @throws ImportParseException if the company cannot be determined
     */
    public String getCompany(ExternalBookingDrillerContext context) throws
            ImportParseException {
        // drill-down into the balance is not possible if the default cost center was used for it
        if (context.isBalanceDrillDown() && getDimensionConfig().useDefaultCostCenterForBalance()) {
            // Fails only for balance drill-downs that used the default cost center and whose
            // profitCenter dimension is of the named business unit class.
            final IdentifiableView drilldownBC = context.getDimension("profitCenter");
            if (drilldownBC != null && drilldownBC.getDelegateClass().equals("com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit")) {
                throw new ImportParseException(UIText.DE("Der Drill-down kann nicht durchgeführt werden, "
                        + "weil beim Datenimport für die Bilanz die Einstellung 'Immer Standardkostenstelle verwenden (empfohlen)' gewählt wurde."));
            }
        }

        // Only the first profitCenter entry is used; its companyName attribute selects the
        // company.
        final ExternalBookingDrillerContext.DataSourceDimensionIterator it = context.getDataSourceDimensionIterator("profitCenter");
        if (it.hasNext()) {
            Company company = getCompanyConfigByName(it.next().getAttributeValue("companyName"));
            // An unknown company name, e.g. after the company configuration was changed, stops the
            // drill-down instead of returning null.
            if (company == null) {
                throw new ImportParseException(UITextBlock.DE("Der Drill-down kann nicht ausgeführt werden!"
                        + " Ggf. hat sich die Konfiguration des Buchungskreises geändert. Bitte führen Sie den Datenimport erneut durch!\n\n"
                        + "Wird danach diese Fehlermeldung erneut angezeigt, ist die Konfiguration des Skripts oder Programms f\u00fcr den Drill-down auf Buchungssatzebene fehlerhaft, da keine Variable f\u00fcr Buchungskreise definiert wurde. "
                                + "Bitte kontaktieren Sie Ihren Examplesoft-Consultant!"));
            }
            return company.getIdInDataSource();
        } else {
            // No profitCenter entries means no drill-down data was imported.
            throw new ImportParseException(UIText.DE("Der Drill-Down kann nicht ausgeführt werden, "
                    + "da beim Datenimport keine Drill-Down-Informationen eingelesen wurden. Bitte führen Sie den Datenimport erneut durch!"));
        }
    }
}
