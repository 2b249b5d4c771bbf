/*
 * Builds a trial-balance document by running server-stored IDE programs against the user's import
 * settings. createImportDialogPanelController looks at the loaded app containers and the parser
 * configuration to decide which choosers the import dialog shows. parse takes the choices made in
 * that dialog and turns them into system variables. It then runs every container's program
 * headlessly through one shared LNProgramParserEngine and ScriptParserHandler, and finally
 * collects the document from the handler. Both entry points first call loadAppContainers, and the
 * fetched containers are cached on the instance.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.common.ide.dashboard.ConfigurableDataProvider;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.sections.importconfiguration.ProgramInternalParameters;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.apps.transformer.LNProgramParserEngine;
import com.calnolio.summa.parser.lnscript.LNScriptParserConfig;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.util.AbstractSuSaParser;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelConfig;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_log.Logger;

import calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine;
import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.DefaultConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemTableType;

import org.jetbrains.annotations.NotNull;

public class LNProgramSuSaParser extends AbstractSuSaParser {

    /**
     * Lazily created by getParserConfig and replaced or cleared by handleSetSuSaParserContext;
     * code that reads the field directly relies on an earlier getParserConfig call having filled
     * it.
     */
    private LNScriptParserConfig parserConfig;

    /**
     * Filled only by loadAppContainers; the dialog controller receives this same list instance.
     */
    private List<AppContainer> appContainers = new ArrayList<>();

    /**
     * Holds the last failure from loadAppContainers, so parse can turn it into an ImportException
     * instead of silently running zero programs.
     */
    private ServerAccessException appContainerLoadError;

    @NotNull
    @Override
    public SuSaParser.ImportDialogPanelController createImportDialogPanelController() throws ImportException {
        // A failed load leaves the list empty here, and the dialog is still built from whatever
        // parameters the empty list yields.
        loadAppContainers();

        InternalParameters internalParameters = ProgramInternalParameters.getInternalParametersFromAppContainers(appContainers);

        // Each chosen dialog feature adds its constant to this one int; for example, a program
        // that uses dates and a DEFAULT import type gets financial-year/period plus
        // saldo/Verkehrszahlen plus all-time-levels.
        int importDialogTypeFlag = 0;
        try {
            // The company chooser is needed only when some program reads a single financial area
            // or the financial-areas table, and in that case at least one activated company must
            // be configured.
            if (internalParameters.containsFinancialArea() || internalParameters.containsFinancialAreasTable()) {

                if (getParserConfig().getActivatedCompanies() == null || getParserConfig().getActivatedCompanies().length < 1) {
                    throw new ImportException(UIText.DE("Bitte geben Sie in der Konfiguration der Datenquelle mindestens einen Buchungskreis an!"));
                }
                importDialogTypeFlag += DefaultImportDialogPanelConfig.TYPE_MULTI_COMPANY_CHOOSER;
            }
        } catch (ImportException rethrow) {
            // Rethrows the same ImportException unchanged.
            throw wrapException(rethrow);
        }
        if (internalParameters.containsDates()) {
            importDialogTypeFlag += DefaultImportDialogPanelConfig.TYPE_FINANCIAL_YEAR_AND_BOOKING_PERIOD;
        }

        // Reads the field directly; earlier calls to getParserConfig, through loadAppContainers or
        // the branch above, are what fill it.
        LNFWHParserDimensionConfig dimensionConfig = parserConfig.getDimensionConfig();

        // A DEFAULT import type lets the user choose saldo or Verkehrszahlen, and any other type
        // only displays its default import type.
        if (dimensionConfig.getImportType() == LNFWHImportType.DEFAULT) {
            importDialogTypeFlag += DefaultImportDialogPanelConfig.TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN;
        } else {
            importDialogTypeFlag += DefaultImportDialogPanelConfig.TYPE_SHOW_DEFAULT_IMPORT_TYPE;
        }
        // The period range covering all time levels is always added, whatever the programs need.
        importDialogTypeFlag += DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS_PERIOD_RANGE;

        DefaultImportDialogPanelConfig dialogConfig = new DefaultImportDialogPanelConfig(importDialogTypeFlag);

        // Both a null array and an empty one are passed on as null, so the dialog is never offered
        // an empty company list.
        Company[] companies = null;
        if (getParserConfig().getActivatedCompanies() != null && getParserConfig().getActivatedCompanies().length >= 1) {
            companies = getParserConfig().getActivatedCompanies();
        }
        dialogConfig.setChoosableCompanies(companies);

        dialogConfig.setDefaultImportType(dimensionConfig.getImportType().getDefaultImportType());
        dialogConfig.setMaxPeriodOfFiscalYear(getParserConfig().getBookingPeriodsPerYear());

        // set dimension config information to dialogConfig
        dialogConfig.setTimeLevelList(dimensionConfig.getTimeLevelList());
        dialogConfig.setAdjustmentLevelList(dimensionConfig.getAdjustmentLevelList());

        // Wraps the default controller so that the per-program behaviour can see the same loaded
        // containers.
        return new LNProgramImportDialogPanelController(new DefaultImportDialogPanelController(getSuSaParserContext(), dialogConfig), appContainers);
    }

    @Override
    public SuSaDocument parse(ProcessLogger processLogger) throws ImportException, UserAbortedException {
        loadAppContainers();
        // Stops before any program runs if the container list could not be fetched from the
        // server.
        if (appContainerLoadError != null) {
            throw new ImportException(LNException.getMessageDataFrom(appContainerLoadError));
        }

        // The cast assumes the controller was built by createImportDialogPanelController, whose
        // controller supplies this context type.
        LNProgramParserImportContext importContext = (LNProgramParserImportContext) getImportController().getSuSaParserImportContext();
        DefaultImportContext rawImportContext = importContext.getImportContext();

        Company[] companies = rawImportContext.getCompanies();
        // One handler and engine are shared by all containers, so bookings from every program end
        // up in the same document.
        ScriptParserHandler scriptParserHandler = new ScriptParserHandler(parserConfig, rawImportContext, companies);
        LNProgramParserEngine engine = new LNProgramParserEngine(scriptParserHandler, parserConfig);

        // The period fields are set before calculateDateFrom and calculateDateTo, which come next
        // in the chain, so those calculations can use the chosen fiscal year and periods.
        ConfigurableSystemVariables systemVariables = new DefaultConfigurableSystemVariables()
                .setImportType(ExecutionParameter.getImportTypeString(rawImportContext.getImportType()))
                .setPeriodFrom(rawImportContext.getFirstPeriod())
                .setPeriodTo(rawImportContext.getLastPeriod())
                .setFiscalYear(rawImportContext.getYear())
                .calculateDateFrom()
                .calculateDateTo()
                .setTimeLevelTable(ProgramInternalParameters
                        .wrapInScriptTable(parserConfig.getDimensionConfig().getTimeLevelList().stream(),
                                SystemTableType.TIME_LEVELS.getMetaData()))
                .setValuationLevelTable(ProgramInternalParameters
                        .wrapInScriptTable(parserConfig.getDimensionConfig().getAdjustmentLevelList().stream(),
                                SystemTableType.VALUATION_LEVELS.getMetaData()));
        try {
            // A single selected company is exposed as the financial-area variable, and the full
            // selection is exposed as a table; either one may be absent.
            if (rawImportContext.getCompany() != null) {
                systemVariables.setFinancialArea(rawImportContext.getCompany().getIdInDataSource());
            }
        } catch (ServerAccessException rethrow) {
            throw wrapException(rethrow);
        }
        try {
            if (rawImportContext.getCompanies() != null) {
                systemVariables.setFinancialAreaTable(ProgramInternalParameters
                        .wrapInScriptTable(Arrays.stream(rawImportContext.getCompanies())
                                        .map(Company::getIdInDataSource),
                                SystemTableType.FINANCIAL_AREAS.getMetaData()));
            }
        } catch (ServerAccessException rethrow) {
            throw wrapException(rethrow);
        }


        // Programs run one after another in list order and share systemVariables; the first
        // failure aborts the whole import.
        for (AppContainer appContainer : appContainers) {
            try {
                // In silent mode a null UI context is passed, so reading the resource has no
                // window to attach to.
                IDEProgram ideProgram = (IDEProgram) ResourceManager.getInstance().readResource(getImportController().isSilent() ?
                        null : getImportController().getUiContext(), appContainer.getBlueprint(), ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);

                // Each program is started and shut down before engine.finishExecution closes that
                // run, so every container's output is finished before the next container starts.
                ideProgram.start(createRuntimeEnvironment(processLogger, ideProgram, engine, importContext, appContainer.getModuleMap(), systemVariables))
                        .shutdown();

                engine.finishExecution();
            } catch (ServerAccessException | IOException | LicenseException | IDEProgramExecutionException e) {
                // The error is logged to the process log as well, because the ImportException
                // carries only the message data.
                processLogger.logError(e);
                throw new ImportException(LNException.getMessageDataFrom(e));
            }
        }
        try {
            // Debit/credit bookings are finished only once, after all programs have run, and only
            // when the dimension config asks for that transformation.
            if (parserConfig.getDimensionConfig().tranformDebKredValues()) {
                scriptParserHandler.finishDebKredBookings();
            }
        } catch (ServerAccessException rethrow) {
            throw wrapException(rethrow);
        }

        // The parser passes itself in, so the finished document is built with a reference to this
        // parser.
        return scriptParserHandler.getCompleteSuSaDocument(this);
    }

    @Override
    public String toString() {
        return SuSaParserMetaInfo.LN_PROGRAM_PARSER_META_INFO.getNameTranslated();
    }

    /**
     * Builds a headless environment: dashboards and form panels use HEAD_LESS handlers, and the
     * data provider is tied to this program and its module map with the shared system variables.
     */
    private RuntimeEnvironment createRuntimeEnvironment(ProcessLogger processLogger, IDEProgram program, ExecutionEngine engine, LNProgramParserImportContext context, Map<Name, Int32> moduleMap, ConfigurableSystemVariables systemVariables) throws ImportParseException {
        SummaClientEnvironmentConfiguration environmentConfiguration = new SummaClientEnvironmentConfiguration();
        ExecutableIDEExternalAccessManager accessManager = new ExecutableIDEExternalAccessManager(environmentConfiguration);

        ConfigurableDataProvider dataProvider = context.createDataProvider(program, moduleMap);
        dataProvider.useConfigurableSystemVariables(systemVariables);

        return new RuntimeEnvironment(
                accessManager, getCommunicationHandler(), new DialogExecutionConfiguration(program.getFileHeader()),
                dataProvider, DashboardHandler.HEAD_LESS, FormPanelHandler.HEAD_LESS, processLogger, engine, null, false);
    }

    private IDECommunicationHandler getCommunicationHandler() {
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }

    @Override
    protected void handleSetSuSaParserContext(SuSaParserAssignmentTableContext context) {
        // A null context clears the config, and the next getParserConfig call rebuilds it from the
        // current parser context.
        parserConfig = context == null ? null : new LNScriptParserConfig(context);
    }

    /**
     * Package-private accessor that creates the config on first use from the current parser
     * context.
     */
    LNScriptParserConfig getParserConfig() {
        if (parserConfig == null) {
            parserConfig = new LNScriptParserConfig(this.getSuSaParserContext());
        }
        return parserConfig;
    }

    private void loadAppContainers() {
        // Fetches only while the list is empty, so a failed or empty fetch is attempted again on
        // the next call, and a successful one is reused.
        if (appContainers.isEmpty()) {
            IdentifiableView dataSource = getParserConfig().getDataSource();
            // Clears any earlier error, so a retry that succeeds no longer blocks parse.
            appContainerLoadError = null;

            try {
                List<AppContainer> retrievedContainers = ServletAccess.get(SuSaImportPanelServlet.class).
                        readProgramContainerList(dataSource.getObjectID());
                appContainers.addAll(retrievedContainers);
            } catch (ServerAccessException e) {
                // The error is shown to the user, or shown with no UI context in silent mode, and
                // also logged as fatal; the call itself does not throw.
                ServerAccessUIUtil.showErrorMessage(getImportController().isSilent() ? null : getImportController().getUiContext(), e);
                Logger.fatal(e);
                appContainerLoadError = e;
            }
        }
    }

    // Returns the given exception unchanged so it can be rethrown.
    private static <T extends Exception> T wrapException(T e) {
        return e;
    }

}
