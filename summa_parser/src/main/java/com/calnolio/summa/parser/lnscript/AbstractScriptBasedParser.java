/*
 * Runs the script nodes of ETL processes around a database import: the parser gathers the nodes of
 * every process that the subclass lists, holds a server read lock on each while parsing, and
 * builds the import dialog from what those scripts need. The node views are cached in one set that
 * prepareParsing, cleanUp and createImportDialogPanelController all share. prepareParsing is
 * expected before cleanUp, which releases the locks. setupETL turns the chosen companies and the
 * configured time and adjustment levels into ETL parameter lists. Subclasses supply the parser
 * config, the process list and the workspace variable type.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.importconfiguration.ScriptInternalParameters;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.stagingarea.LNFWHImportType;
import com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserImportContext;
import com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserImportDialogPanelController;
import com.calnolio.summa.parser.util.AbstractSuSaParser;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelConfig;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.FileBasedETLProcessServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for parsers that load data from the database and use ETL scripts and programs to modify it
 */
public abstract class AbstractScriptBasedParser extends AbstractSuSaParser {

    /** use scripts (called ETL processes there) */
    private final boolean useScripts;
    /** Views of the script nodes of all ETL processes used */
    private final Set<IdentifiableView> scriptNodeViews = new HashSet<>();

    /**
     * When false, the dialog offers the company chooser and financial year options unconditionally
     * instead of deriving them from the scripts' internal parameters.
     */
    protected AbstractScriptBasedParser(boolean useScripts) {
        this.useScripts = useScripts;
    }

    @Override
    public void prepareParsing() throws ImportException {
        // Fills the cached set first (no-op when already filled), so the loop below locks every
        // node of every listed process.
        loadScriptNodes();
        //create a read lock for each script node
        for (IdentifiableView view : scriptNodeViews) {
            try {
                ServletAccess.get(ScriptNodeServlet.class).createScriptNodeReadLock(view.getObjectID());
            } catch (ServerAccessException e) {
                // The first node whose lock cannot be created aborts the import with the server
                // error wrapped.
                throw new ImportException(e);
            }
        }
    }

    @Override
    public void cleanUp() {
        //delete the read locks on the script nodes
        for (IdentifiableView view : scriptNodeViews) {
            try {
                ServletAccess.get(ScriptNodeServlet.class).deleteScriptNodeReadLock(view.getObjectID());
            } catch (ServerAccessException e) {
                // Errors are only shown, not thrown, so the loop goes on and the remaining nodes
                // still have their locks deleted.
                ServerAccessUIUtil.showErrorMessage(null, e);
            }
        }
    }

    @NotNull
    public final SuSaParser.ImportDialogPanelController createImportDialogPanelController() throws ImportException {
        LNFWHParserDimensionConfig dimensionConfig = getParserConfig().getDimensionConfig();
        // Needed here as well because the internal parameters below are computed from the node
        // views, and this method may run before prepareParsing.
        loadScriptNodes();

        InternalParameters internalParameters;
        // With scripts, the parameters come from the loaded nodes; without, from an empty name
        // array, whose result the flags below ignore anyway, since !useScripts forces both options
        // on.
        if (useScripts) {
            internalParameters = ScriptInternalParameters.getInternalParameters(scriptNodeViews);
        } else {
            internalParameters = ScriptInternalParameters.getInternalParameters(new String[0]);
        }

        //financial area check
        int dialogConfig = 0;
        // Flags are accumulated by addition and later tested with a bitwise AND at the company
        // check; the chooser is needed when scripts are off or they reference a financial area or
        // financial areas table.
        boolean needMultiCompanyChooser = !useScripts || internalParameters.containsFinancialArea() || internalParameters.containsFinancialAreasTable();
        if (needMultiCompanyChooser) {
            dialogConfig += DefaultImportDialogPanelConfig.TYPE_MULTI_COMPANY_CHOOSER;
        }
        //date check
        boolean needFinYearAndPeriod = !useScripts || internalParameters.containsDates();
        if (needFinYearAndPeriod) {
            dialogConfig += DefaultImportDialogPanelConfig.TYPE_FINANCIAL_YEAR_AND_BOOKING_PERIOD;
        }

        // DEFAULT import type gets the saldo-or-Verkehrszahlen selector; any other type only shows
        // its default import type.
        if (dimensionConfig.getImportType() == LNFWHImportType.DEFAULT) {
            dialogConfig += DefaultImportDialogPanelConfig.TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN;
        } else {
            dialogConfig += DefaultImportDialogPanelConfig.TYPE_SHOW_DEFAULT_IMPORT_TYPE;
        }

        // The all-time-levels period range is added in every case.
        dialogConfig += DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS_PERIOD_RANGE;

        DefaultImportDialogPanelConfig config = new DefaultImportDialogPanelConfig(dialogConfig);
        Company[] companies;
        // A null or empty activated-company array both become null, which the check below treats
        // as no companies.
        if (getParserConfig().getActivatedCompanies() != null && getParserConfig().getActivatedCompanies().length >= 1) {
            companies = getParserConfig().getActivatedCompanies();
        } else {
            companies = null;
        }

        config.setChoosableCompanies(companies);
        // Missing companies only fail when the chooser is part of the dialog; e.g. scripts on, no
        // financial area or areas table referenced, gives no chooser flag, so null companies pass.
        if ((dialogConfig & DefaultImportDialogPanelConfig.TYPE_MULTI_COMPANY_CHOOSER) != 0 && companies == null) {
            throw new ImportException(UIText.DE("Bitte legen Sie in der Konfiguration der Datenquelle mindestens einen Buchungskreis an!"));
        }
        config.setDefaultImportType(dimensionConfig.getImportType().getDefaultImportType());
        config.setMaxPeriodOfFiscalYear(getParserConfig().getBookingPeriodsPerYear());

        config.setTimeLevelList(dimensionConfig.getTimeLevelList());
        config.setAdjustmentLevelList(dimensionConfig.getAdjustmentLevelList());

        DefaultImportDialogPanelController lnFWHJDBCParserImportDialogPanelController = new DefaultImportDialogPanelController(getSuSaParserContext(), config);

        // The cast requires the import controller's context to be an LNFWHJDBCParserImportContext;
        // any other type throws ClassCastException.
        LNFWHJDBCParserImportContext lnFWHJDBCParserImportContext = (LNFWHJDBCParserImportContext) getImportController().getSuSaParserImportContext();
        // Wraps the generic dialog controller with the import context, the ETL process list and
        // the workspace variable type.
        return new LNFWHJDBCParserImportDialogPanelController(
                lnFWHJDBCParserImportDialogPanelController,
                lnFWHJDBCParserImportContext,
                getETLProcessList(),
                getWorkspaceSystemVariableType());
    }

    /**
     * Returns the variable type a variable to be set to the server workspace directory should have in the ETL process(es)
     */
    public abstract SystemVariableType getWorkspaceSystemVariableType();

    /**
     * get the parser config
     */
    protected abstract AbstractLNParserConfig getParserConfig();

    /**
     * Returns the list of dimension code choosable for the time level.
     *
     * @return time level list
     */
    protected List<String> getTimeLevelIDsList() {
        return getParserConfig().getDimensionConfig().getTimeLevelList();
    }

    /**
     * Returns the list of dimension code choosable for the adjustment level.
     *
     * @return option list
     */
    protected List<String> getAdjustmentLevelIDsList() {
        return getParserConfig().getDimensionConfig().getAdjustmentLevelList();
    }

    /**
     * get the list of views to the dynamic ETL process nodes used in the import process
     */
    protected abstract List<IdentifiableView> getETLProcessList();

    @NotNull
    protected ETLSetup setupETL(@NotNull LNFWHJDBCParserImportContext context) {
        // Each of the three lists holds one parameter per value, in source order, each with a null
        // comment.
        return new ETLSetup(createCompanyParameters(context), createTimeLevelParameters(), createAdjustmentLevelParameters());
    }

    /**
     * Loads all the dynamic ETL process nodes used in the import process into {@link #scriptNodeViews}
     */
    private void loadScriptNodes() throws ImportException {
        //read the script node views from the server, only if not loaded yet
        if (scriptNodeViews.isEmpty()) {
            // Nodes of all processes are merged into one set, with duplicates collapsing by
            // IdentifiableView equality. If a server call fails midway, the set is cleared so that
            // later calls reload the nodes of all processes.
            for (IdentifiableView view : getETLProcessList()) {
                try {
                    // Node lists are read per process by its object ID; a process that has no
                    // nodes adds nothing, so an all-empty result leaves the set empty and the next
                    // call queries the server again.
                    List<? extends IdentifiableView> nodes = ServletAccess.get(FileBasedETLProcessServlet.class).readScriptNodeList(view.getObjectID());
                    scriptNodeViews.addAll(nodes);
                } catch (ServerAccessException e) {
                    scriptNodeViews.clear();
                    throw new ImportException(e);
                }
            }
        }
    }

    @NotNull
    private List<ExecutionParameter.ValueAndCommentContainer> createCompanyParameters(@NotNull LNFWHJDBCParserImportContext context) {
        // Optional.stream yields zero or one array, so null companies give an empty list; e.g. two
        // companies give two parameters holding their data-source IDs in array order.
        return Optional.ofNullable(context.getCompanies())
                .stream()
                .flatMap(Arrays::stream)
                .map(Company::getIdInDataSource)
                .map(this::createParameter)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @NotNull
    private List<ExecutionParameter.ValueAndCommentContainer> createTimeLevelParameters() {
        // Values are taken from the dimension config via the overridable getter, keeping its
        // order.
        return getTimeLevelIDsList()
                .stream()
                .map(this::createParameter)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @NotNull
    private List<ExecutionParameter.ValueAndCommentContainer> createAdjustmentLevelParameters() {
        return getAdjustmentLevelIDsList()
                .stream()
                .map(this::createParameter)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @NotNull
    private ExecutionParameter.ValueAndCommentContainer createParameter(String value) {
        // The comment part of every generated parameter is null.
        return new ExecutionParameter.ValueAndCommentContainer(value, null);
    }


    /**
     * Holder for the three parameter lists built by setupETL; the private constructor leaves
     * setupETL as the only way to create one, and the accessors return the stored lists
     * themselves, not copies.
     */
    protected static final class ETLSetup {

        @NotNull
        public List<ExecutionParameter.ValueAndCommentContainer> companyList() {
            return companies;
        }

        @NotNull
        public List<ExecutionParameter.ValueAndCommentContainer> timeLevelList() {
            return timeLevels;
        }

        @NotNull
        public List<ExecutionParameter.ValueAndCommentContainer> adjustmentLevelList() {
            return adjustmentLevels;
        }

        private ETLSetup(@NotNull List<ExecutionParameter.ValueAndCommentContainer> companies,
                         @NotNull List<ExecutionParameter.ValueAndCommentContainer> timeLevels,
                         @NotNull List<ExecutionParameter.ValueAndCommentContainer> adjustmentLevels) {
            this.companies = companies;
            this.timeLevels = timeLevels;
            this.adjustmentLevels = adjustmentLevels;
        }

        private final List<ExecutionParameter.ValueAndCommentContainer> companies;
        private final List<ExecutionParameter.ValueAndCommentContainer> timeLevels;
        private final List<ExecutionParameter.ValueAndCommentContainer> adjustmentLevels;
    }
}
