/*
 * Builds the runtime environment in which a drill-down script program runs, with headless
 * dashboard and form handlers. The short overload creates new configurable system variables and
 * marks the call as coming from the dashboard. That makes the long overload fill the booking
 * period, fiscal year, company and a combination table from the context. The script name, module
 * map, configurables and boolean flags are then bundled into system variable information for the
 * data provider. The caller's engine is passed into the environment unchanged.
 * buildCombinationTable turns each data source combination of the context into numbered rows of
 * the COMBINATIONS system table.
 */
package com.calnolio.summa.parser.apps.drilldown;

import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.summa.parser.lnscript.LNScriptParserConfig;
import com.calnolio.summa.parser.util.DefaultCombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.VarChar;
import ln.base_locale.BaseLocaleManager;

import calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine;
import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.DefaultConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemTableType;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Enthält utility-Funktionen für das Programm-Drill-Down.
 */
public class ProgramDrillDownUtil {

    /**
     * Befüllt die systemVariablen
     */
    public static RuntimeEnvironment createRuntimeEnvironment(ExternalBookingDrillerContext context, ProcessLogger pl, IDEProgram program, ExecutionEngine engine, Map<Name, Int32> values, SystemVariableType... types) throws ImportParseException {
        DefaultConfigurableSystemVariables configurables = new DefaultConfigurableSystemVariables();
        // With new configurables and isUsedFromDashboard set to true, this path always fills the
        // period, company and combination table.
        return createRuntimeEnvironment(context, pl, program, engine, values, configurables, true, types);
    }

    /**
     * Erstellt ein RuntimeEnvironment für das Programm-Drill-Down
     *
     * @param context       - Context der globalen Buchungsvariablen
     * @param pl            - ProcessLogger
     * @param program       - Programm, für das die Umgebung erstellt wird
     * @param engine        - ExecutionEngine für das Drilldown verhalten
     * @param values        - Modul-Map
     * @return Das RuntimeEnvironment für das Programmdrilldown
     *
     * @throws ImportParseException
     */
    public static RuntimeEnvironment createRuntimeEnvironment(ExternalBookingDrillerContext context, ProcessLogger pl, IDEProgram program, ExecutionEngine engine, Map<Name, Int32> values, ConfigurableSystemVariables configurables, boolean isUsedFromDashboard, SystemVariableType... types) throws ImportParseException {

        // The config wraps the context's parser context and supplies both the company and the
        // dimension selection used below.
        LNScriptParserConfig config = new LNScriptParserConfig(context.getParserContext());

        ExecutableIDEExternalAccessManager externalAccessManager = new ExecutableIDEExternalAccessManager(new SummaClientEnvironmentConfiguration());


        // Wenn das Drilldown-Skript von der Client-UI gestartet wird, dann fülle auch die SystemVariables der Buchungsperiode.
        if (isUsedFromDashboard) {
            try {
                // Both period bounds take the month of the booking month, so a booking month in
                // March gives period 3 to 3, with that month's year as the fiscal year.
                configurables
                        .setPeriodFrom(context.getBookingMonth().getMonthOfYear())
                        .setPeriodTo(context.getBookingMonth().getMonthOfYear())
                        .setFiscalYear(context.getBookingMonth().getYear())
                        .calculateDateFrom()
                        .calculateDateTo()
                        .setFinancialArea(config.getCompany(context))
                        .setCombinationTable(buildCombinationTable(context, config));
            } catch (ImportParseException ex) {
                throw ex;
            }
        }

        // The script name is the program header's name formatted with the data format context and
        // converted to a VarChar; types become the boolean system variables set for the run.
        SummaClientSystemVariableInformation systemVariableInformation = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder().setScriptName(
                (VarChar) VarChar.TYPE.convert(program.getFileHeader().getProgramName().format(BaseLocaleManager.getDataFormatContext()))).setModuleMap(values).setConfigurableVariables(configurables).setSetBoolTypes(types).build();

        // The data provider resolves nodes of the program's own project and receives the system
        // variable information built above.
        IDEDashboardDataProvider dataAccess = new IDEDashboardDataProvider(program.getProjectNode(), new DefaultCachedNodeResolver(), systemVariableInformation);
        
        // Dashboard and form panels both use their HEAD_LESS handlers, and the caller's engine
        // decides the drill-down behaviour the script sees.
        return new RuntimeEnvironment(externalAccessManager, getCommunicationHandler(), new DialogExecutionConfiguration(program.getFileHeader()), dataAccess, DashboardHandler.HEAD_LESS, FormPanelHandler.HEAD_LESS, pl, engine, null, false);
    }

    private static IDECommunicationHandler getCommunicationHandler() {
        // Taken from the shared application component instance each time an environment is built.
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }

    
    /**
     * Erzeuge eine ScriptTable in welche alle relevanten Dimensionen eingetragen werden.
     * 
     * @throws ImportParseException 
     */
    @SuppressWarnings("unchecked")
    private static ScriptTable buildCombinationTable(ExternalBookingDrillerContext context, LNScriptParserConfig config) throws ImportParseException {
        ScriptTable table = new ScriptTable();
        // Each row follows the COMBINATIONS metadata: column 0 is the combination number, column 1
        // the dimension code, and column 2 the value from the data source.
        table.setMetaData(SystemTableType.COMBINATIONS.getMetaData()); 

        //Hier wird darüber iteriert, welche dimensionen in der combTab vertreten waren.
        int i = 0;
        // The raw casts let the results be read with these element types; the unchecked warning
        // they cause is suppressed on the method.
        List<DimensionContainer> selectedDimensions = (List) config.getDimensionConfig().getDimensionList();
        Set<ExternalBookingDrillerContext.DataSourceCombination> allDataSourceDimensions = (Set) context.getAllDataSourceDimensions(new DefaultCombinationAlreadyHandledChecker());
        for (ExternalBookingDrillerContext.DataSourceCombination dataSourceComb : allDataSourceDimensions) {
            // Combinations are numbered from 1 in the set's iteration order, and all rows of one
            // combination share that number. For two combinations with three matching dimensions
            // each, the dimension rows are numbered 1, 1, 1, 2, 2, 2, plus any DataLevel and
            // AdjustmentLevel rows.
            i++;
            for (DimensionContainer id : selectedDimensions) {
                // Only dimensions selected in the parser config produce rows.
                if (!id.isSelected()) {
                    continue;
                }
                ExternalBookingDrillerContext.DataSource ds = id.getDimension().getDataSource(dataSourceComb);
                if (ds == null) {
                    continue; //Wenn für eine ausgewählte Dimension kein DataSource vorhanden ist.
                }
                MutableInputDataRow combinationTableRow = new MutableInputDataRow(SystemTableType.COMBINATIONS.getMetaData());
                combinationTableRow.set(0, i);
                combinationTableRow.set(1, id.getCode());

                TechnicalConfig tc = ds.getTechnicalConfig();                
                // With a technical config, the value comes from a dimension-specific attribute;
                // without one, or for other dimensions, the data source's own name is used. For
                // example, a GL_ACCOUNT source with a technical config writes its baseAccountNr
                // attribute into column 2.
                if (tc != null) {
                    switch (id.getDimension()) {
                        case GL_ACCOUNT:
                            combinationTableRow.set(2, ds.getAttributeValue("baseAccountNr"));
                            break;
                        case COST_CENTER:
                            combinationTableRow.set(2, ds.getAttributeValue("profitCenterNr"));
                            break;
                        case TRANSACTION_TYPE:
                            combinationTableRow.set(2,  ds.getAttributeValue("transactionTypeName"));
                            break;
                        case LEGAL_ENTITY_PARTNER:
                            combinationTableRow.set(2,  ds.getAttributeValue("legalEntityPartnerNr"));
                            break;
                        default:
                            combinationTableRow.set(2,  ds.getNameInDataSource());
                            break;
                            
                    }
                } else {
                    combinationTableRow.set(2,  ds.getNameInDataSource());
                }
                
                table.add(combinationTableRow);
            }
            // Füge - ähnlich zu den bisherigen behandelten Dimensionslevel-Ids - auch die Zeitabgrenzungsnummer mit der 
            // Dimension "DataLevel" ein.
            ExternalBookingDrillerContext.DataSource timeLevelDS = dataSourceComb.getTimeLevelDataSource();
            // The DataLevel row is added only when the time level source has a technical config;
            // the source itself must not be null, or a NullPointerException is thrown here.
            if (timeLevelDS.getTechnicalConfig() != null) {
                MutableInputDataRow combinationTableRow = new MutableInputDataRow(SystemTableType.COMBINATIONS.getMetaData());
                combinationTableRow.set(0, i);
                combinationTableRow.set(1, "DataLevel");
                combinationTableRow.set(2, timeLevelDS.getAttributeValue("timeLevelID"));
                table.add(combinationTableRow);
            }
            
            // Füge auch die Bewertungsart mit der Dimension "AdjustmentLevel" ein.
            ExternalBookingDrillerContext.DataSource valuationLevelDS = dataSourceComb.getValuationLevelDataSource();
            // The same rule applies here: the AdjustmentLevel row needs a technical config, and
            // the valuation level source must not be null.
            if (valuationLevelDS.getTechnicalConfig() != null) {
                MutableInputDataRow combinationTableRow = new MutableInputDataRow(SystemTableType.COMBINATIONS.getMetaData());
                combinationTableRow.set(0, i);
                combinationTableRow.set(1, "AdjustmentLevel");
                combinationTableRow.set(2, valuationLevelDS.getAttributeValue("valuationLevelID"));
                table.add(combinationTableRow);
            }
        }
        // An empty combination set gives a table that has its metadata set but no rows.
        return table;
    }

}
