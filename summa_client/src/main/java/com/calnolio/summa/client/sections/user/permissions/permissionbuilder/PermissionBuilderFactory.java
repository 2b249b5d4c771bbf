/*
 * Keeps the list of workspace permission builders and picks the one for a given tree node. It is
 * an application component: createApplicationComponentBuilder registers it, getInstance looks it
 * up, and executeStart fills the list. getPermissionBuilder therefore only finds builders once the
 * component has started. Lookup takes the node's section key and returns the first registered
 * builder whose key prefix begins that key.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.SummaPermissions;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import ln.application.AbstractApplicationComponent;
import ln.application.Application;
import ln.application.ApplicationComponentID;
import ln.application.spi.ApplicationComponentBuilder;
import ln.application.spi.DefaultApplicationComponentBuilder;

import org.jetbrains.annotations.Nullable;

/**
 * Creates and holds all PermissionBuilders
 */
public class PermissionBuilderFactory extends AbstractApplicationComponent {

    private static final ApplicationComponentID componentId = ApplicationComponentID.createWithApplicationComponentClass(PermissionBuilderFactory.class);
    /**
     * Filled only in executeStart; registration order decides which builder wins when several
     * prefixes match a key.
     */
    private final List<WorkspacePermissionBuilder> permissionBuilders = new ArrayList<WorkspacePermissionBuilder>();

    private PermissionBuilderFactory() {
        super();
    }

    public static ApplicationComponentBuilder createApplicationComponentBuilder() {
        // Passes the private constructor as the factory, so instances are only created through the
        // application framework.
        return new DefaultApplicationComponentBuilder(componentId, false, PermissionBuilderFactory::new);
    }

    public static PermissionBuilderFactory getInstance() {
        return (PermissionBuilderFactory) Application.getApplicationComponent(componentId);
    }

    @Nullable
    public WorkspacePermissionBuilder getPermissionBuilder(TreeDataNode node) {
        final String sectionKey = getSectionKey(node);
        if (sectionKey == null) {
            return null;
        }
        for (final WorkspacePermissionBuilder subSystemPermissionsBuilder : permissionBuilders) {
            // Uses startsWith, not equals: a builder covers every section whose key begins with
            // its prefix, and the loop stops at the first hit.
            if (sectionKey.startsWith(subSystemPermissionsBuilder.getKeyPrefix())) {
                return subSystemPermissionsBuilder;
            }
        }
        return null;
    }

    /**
     * Specialised builders come first, then DefaultPermissionBuilders that only attach a user
     * object. Because lookup returns the first match, a new prefix that begins with an existing
     * one must be registered before it to take effect.
     */
    @Override
    protected void executeStart() {
        permissionBuilders.add(new JournalPermissionBuilder());
        permissionBuilders.add(new ConsolidatedStatementPermissionBuilder());
        permissionBuilders.add(new ImportPermissionBuilder());
        permissionBuilders.add(new ScriptSectionPermissionBuilder());
        permissionBuilders.add(new ConsolidationPermissionBuilder());
        permissionBuilders.add(new AttributePermissionBuilder());
        permissionBuilders.add(new WorkspaceManagerPermissionBuilder());
        permissionBuilders.add(new AuditTrailWorkspacePermissionBuilder());

        permissionBuilders.add(new DefaultPermissionBuilder("planningConfigKey",
                new SummaPermissions.CounterBookingRulesPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("timeLevelSection_",
                new SummaPermissions.TimeLevelPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("importFinancialWarehouseSection_",
                new SummaPermissions.ImportFWHPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("currency2Section_",
                new SummaPermissions.CurrencyPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("consolidationHierarchySection_",
                new SummaPermissions.ConsolidationHierarchyPermissions()));
        // This section gets a single Permission constant as its user object instead of a
        // permissions object.
        permissionBuilders.add(new DefaultPermissionBuilder("accountViewSection_",
                SummaPermissions.AccountPermissions.SHOW_ACCOUNTS));
        permissionBuilders.add(new DefaultPermissionBuilder("valuationLevelSection_",
                new SummaPermissions.ValuationLevelPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("deviantYearSection_",
                new SarahPermissions.PeriodicityPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("consolidationCircleSection_",
                new SummaPermissions.LegalConsolidationPermissions()));
        // The consolidation-area builder exists only when the license enables this feature;
        // otherwise nodes with that key get no builder.
        if (getAccessBridge().getLicense().isFIConsolidation_2_Enabled()) {
            permissionBuilders.add(new DefaultPermissionBuilder("_consolidatableElementHolderElement_",
                    new SummaPermissions.ConsolidatonAreaPermissions()));
        }
        permissionBuilders.add(new DefaultPermissionBuilder("legalEntityPartnerSection_",
                new SummaPermissions.LegalEntityPartnerPermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("transactionTypesSection_",
                new SummaPermissions.TransactionTypePermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("yearToDateSection_",
                new SummaPermissions.YearToDatePermissions()));
        permissionBuilders.add(new DefaultPermissionBuilder("businessIntelligenceIntegration_",
                new SarahPermissions.BIIntegrationPermission()));
        permissionBuilders.add(new DefaultPermissionBuilder("appsSection_",
                new SarahPermissions.AppsPermissions()));
    }

    @Override
    protected void executePrepareStop() {
        // NOOP
    }

    @Override
    protected void executeStop() {
        // NOOP
    }

    @Nullable
    private String getSectionKey(TreeDataNode node) {
        // Only a WorkspaceElementTreeDataNode carries a section class; any other node, or one
        // without a section class, yields null.
        if ((Object) node instanceof WorkspaceElementTreeDataNode) {
            final SectionClass sectionClass = ((WorkspaceElementTreeDataNode) (Object) node).getSectionClass();
            if (sectionClass != null) {
                return sectionClass.getKey();
            }
        }
        return null;
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the access bridge inside AccessController.doPrivileged, so under a security
        // manager the lookup runs with this class's own permissions rather than those of its
        // callers.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
