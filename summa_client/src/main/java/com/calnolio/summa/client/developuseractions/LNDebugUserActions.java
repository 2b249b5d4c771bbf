/*
 * Builds the developer debug menu as a UserActionList that mixes single actions with titled
 * sub-lists: value benchmarks, transient and client caches, Excel, repair, database tools, UI
 * sandbox, and a GroupReport sub-list. The GroupReport actions come from plugin factories. These
 * are discovered once, when the class is initialised, and kept in a static list shared by all
 * instances. Each call to getUserActionList builds new action objects bound to this instance's
 * UIContext. Outside a development environment the returned list is empty.
 */
package com.calnolio.summa.client.developuseractions;

import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.debug.application.ApplicationStatusUserAction;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.development.DevelopmentServiceUtil;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.summa.client.developuseractions.fico3.HistoricalRateCalculationTestUserAction;
import com.calnolio.summa.client.developuseractions.fico3.MasterDataActorTestUserAction;
import com.calnolio.summa.client.developuseractions.groupreport.DebugActionProviderService;
import com.calnolio.summa.client.developuseractions.supportuseractions.AnalyseDatabaseUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.AnalyseValuesUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.BookingAnalyseUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.BreakDownDiffUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.ChangeDeviantYearUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.DebugSarahReimportUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.FindMissingCarriedForwardAccountsUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.ReopenClosedBusinessEventUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.ReopenClosedSuSaImportUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.SectionRowCounterUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.teamvisuals.DebugShowAbortablePleaseWaitUserAction;
import com.calnolio.summa.client.developuseractions.supportuseractions.teamvisuals.DebugShowSimplePleaseWaitDialogUserAction;
import com.calnolio.summa.client.serveraccess.LimitClientCacheUserAction;
import com.calnolio.summa.client.serveraccess.PrintClientCacheUserAction;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_lang.ServiceProvider;

public final class LNDebugUserActions implements LNMenuController {

    /**
     * Written only by the static initializer and read afterwards. Every menu build applies each
     * factory once to produce a new action.
     */
    private final static List<Function<UIContext, AbstractUserAction>> debugUserActionFactories
            = new ArrayList<>();

    static {
        // Pins the ServiceLoader to the class loader that loaded NodeMetaInfo, so discovery does
        // not depend on the calling thread's context class loader.
        Supplier<Iterable<DebugActionProviderService>> noLeakLoader = () ->
                ServiceLoader.load(DebugActionProviderService.class, NodeMetaInfo.class.getClassLoader());
        // Each provider's factory collection is appended in iterator order, and that order becomes
        // the order of entries in the GroupReport sub-list.
        Iterator<DebugActionProviderService> iter = ServiceProvider.getServiceIteratorIfPresent(DebugActionProviderService.class, noLeakLoader);
        while (iter.hasNext()) {
            DebugActionProviderService service = iter.next();
            debugUserActionFactories.addAll(service.getDebugUserActions());
        }
    }

    private final UIContext uiContext;

    public LNDebugUserActions(UIContainer parentUiContainer) {
        // Only the UIContext is kept; every action created later is bound to it.
        this.uiContext = parentUiContainer.getUIContext();
    }

    public UserActionList getUserActionList() {
        UserActionList list = new UserActionList();

        // The environment is checked before anything is built, so outside development no action
        // objects are created at all.
        if (!DevelopmentServiceUtil.isDevelopmentEnvironment()) {
            return list;
        }

        list.addSeparator();

        // The order of these add and addChildren calls is the order in which entries appear in the
        // menu.
        list.addChildren(benchmarkActions());
        list.addChildren(transientCacheActions());
        list.addChildren(excelActions());
        list.addChildren(clientCacheActions());
        list.addChildren(organisationElementRepairActions());

        list.add(new ToggleBoolinatorAction(uiContext));

        list.add(new ServerSideTransientCachingAction(uiContext));
        list.add(new ParallelValueFetchAction(uiContext));
        list.add(new ChangeEventsForOidAction(uiContext));

        // Sub-list contents come from the helper methods below. Some of those repeat the
        // development check before adding entries.
        list.addChildren(databaseAdjustmentActions(uiContext));

        list.add(new GenerateComplexMultidimensionalTreeUserAction(uiContext));
        list.add(new GeneratePseudoData(uiContext));
        list.add(new GenerateRandomCommentsUserAction(uiContext));
        list.add(new CreateRandomChangeEventsAction(uiContext));
        list.add(new CreateIDECapableTreeUserAction(uiContext));

        // Contains one entry per discovered plugin factory, and is empty if no provider was found.
        list.addChildren(groupReportActions());
        list.add(new FindRestUriPathUserAction(uiContext));

        list.addChildren(databaseAnalysisActions(uiContext));

        list.add(new SectionRowCounterUserAction(uiContext));

        list.add(new UIDebugUserAction(uiContext));
        list.add(new ApplicationStatusUserAction(uiContext));
        list.add(new DebugSarahReimportUserAction(uiContext));

        list.addChildren(uiSandboxActions(uiContext));

        list.add(new MasterDataActorTestUserAction(uiContext));
        list.add(new HistoricalRateCalculationTestUserAction(uiContext));

        return list;
    }

    /**
     * Applies each factory afresh, so this sub-list never shares action instances between menu
     * builds.
     */
    private UserActionList groupReportActions() {
        final UserActionList list = new UserActionList(UIText.GLOBAL("GroupReport"), Symbol.BII_CUBES);
        for (Function<UIContext, AbstractUserAction> userActionFactory : debugUserActionFactories) {
            list.add(userActionFactory.apply(uiContext));
        }
        return list;
    }

    /**
     * Fill and Compare are always present. The automatic-tests report and its separator are added
     * only in a development environment.
     */
    private UserActionList excelActions() {
        UserActionList list = new UserActionList(UIText.GLOBAL("Excel"));
        list.add(new FillExcelUserAction(uiContext));
        list.add(new CompareExcelUserAction(uiContext));

        if (DevelopmentServiceUtil.isDevelopmentEnvironment()) {
            list.addSeparator();
            list.add(new GenerateAutomaticTestsExcelReportUserAction(uiContext));
        }

        return list;
    }

    private UserActionList transientCacheActions() {
        UserActionList list = new UserActionList(UIText.GLOBAL("Transient Cache"));
        // The servlet call is only captured here and runs when the ServerRunAction executes, so
        // building the menu makes no server access.
        ServerAccessRunnable operation = () ->
                ServletAccess.get(DevelopActionsServlet.class)
                        .executeWritingClearTransientCaches();
        list.add(new ServerRunAction(uiContext, Text.valueOf("Clear Transient Caches"), operation));
        list.add(new ShowTransientCacheAction(uiContext));
        list.add(new ManageTransientCacheSizesAction(uiContext));
        return list;
    }

    private UserActionList benchmarkActions() {
        UserActionList list = new UserActionList(UIText.GLOBAL("Wertanfrage"));
        list.add(new RecordAccountValuesAction(uiContext));
        // The plain constructor comes first, followed by four variants with growing sets of
        // Options. Each combination is a separate menu entry.
        list.add(new BenchmarkValuesUserAction(uiContext));
        list.add(new BenchmarkValuesUserAction(uiContext,
                BenchmarkValuesUserAction.Options.ALL_POSITIONS,
                BenchmarkValuesUserAction.Options.ALL_CONSOLIDATION_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_DELTA));
        list.add(new BenchmarkValuesUserAction(uiContext,
                BenchmarkValuesUserAction.Options.ALL_POSITIONS,
                BenchmarkValuesUserAction.Options.ALL_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_GROUPS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_DELTA));
        list.add(new BenchmarkValuesUserAction(uiContext,
                BenchmarkValuesUserAction.Options.ALL_POSITIONS,
                BenchmarkValuesUserAction.Options.ALL_ACCOUNTS,
                BenchmarkValuesUserAction.Options.ALL_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_CONSOLIDATION_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_DELTA));
        list.add(new BenchmarkValuesUserAction(uiContext,
                BenchmarkValuesUserAction.Options.ALL_POSITIONS,
                BenchmarkValuesUserAction.Options.ALL_ACCOUNTS,
                BenchmarkValuesUserAction.Options.ALL_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_CONSOLIDATION_ACCOUNTING_AREAS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_GROUPS,
                BenchmarkValuesUserAction.Options.ALL_VALUATION_LEVEL_DELTA));
        return list;
    }

    private UserActionList clientCacheActions() {
        UserActionList list = new UserActionList(UIText.GLOBAL("Client Cache"));
        list.add(new LimitClientCacheUserAction(uiContext));
        list.add(new PrintClientCacheUserAction(uiContext));
        return list;
    }

    /**
     * The uiContext parameter hides the field of the same name. getUserActionList passes that same
     * field value in.
     */
    private UserActionList databaseAnalysisActions(UIContext uiContext) {
        UserActionList list = new UserActionList(UIText.GLOBAL("Datenbankanalyse-Tools"));

        list.add(new AnalyseDatabaseUserAction(uiContext));
        list.add(new AnalyseValuesUserAction(uiContext));
        list.add(new BookingAnalyseUserAction(uiContext));
        list.add(new FindMissingCarriedForwardAccountsUserAction(uiContext));
        list.add(new BreakDownDiffUserAction(uiContext));

        return list;
    }

    private UserActionList organisationElementRepairActions() {
        UserActionList list = new UserActionList(UIText.GLOBAL("Organisationselemente reparieren"));
        // The entry labelled as analysis-only passes false with no presentation type. The two
        // repair entries pass true together with the PresentationType named in their label.
        list.add(new RepairOrganisationElementAction(uiContext, Text.valueOf("nur Analyse"), false, null));
        list.add(new RepairOrganisationElementAction(uiContext, Text.valueOf("reparieren über Aufriss '-'"), true, PresentationType.NONE));
        list.add(new RepairOrganisationElementAction(uiContext, Text.valueOf("reparieren über Aufriss 'individuelle Hierarchie'"), true, PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY));
        return list;
    }

    /**
     * Entries are added only in a development environment; otherwise this sub-list stays empty.
     */
    private UserActionList databaseAdjustmentActions(UIContext uiContext) {
        final UserActionList list = new UserActionList(UIText.DE("Datenbankanpassung durchführen"));
        if (DevelopmentServiceUtil.isDevelopmentEnvironment()) {
            list.add(new ChangeDeviantYearUserAction(uiContext));
            list.add(new ReopenClosedBusinessEventUserAction(uiContext));
            list.add(new ReopenClosedSuSaImportUserAction(uiContext));
        }
        return list;
    }

    /**
     * Like the database adjustment list, this one is filled only in a development environment.
     */
    private UserActionList uiSandboxActions(UIContext uiContext) {
        final UserActionList list = new UserActionList(UIText.DE("UI-Sandbox"));
        if (DevelopmentServiceUtil.isDevelopmentEnvironment()) {
            list.add(new DebugShowSimplePleaseWaitDialogUserAction(uiContext));
            list.add(new DebugShowAbortablePleaseWaitUserAction(uiContext));
        }
        return list;
    }

}
