/*
 * Turns a permission store's grants into lazy iterators of response rows, one row per granted
 * element. Each row is built by a caller-supplied TriFunction from the element, the enum
 * Permission level and the names of the groups granting it. Accounting areas, the consolidatable
 * hierarchy and consolidation areas share one scheme: the first permission of the category decides
 * the branch, and an all-object grant expands to every element of the matching source. Without
 * such a grant, each permission yields one row. Account hierarchies, data levels and valuation
 * levels go through objectPermissions, which filters permissions by element type first. Rows are
 * built inside next(), so lookups and group-name resolution happen only as the caller iterates.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevelElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.user.shared.permission.ParentUserGroupsPermissionStoresOwner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ln.base_data.text.Name;
import ln.base_util.IteratorUtil;

/**
 * Helper class to gather all the permissions for Account Areas, the consolidatable hierarchy and Consolidation Areas, and
 * those for account hierarchies, data levels and valuation levels
 */
class AllConsolidatablesPermissionsHelper {

    /**
     * Only the first permission of the category is inspected. If it is an all-object grant, any
     * further permissions of the category are ignored, and every accounting area and consolidation
     * accounting area is reported with that first permission's write and children flags.
     */
    static <T> Iterator<T> accountingAreas(final TriFunction fillResponse, PermissionStore permissionStore) {
        Iterator<ln.base_data.permission.Permission> accountingAreaAccessPermissions = permissionStore.getPermissionIterator("AccountingAreaAccessPermission");
        boolean hasAccountingAreaAccessPermission = accountingAreaAccessPermissions.hasNext();

        if (!hasAccountingAreaAccessPermission) {
            // A store without any permission of this category yields no rows rather than an error.
            return IteratorUtil.getEmptyIterator();

        } else {

            ln.base_data.permission.Permission accountingAreaPermission = accountingAreaAccessPermissions.next();

            if (accountingAreaPermission.isAllObjectPermission()) {

                return iteratorFromElements(fillResponse, SummaRoot.current().getAccountingAreaFacade().getAccountingAreasAndConsolidationAccountingAreas(), accountingAreaPermission, permissionStore);
            } else {

                // A fresh iterator is fetched because next() above already consumed the first
                // permission; reusing the old iterator would drop that first grant from the rows.
                return iteratorFromPermissions(fillResponse, permissionStore.getPermissionIterator("AccountingAreaAccessPermission"),
                        ln.base_data.permission.Permission::getObjectID,
                        ln.base_data.permission.Permission::isWritePermission, ln.base_data.permission.Permission::isChildrenIncluded, permissionStore);
            }
        }
    }

    /**
     * Same scheme as accountingAreas, except that an all-object grant expands to the sortable
     * children of the organisation element root rather than to a facade list. getRoot() must
     * return an OrganisationElement for the cast to succeed.
     */
    static <T> Iterator<T> consolidatableHierarchy(final TriFunction fillResponse, PermissionStore permissionStore) {
        Iterator<ln.base_data.permission.Permission> consolidatableHierarchyPermissions = permissionStore.getPermissionIterator("ConsolidatableHierarchyAccessPermission");
        boolean hasConsolidatableHierarchyAccessPermission = consolidatableHierarchyPermissions.hasNext();

        if (!hasConsolidatableHierarchyAccessPermission) {
            return IteratorUtil.getEmptyIterator();

        } else {
            ln.base_data.permission.Permission accountingAreaPermission = consolidatableHierarchyPermissions.next();

            if (accountingAreaPermission.isAllObjectPermission()) {
                OrganisationElement consolidatableHierarchyRoot = (OrganisationElement) SummaRoot.current().getOrganisationElementFacade().getRoot();

                return iteratorFromElements(fillResponse, consolidatableHierarchyRoot.getChildParentSupport().getSortableChildren().iterator(), accountingAreaPermission, permissionStore);

            } else {

                return iteratorFromPermissions(fillResponse, permissionStore.getPermissionIterator("ConsolidatableHierarchyAccessPermission"),
                                               ln.base_data.permission.Permission::getObjectID,
                                               ln.base_data.permission.Permission::isWritePermission, ln.base_data.permission.Permission::isChildrenIncluded, permissionStore);
            }
        }
    }

    /**
     * Same scheme again; here an all-object grant expands to every group returned by the group
     * facade.
     */
    static <T> Iterator<T> consolidationAreas(final TriFunction fillResponse, PermissionStore permissionStore) {
        Iterator<ln.base_data.permission.Permission> consolidationAreaPermissions = permissionStore.getPermissionIterator("ConsolidationAreaAccessPermission");
        boolean hasConsolidationAreaAccessPermission = consolidationAreaPermissions.hasNext();

        if (!hasConsolidationAreaAccessPermission) {
            return IteratorUtil.getEmptyIterator();

        } else {

            ln.base_data.permission.Permission consolidationAreaPermission = consolidationAreaPermissions.next();

            if (consolidationAreaPermission.isAllObjectPermission()) {

                return iteratorFromElements(fillResponse, SummaRoot.current().getGroupFacade().getGroups(), consolidationAreaPermission, permissionStore);

            } else {

                return iteratorFromPermissions(fillResponse, permissionStore.getPermissionIterator("ConsolidationAreaAccessPermission"),
                        ln.base_data.permission.Permission::getObjectID,
                        ln.base_data.permission.Permission::isWritePermission, ln.base_data.permission.Permission::isChildrenIncluded, permissionStore);
            }
        }
    }

    /**
     * One entry per account hierarchy (financial position model) the store lets see or change.
     */
    static <T> Iterator<T> accountHierarchies(final TriFunction fillResponse, PermissionStore permissionStore) {
        // Each permission maps to its own object ID. Only those whose ID resolves to a
        // FinancialPositionModelRQLCapable survive the filter in objectPermissions.
        return objectPermissions(fillResponse, permissionStore, FinancialPositionModelRQLCapable.class,
                ln.base_data.permission.Permission::getObjectID, SummaPermissions.HierarchyPermissions.CATEGORY_HIERARCHY_VIEW_PERMISSIONS);
    }

    /**
     * One entry per data level the store grants access to; the permission on all of them is listed on the time level
     * root, as the user's permission table shows it.
     */
    static <T> Iterator<T> dataLevels(final TriFunction fillResponse, PermissionStore permissionStore) {
        // Example: an object permission for ID 500 resolves to 500, while an all-object permission
        // resolves to 1202 whatever its own object ID is. Either one is kept only if the resulting
        // ID resolves to an RQLTimeLevelElement.
        return objectPermissions(fillResponse, permissionStore, RQLTimeLevelElement.class,
                permission -> permission.isAllObjectPermission() ? 1202L : permission.getObjectID(),
                SummaPermissions.CATEGORY_TIME_LEVEL_ACCESS_AND_CONFIGURE_PERMISSION);
    }

    /**
     * One entry per valuation level delta and valuation level group the store grants access to; the permissions on all
     * deltas and on all groups are listed on their root folders (1127, 1126), as the user's permission table shows them.
     */
    static <T> Iterator<T> valuationLevels(final TriFunction fillResponse, PermissionStore permissionStore) {
        // The conditional is evaluated in order: a non-all-object permission keeps its object ID,
        // and an all-object permission of the delta category resolves to 1127. An all-object
        // permission of the only other category passed here, the group category, resolves to 1126.
        return objectPermissions(fillResponse, permissionStore, RQLValuationLevelNode.class,
                permission -> !permission.isAllObjectPermission() ? permission.getObjectID()
                        : SummaPermissions.CATEGORY_VALUATION_LEVEL_DELTA_ACCESS_PERMISSION.equals(permission.getCategory()) ? 1127L : 1126L,
                SummaPermissions.CATEGORY_VALUATION_LEVEL_DELTA_ACCESS_PERMISSION, SummaPermissions.CATEGORY_VALUATION_LEVEL_GROUP_ACCESS_PERMISSION);
    }

    /**
     * The object permissions of the categories, the store's own and those of its groups, whose element (resolveOID) is
     * of the element type; permissions of elements no longer there are left out.
     */
    private static <T> Iterator<T> objectPermissions(final TriFunction fillResponse, final PermissionStore permissionStore, final Class<?> elementType,
                                                     final Function<ln.base_data.permission.Permission, Long> resolveOID, final String... categories) {
        final IdentifiableManager identifiableManager = IdentifiableManager.current();
        final List<ln.base_data.permission.Permission> permissions = new ArrayList<>();
        // Permissions are collected eagerly, categories in the given order and within each
        // category in the store's order. The list is therefore complete before the lazy iterator
        // is built; no de-duplication step is applied.
        for (String category : categories) {
            permissionStore.getPermissionIterator(category).forEachRemaining(permission -> {
                // Only object-ID and all-object permissions count.
                // getIdentifiableOptional(...).orElse(null) turns a missing element into null, and
                // isInstance(null) is false. As a result, permissions for absent elements or for
                // elements of another type are dropped here.
                if ((permission.isObjectIDPermission() || permission.isAllObjectPermission())
                        && elementType.isInstance(identifiableManager.getIdentifiableOptional(resolveOID.apply(permission)).orElse(null))) {
                    permissions.add(permission);
                }
            });
        }
        // resolveOID is applied again in next(), so it must map a permission to the same ID both
        // times. The filter above ensures that this ID resolved to an element of the right type
        // when the list was built.
        return iteratorFromPermissions(fillResponse, permissions.iterator(), resolveOID, ln.base_data.permission.Permission::isWritePermission,
                ln.base_data.permission.Permission::isChildrenIncluded, permissionStore);
    }

    /**
     * hasNext and next delegate straight to the given iterator, so the result is single-use and
     * advances that iterator. The three functions let callers decide how the object ID, the write
     * flag and the children flag are read from each permission.
     */
    private static <T> Iterator<T> iteratorFromPermissions(final TriFunction fillResponse, final Iterator<ln.base_data.permission.Permission> permissions,
                                                 final Function<ln.base_data.permission.Permission, Long> resolveOID,
                                                 final Function<ln.base_data.permission.Permission, Boolean> resolveHasWriteAccess,
                                                 final Function<ln.base_data.permission.Permission, Boolean> resolveChildrenIncluded,
                                                 final PermissionStore permissionStore) {
        // The manager is captured when the iterator is created, so every lookup in next() uses
        // this manager even if the current one changes later.
        final IdentifiableManager identifiableManager = IdentifiableManager.current();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return permissions.hasNext();
            }

            @Override
            public T next() {
                ln.base_data.permission.Permission permission = permissions.next();
                // Precondition: the store must be a ParentUserGroupsPermissionStoresOwner. The
                // cast runs inside next(), once per row.
                Iterator<Name> groupNames = UserRQLUtil.getGroupNamesGranting(permission, (ParentUserGroupsPermissionStoresOwner) permissionStore);
                // UserRQLUtil.resolvePermission combines the write and children flags into the
                // enum Permission passed to fillResponse. The result is cast to T, the caller's
                // row type.
                return (T) fillResponse.apply(identifiableManager.getIdentifiableThrowRuntimeException(resolveOID.apply(permission)),
                        UserRQLUtil.resolvePermission(resolveHasWriteAccess.apply(permission), resolveChildrenIncluded.apply(permission)), groupNames);
            }
        };
    }

    /**
     * Pairs every element of workspaceElements with the single permission given, so all rows carry
     * the same level and the same granting groups. Like iteratorFromPermissions, the result is
     * lazy and single-use.
     */
    private static <T> Iterator<T> iteratorFromElements(final TriFunction fillResponse, final Iterator<? extends Identifiable> workspaceElements,
                                                        final ln.base_data.permission.Permission permission, final PermissionStore permissionStore) {
        final IdentifiableManager identifiableManager = IdentifiableManager.current();
        return new Iterator<T>() {

            @Override
            public boolean hasNext() {
                return workspaceElements.hasNext();
            }

            @Override
            public T next() {

                // Group names depend only on the permission but are resolved anew for each
                // element. This gives every row its own iterator instead of one shared iterator
                // that an earlier row may already have consumed.
                Iterator<Name> groupNames = UserRQLUtil.getGroupNamesGranting(permission, (ParentUserGroupsPermissionStoresOwner) permissionStore);
                // The element is looked up again by its object ID through the captured manager, so
                // fillResponse receives the manager's instance for that ID.
                return (T) fillResponse.apply(identifiableManager.getIdentifiableThrowRuntimeException(workspaceElements.next().getObjectID()),
                        UserRQLUtil.resolvePermission(permission.isWritePermission(), permission.isChildrenIncluded()),
                        groupNames);
            }
        };
    }

    /**
     * Operation interface that takes a resource, a permission and the names of the granting groups and returns an operation result.
     */
    @FunctionalInterface
    interface TriFunction<T, I extends Identifiable> {
        /**
         * Permission here is the enum Permission of this package, not the
         * ln.base_data.permission.Permission type used for the store's entries.
         */
        T apply(I resource, Permission permission, Iterator<Name> groupNames);
    }
}
