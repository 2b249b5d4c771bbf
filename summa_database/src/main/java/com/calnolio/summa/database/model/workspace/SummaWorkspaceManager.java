/*
 * Workspace manager for the summa model. It writes the workspace tree to XML, reads it back,
 * checks where elements may be placed, and answers which permissions and users guard each
 * workspace section. createChildByXMLElement maps each XML element's type byte to a workspace
 * element or ledger. importXML picks the initializer for the file's version, then resets the root
 * name delegate, connects ledgers and lets service providers run their checks. Export always
 * writes version 2.4, which import reads back with the 2.3 reader. Section ids map to show and
 * edit permissions, and one id instead builds a table of users who hold a role.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.adam.database.model.workspace.TranslationWorkspaceElement;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.apps.YouniversalAppWorkspace;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.workspace.AbstractWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.sarah.database.model.workspace.elements.AppsWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.MyTasksWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.MyWatchesWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.elements.WorkspaceManagerWorkspaceElement;
import com.calnolio.sarah.database.service.XMLImportProviderService;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.apps.AppWorkspace;
import com.calnolio.summa.database.apps.ScriptAppWorkspace;
import com.calnolio.summa.database.model.balancedeltalegacy.DatabaseBalanceDeltaLegacyContext;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.balance.BalanceModelToGeneralLedgerLegacy;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.delta.DeltaModelToSubLedgerLegacy;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.statistic.StatisticModelToLedgerLegacy;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.LedgerFactory;
import com.calnolio.summa.database.model.financial.ledger.LedgerXMLImportConnector;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.datamodel.UserTreeDataNode;
import com.calnolio.user.shared.datamodel.role.useradministraton.UserAdministrationRole;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Text;
import ln.base_lang.ServiceProvider;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class SummaWorkspaceManager extends WorkspaceManager implements DefaultObjectGraphMember {

    /**
     * Version ids written by exportXML and accepted by importXML; any other id makes import throw.
     */
    private static String VERSION_1_1 = "1.1";
    private static String VERSION_2_0 = "2.0";
    private static String VERSION_2_1 = "2.1";
    private static String VERSION_2_2 = "2.2";
    private static String VERSION_2_3 = "2.3";
    private static String VERSION_2_4 = "2.4";

    /**
     * The single permission returned by getWriteAccessPermissions, shared by every instance;
     * Set.of makes it immutable, so callers cannot add to it.
     */
    private static Set<Permission> writeAccessPermissions;

    static {
        writeAccessPermissions = Set.of(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager);
    }

    public SummaWorkspaceManager(LogConstructorElement element) {
        super(element);
    }

    public SummaWorkspaceManager(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Unlike the two element constructors, this one also calls
     * DatabaseBalanceDeltaLegacyContext.initDatabaseLegacyContext after the base constructor has
     * run.
     */
    public SummaWorkspaceManager(long workspaceOID) {
        super(workspaceOID);

        DatabaseBalanceDeltaLegacyContext.initDatabaseLegacyContext();
    }

    @Override
    public FolderElement createChildByXMLElement(LNElement element) {
        // Reads the element's "type" attribute as a byte and picks the class to build. For
        // example, type 17 becomes a GeneralLedger, while 11, 12 and 2 go through the legacy
        // classes' createLedgerWorkspace factories instead of a constructor.
        byte typeCode = XMLUtil.getByte(element, "type");
        switch (typeCode) {
            case 55:
                return new AppsWorkspaceElement(element);
            case 53:
                return new MyWatchesWorkspaceElement(element);
            case 52:
                return new MyTasksWorkspaceElement(element);
            case 51:
                return new AppWorkspace(element);
            case 56:
                return new ScriptAppWorkspace(element);
            case 58:
                return new YouniversalAppWorkspace(element);
            case 49:
                return new TranslationWorkspaceElement(element);
            case 46:
                return new BIIntegrationWorkspaceElement(element);
            case 44:
                return new DeviantYearWorkspaceElement(element);
            case 43:
                return new CurrencyConversion2_0_WorkspaceElement(element);
            case 42:
                // Type 42 yields no element at all: null is returned here rather than being handed
                // to the base manager.
                return null;
            case 41:
                return new YearToDateWorkspaceElement(element);
            case 40:
                return new TransactionTypeWorkspaceElement(element);
            case 39:
                return new ValuationLevelWorkspaceElement(element);
            case 38:
                return new TimeLevelWorkspaceElement(element);
            case 37:
                return new LegalEntityPartnerWorkspaceElement(element);
            case 36:
                return new ConsolidationHierarchyWorkspaceElement(element);
            case 35:
                return new AccountHierarchyWorkspaceElement(element);
            case 34:
                return new ConsolidationAreaElementWorkspaceElement(element);
            case 33:
                return new LegalConsolidation1_0_WorkspaceElement(element);
            case 32:
                return new ScriptsWorkspaceElement(element);
            case 31:
                return new DataImportAccountingAreaWorkspaceElement(element);
            case 30:
                return new DataImportFWHWorkspaceElement(element);
            case 29:
                return new AccountingAreaWorkspaceElement(element);
            case 28:
                return new AuditTrailsWorkspaceElement(element);
            case 27:
                return new BookingRulesWorkspaceElement(element);
            case 26:
                return new JournalWorkspaceElement(element);

            // ledger related type codes
            case 17:
                return new GeneralLedger(element);
            case 11:
                return BalanceModelToGeneralLedgerLegacy.createLedgerWorkspace(element);
            case 18:
                return new SubLedger(element);
            case 12:
                return DeltaModelToSubLedgerLegacy.createLedgerWorkspace(element);
            case 2:
                return StatisticModelToLedgerLegacy.createLedgerWorkspace(element);
        }

        // Reached for every byte value without a case above, so codes not listed here are left to
        // the base manager.
        return super.createChildByXMLElement(element);
    }

    @Override
    public void validate(FolderElement folderElement, AbstractFolder targetFolder) {

        // Rejects a target outside the workspace folder types with a ClassCastException naming its
        // class, before the element itself is checked.
        if (!(targetFolder instanceof AbstractWorkspaceFolder))
            throw new ClassCastException(targetFolder.getClass().getName());

        // Only WorkspaceElement instances may be added; anything else raises a user-facing error
        // whose %1 placeholder is filled with the element's simple class name.
        if (!(folderElement instanceof WorkspaceElement))
            throw new IllegalUserActionException(UIText
                    .textDE("Das Element '%1' kann nicht hinzugefügt werden, da es weder ein gültiges Arbeitsbereich-Element, noch ein gültiger Arbeitsbereich-Ordner ist!")
                    .param("%1", Text.valueOf(folderElement.getClass().getSimpleName())).build());
    }

    @Override
    public void exportXML(XMLFileWriter writer) {
        // Export always stamps 2.4, so a file written here is read back by the 2.4 branch of
        // importXML.
        writer.setVersionID(VERSION_2_4);
        LNElement rootElement = writer.getLNRootElement();

        // Children are written in this order: root folder tree, task marker holder, then the
        // upload whitelist.
        rootElement.addChild(getRootFolder().getLNXMLElement("WorkspaceRootFolder"));
        rootElement.addChild(getTaskMarkerHolder().getLNElement("TaskMarkerHolder"));

        // Each whitelisted extension becomes its own FileExtension child holding the extension as
        // text; an empty whitelist still writes an empty UploadWhitelist element.
        LNElement fileExtensionsElement = new LNElement("UploadWhitelist");
        getUploadWhitelist()
                .forEach(fileExtension -> fileExtensionsElement.addChild(new LNElement("FileExtension")
                        .setText(fileExtension)));
        rootElement.addChild(fileExtensionsElement);
    }

    @Override
    public void importXML(XMLFileReader reader) {
        // Prepared before any part of the file is read; connectLedgers is only called after the
        // tree, the whitelist and the root name delegate are in place.
        LedgerXMLImportConnector.init();

        // Versions 2.4 and 2.3 share the 2.3 reader. Of all accepted versions, only 2.3, 2.2 and
        // 1.1 also register the name update finalizer; 2.4, 2.1 and 2.0 do not.
        if (VERSION_2_4.equals(reader.getVersionID())) {
            WorkspaceModelInitializer.importXMLVersion23(reader, this);
        } else if (VERSION_2_3.equals(reader.getVersionID())) {
            WorkspaceModelInitializer.importXMLVersion23(reader, this);
            WorkspaceModelInitializer.registerNameUpdateFinalizer();
        } else if (VERSION_2_2.equals(reader.getVersionID())) {
            WorkspaceModelInitializer.importXMLVersion22(reader, this);
            WorkspaceModelInitializer.registerNameUpdateFinalizer();
        } else if (VERSION_2_1.equals(reader.getVersionID()) || VERSION_2_0.equals(reader.getVersionID())) {
            WorkspaceModelInitializer.importXMLVersion20And21(reader, this);
        } else if (VERSION_1_1.equals(reader.getVersionID())) {
            WorkspaceModelInitializer_V1_1.initialize(reader, this);
            WorkspaceModelInitializer.registerNameUpdateFinalizer();
        } else {
            // An unknown or missing version id stops the import here, before the whitelist, root
            // name delegate or ledgers are touched.
            throw new IllegalArgumentException("Unexpected VersionID: " + reader.getVersionID());
        }

        WorkspaceModelInitializer.importUploadWhitelist(reader, this);
        // The initializer has just built the tree, so the root's name delegate is looked up again
        // in the new tree.
        initRootNameDelegate();

        LedgerXMLImportConnector.connectLedgers();

        // Providers come from ServiceProvider, with a ServiceLoader over this class's class loader
        // supplied as the alternative source. Each provider's doAdditionalImportChecks runs last,
        // once ledgers are connected.
        Iterator<XMLImportProviderService> xmlImportProviderServiceIterator =
                ServiceProvider.getServiceIteratorIfPresent(XMLImportProviderService.class,
                        () -> ServiceLoader.load(XMLImportProviderService.class, this.getClass().getClassLoader()));
        while (xmlImportProviderServiceIterator.hasNext()) {
            xmlImportProviderServiceIterator.next().doAdditionalImportChecks();
        }
    }

    /**
     * Gives a new model (no restore file part) the workspace tree the model's own oldest
     * initializer builds, in place of the empty root it starts with, and its general ledger (1700)
     * first in the reports folder, where that initializer reads a model's trees from.
     */
    public void initializeWithoutXML() {
        WorkspaceFolderRoot emptyRoot = getRootFolder();
        // Only a childless root is killed; a root that already has children is left in place, and
        // the initializer still runs.
        if (emptyRoot.getChildCount() == 0) {
            emptyRoot.killAnyway();
        }
        // The V1_1 initializer gets a bare WorkspaceManager element with no content, so it builds
        // the tree without any file data.
        WorkspaceModelInitializer_V1_1.initialize(new LNElement("WorkspaceManager"), this);
        initRootNameDelegate();
        // Index 2 is the third root child. The initializer must have created at least three
        // children, and that one must be an AbstractWorkspaceFolder, or this throws
        // IndexOutOfBoundsException or ClassCastException.
        LedgerFactory.createDefaultGeneralLedger((AbstractWorkspaceFolder) getRootFolder().getChildren().get(2));
    }

    @Override
    public SimpleTableReport getWorkspaceAuthorizedUsers(long workspaceOID) {
        // Passes an empty id, which equals none of the section ids and does not start with
        // AppSection_. The result therefore depends only on workspaceOID: a positive OID uses that
        // workspace's permissions, and zero or less ends in null.
        return getWorkspaceAuthorizedUsers("", workspaceOID);
    }


    @Override
    public SimpleTableReport getWorkspaceAuthorizedUsers(String id, long workspaceOID) {

        // This id bypasses permissions entirely and returns the table of users who hold a role.
        if ("userSection_".equals(id)) {
            return buildAuthorizedUsersReport();
        }

        Permission permissionCreate = getPermissionForSectionClassOrOID(id, workspaceOID, true);

        // A missing or NIL show permission ends with null, except for welcomeSection. That id is
        // not in the section mapping, so it still reaches getAuthorizedUsers with whatever the
        // workspace OID gave, possibly null.
        if (permissionCreate == null || permissionCreate.isNIL()) {
            if (!id.equals("welcomeSection")) {
                return null;
            }
        }
        // The second lookup with false fetches the edit-side permission for the same id.
        return getAuthorizedUsers(permissionCreate, getPermissionForSectionClassOrOID(id, workspaceOID, false));
    }

    @Override
    public Permission getPermissionForSectionClassOrOID(String id, long workspaceOID, boolean hasCreateOrShowPermission) {
        // Fixed section ids are checked first. Each returns its show permission when the flag is
        // true and its edit, modify or configure permission when false. Ids are compared exactly,
        // and a null id throws.
        if (id.equals("importFinancialWarehouseSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.ImportFWHPermissions.SHOW;
            return SummaPermissions.ImportFWHPermissions.EDIT;
        }

        if (id.equals("scriptSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.ScriptPermissions.SHOW_SCRIPTS;
            else return SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS;
        }

        if (id.equals("journal")) {
            if (hasCreateOrShowPermission) return SummaPermissions.BookingPermissions.SHOW_JOURNAL;
            else return SummaPermissions.BookingPermissions.MODIFY_B_ES;
        }

        if (id.equals("importCombinedSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.ImportPermissions.SHOW_IMPORT;
            else return SummaPermissions.ImportPermissions.REFRESH_IMPORT;
        }
        // This section has no edit-side permission, so false yields null.
        if (id.equals("accountViewSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.AccountPermissions.SHOW_ACCOUNTS;
            else return null;
        }

        if (id.equals("planningConfigKey")) {
            if (hasCreateOrShowPermission)
                return SummaPermissions.CounterBookingRulesPermissions.SHOW_COUNTER_BOOKING_RULES;
            else return SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES;
        }

        if (id.equals("consolidationSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION;
            else return SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS;
        }

        if (id.equals("consolidationCircleSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS;
            else return SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION;
        }

        if (id.equals("consolidationHierarchySection_")) {
            if (hasCreateOrShowPermission)
                return SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY;
            else return SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY;
        }

        if (id.equals("auditTrailSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE;
            else return SummaPermissions.AuditTrailPermissions.EDIT_AUDIT_TRAIL;
        }

        if (id.equals("legalEntityPartnerSection_")) {
            if (hasCreateOrShowPermission)
                return SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER;
            else return SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER;
        }

        if (id.equals("timeLevelSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.TimeLevelPermissions.SHOW_TIME_LEVELS;
            else return SummaPermissions.TimeLevelPermissions.CONFIGURE_TIME_LEVELS;
        }

        if (id.equals("valuationLevelSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS;
            else return SummaPermissions.ValuationLevelPermissions.MODIFY_VALUATION_LEVELS;
        }

        if (id.equals("transactionTypesSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES;
            else return SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES;
        }

        if (id.equals("yearToDateSection_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.YearToDatePermissions.SHOW_YEAR_TO_DATE_VALUES;
            else return SummaPermissions.YearToDatePermissions.MODIFY_YEAR_TO_DATE_VALUES;
        }

        if (id.equals("currency2Section_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.CurrencyPermissions.SHOW_CURRENCY;
            else return SummaPermissions.CurrencyPermissions.CONFIGURE_CURRENCIES;
        }

        if (id.equals("deviantYearSection_")) {
            if (hasCreateOrShowPermission)
                return SarahPermissions.PeriodicityPermissions.ShowPeriodicitiesPermission;
            else return SarahPermissions.PeriodicityPermissions.ModifyPeriodicities;
        }

        if (id.equals("attributesSection_")) {
            if (hasCreateOrShowPermission)
                return SarahPermissions.AttributePermissions.ShowAttributes;
            else return SarahPermissions.AttributePermissions.ModifyAttributes;
        }

        // Translation strings use the same permission for both flag values.
        if (id.equals("sourceCodeStringManager_")) {
            return TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION;
        }

        if (id.equals("workspaceManagerSection_")) {
            if (hasCreateOrShowPermission)
                return SarahPermissions.CustomizingPermissions.ShowWorkspaceManager;
            else return SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager;
        }

        if (id.equals("businessIntelligenceIntegration_")) {
            if (hasCreateOrShowPermission)
                return SarahPermissions.BIIntegrationPermission.SHOW_BI_INTEGRATION;
            else return SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION;
        }

        if (id.equals("_consolidatableElementHolderElement_")) {
            if (hasCreateOrShowPermission) return SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA;
            return SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA;
        }

        if (id.equals("appsSection_")) {
            if (hasCreateOrShowPermission) return SarahPermissions.AppsPermissions.SHOW_APPS;
            return SarahPermissions.AppsPermissions.MODIFY_APPS;
        }

        // App sections carry their workspace OID after the prefix; for example, AppSection_123
        // looks up workspace 123. A non-numeric remainder throws NumberFormatException.
        if (id.startsWith("AppSection_")) {
            long appWorkspaceOID = Long.parseLong(id.replace("AppSection_", ""));
            return getWorkspacePermission(appWorkspaceOID, hasCreateOrShowPermission);
        }

        // Any other id falls back to the workspace given by workspaceOID; zero or a negative OID
        // yields null.
        if (workspaceOID > 0) {
            return getWorkspacePermission(workspaceOID, hasCreateOrShowPermission);
        }

        return null;
    }

    @Override
    public @NotNull Set<Permission> getWriteAccessPermissions() {
        return SummaWorkspaceManager.writeAccessPermissions;
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> resultStings) {
        // nothing to add
    }

    private static int count = 0;

    /**
     * Walks the whole root tree and takes the first element whose class is exactly
     * WorkspaceManagerWorkspaceElement; subclasses are not accepted, because classes are compared
     * with ==. That element is set as the root folder's name delegate, so this must run after
     * every rebuild of the tree.
     */
    private void initRootNameDelegate() {
        IteratorUtil.FilterIterator<SearchElement> rootElementIterator = new IteratorUtil.FilterIterator<>(getRootFolder().getTreeIterator()) {
            @Override
            public boolean accept(SearchElement searchElement) {
                return searchElement.getClass() == WorkspaceManagerWorkspaceElement.class;
            }
        };

        getRootFolder().setNameDelegate((WorkspaceManagerWorkspaceElement) rootElementIterator.next());
    }

    /**
     * Resolves the OID through the current IdentifiableManager and casts the result to Workspace,
     * so an OID of another kind throws ClassCastException. The flag is inverted before it reaches
     * getPermission, so true here passes false there.
     */
    private Permission getWorkspacePermission(long workspaceOID, boolean hasCreateOrShowPermission) {
        return ((Workspace) IdentifiableManager.current().getIdentifiableThrowRuntimeException(workspaceOID)).getPermission(!hasCreateOrShowPermission);
    }

    /**
     * Builds one row per user whose administration role reports hasRole; users without a role are
     * skipped.
     */
    private SimpleTableReport buildAuthorizedUsersReport() {
        SimpleTableReport report = new SimpleTableReport();

        // Before the model is initialised, an empty report is returned without any column
        // structure.
        if (!ModelRoot.isModelInitialized()) {
            return report;
        }
        addAuthorizedUsersStructure(report);

        Iterator<User> userIterator = ModelRoot.current().getUserModel().getUserIterator();

        while (userIterator.hasNext()) {
            User user = userIterator.next();
            UserAdministrationRole userAdministrationRole = user.getUserAdministrationRole();

            if (userAdministrationRole.hasRole()) {
                UserTreeDataNode node = (UserTreeDataNode) user.getSessionUser().createTreeDataNode();
                SimpleTableReport.Row row = report.addRow();

                // A null link turns off the hyperlink on the name cell, through the last argument
                // below.
                String userOID = getUserHyperlinkURL(user);

                // name and symbol
                row.addValue(node.getNameData(), node.getSymbol(), userOID, userOID != null);

                // lastname
                if (node.getLastName() == null ||
                        "".equals(node.getLastName())) {
                    // Null and empty names both show as a dash, so every row keeps the same cell
                    // positions: name, last name, first name, TRUE, admin flag.
                    row.addValue("-");
                } else {
                    row.addValue(node.getLastName());
                }

                // firstname
                if (node.getFirstName() == null ||
                        "".equals(node.getFirstName())) {
                    row.addValue("-");
                } else {
                    row.addValue(node.getFirstName());
                }

                row.setKey("checked");
                // Every listed user gets TRUE in the fourth cell, since only users with a role
                // reach this point.
                row.addValue(Boolean.TRUE);

                // The fifth column is checked for administrative users and unchecked for the
                // others.
                report.setColumnKey(4, "checked");
                // Column index 4 is zero-based, so it is the fifth cell. The key is set again for
                // each listed user, and it is never set when no user is listed.
                row.addValue(Boolean.valueOf(userAdministrationRole.isAdministrativeUser()));
            }
        }
        return report;
    }
}
