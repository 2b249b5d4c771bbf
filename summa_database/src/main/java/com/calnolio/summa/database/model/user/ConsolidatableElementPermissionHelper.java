package com.calnolio.summa.database.model.user;

import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElementWithoutChildren;

import java.util.List;
import java.util.function.Predicate;

/**
 * Static helpers only; the private constructor rejects even reflective instantiation.
 */
class ConsolidatableElementPermissionHelper {

    private ConsolidatableElementPermissionHelper() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * Helper method to apply a permission to a consolidatableElement.
     *
     * @param <T>                        {@link ConsolidatableElement} type
     * @param consolidatableElement      the element the permission is applied to
     * @param consolidatableElementPermission The permission for the {@link ConsolidatableElement}
     * @param permissionStore            the permission store to check against
     * @param category                   the category key
     * @param alreadyHasCategoryAccess   Predicate that returns true iff the {@link ConsolidatableElement} already has the required category permission.
     * @param permissions                fetchedPermissions
     */
    static <T extends ConsolidatableElement<T>> void applyPermission(final T consolidatableElement, final Permission consolidatableElementPermission, PermissionStore permissionStore, final String category,
                                                                     Predicate<T> alreadyHasCategoryAccess, final List<Permission> permissions) {
        // A missing element or permission is a silent no-op, so nothing is added to permissions.
        if (consolidatableElement == null || consolidatableElementPermission == null) {
            return;
        }

        UserRQLUtil.applyPermissionIfAllowed(permissionStore, consolidatableElementPermission,
                permissionFor(consolidatableElement, consolidatableElementPermission, category, alreadyHasCategoryAccess), permissions);
    }

    /**
     * Returns the permission for the {@link ConsolidatableElement}.
     *
     * If the element already has the category access, the category permission is returned; otherwise an element
     * permission is returned, where elements without children get the include-children variant of READ and WRITE.
     *
     * @param consolidatableElement considering {@link ConsolidatableElement} Type
     * @param consolidatableElementPermission The permission for the {@link ConsolidatableElement}
     * @param category the category key
     * @param alreadyHasCategoryAccess  Predicate that returns true iff the {@link ConsolidatableElement} already has the required category permission.
     * @return the permission for the element.
     */
    private static <T extends ConsolidatableElement<T>> ln.base_data.permission.Permission permissionFor(
            T consolidatableElement, final Permission consolidatableElementPermission, String category, Predicate<T> alreadyHasCategoryAccess) {
        // Category-wide access wins over element access, so no per-element entry is created for
        // such elements.
        if (alreadyHasCategoryAccess.test(consolidatableElement)) {
            return UserRQLFactory.categoryAccess(consolidatableElementPermission, category);
        } else {
            long consolidatableElementOID = consolidatableElement.getObjectID();
            Permission negotiatedPermission = consolidatableElementPermission;
            // Elements without children are widened to the include-children variant. For example,
            // READ becomes READ_INCLUDE_CHILDREN. NONE and values that already include children
            // pass through unchanged.
            if (consolidatableElement instanceof ConsolidatableElementWithoutChildren) {
                if (consolidatableElementPermission == Permission.WRITE) {
                    negotiatedPermission = Permission.WRITE_INCLUDE_CHILDREN;
                } else if (consolidatableElementPermission == Permission.READ) {
                    negotiatedPermission = Permission.READ_INCLUDE_CHILDREN;
                }
            }
            return UserRQLFactory.elementCategoryAccess(consolidatableElementOID, negotiatedPermission, category);
        }
    }
}
