/*
 * Adapts external expenses project nodes to the generic facts handling under the
 * "externalexpenses" category. Read and modify permissions, the workspace OID and the workspace
 * name all come from the project's tree, and the license module is always ADAM. The project has no
 * attributables: no dimension type, an empty identifiable iterator and supportsAttributables
 * returning false. checkAccessibility with a boolean flag enforces the node type and, when asked,
 * the same read rule that ExternalExpensesReadFactsHandler applies.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.adam.database.model.externalexpensesproject.ExternalExpensesProjectNode;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ObjectHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

/**
 * Facts handler for project objects from the 'externalexpenses' category.
 */
public class ProjectHandler extends FactsHandler<ExternalExpensesProjectNode> {

    public ProjectHandler() {
        super(Set.of());
    }

    @Override
    protected LicenseModule getLicenseModule(Identifiable identifiable) {
        return LicenseModule.ADAM;
    }

    /**
     * Modify uses the tree permission with true, and read uses it with false. The asserts on a
     * null tree only run when assertions are enabled; otherwise a null tree fails with a
     * NullPointerException on the next call.
     */
    @Override
    protected Permission getModifyPermission(ExternalExpensesProjectNode element) {
        Tree tree = element.getTree();
        assert tree != null;
        return tree.getPermission(true);
    }

    @Override
    protected Permission getReadPermission(ExternalExpensesProjectNode element) {
        Tree tree = element.getTree();
        assert tree != null;
        return tree.getPermission(false);
    }

    /**
     * The workspace is the tree the project belongs to, so its OID is the project's tree OID.
     */
    @Override
    public long getWorkspaceOID() {
        return getElement().getTreeOID();
    }

    /**
     * These three overrides agree: with no dimension type and no attributable support there is
     * nothing to enumerate, hence the empty iterator.
     */
    @Override
    protected AttributableDimensionType getAttributableDimensionType() {
        // Project doesn't have attributables.
        return null;
    }

    @Override
    protected Iterator<? extends Identifiable> getAllIdentifiables() {
        return Collections.emptyIterator();
    }

    @Override
    protected boolean supportsAttributables() {
        return false;
    }

    @Override
    @NotNull
    public Data getWorkspaceName() {
        Tree tree = getElement().getTree();
        assert tree != null;
        return tree.getWorkspaceName();
    }

    @Override
    public String getCategory() {
        // This category string matches the one named in the type error of checkAccessibility.
        return "externalexpenses";
    }

    @Override
    protected ExternalExpensesProjectNode checkAccessibility(Identifiable identifiable, boolean checkPermissions)
    throws LNActionException {
        // The type check always runs, even when checkPermissions is false; only the permission
        // part is skipped.
        if (!(identifiable instanceof final ExternalExpensesProjectNode materialsProjectNode)) {
            throw LNActionException
            .createInternalError(UIText.textDE("Das Element mit der OID '%1' ist kein Projekt in der Kategorie 'externalexpenses'. Bitte geben Sie eine OID für ein Projekt in der Kategorie 'externalexpenses' an!")
            .param("%1", identifiable.getObjectID())
            .build());
        }

        // When permissions are checked, requires either the permission to read all projects
        // or read permission on the project's tree.
        if (
            checkPermissions &&
            !SecurityManager.current().hasPermission(SarahPermissions.READ_ALL_PROJECTS) &&
            !SecurityManager.current().hasPermission(
                    SarahPermissions.TreePermissions.create(materialsProjectNode.getTreeOID(), false)
                )
            ) {
            // Reached only when checking is requested and the user has neither READ_ALL_PROJECTS
            // nor read permission on the tree.
            throw LNActionException
            .createInternalError(UIText.textDE("Sie haben nicht die Berechtigung das Objekt '%1' zu sehen!")
            .param("%1", materialsProjectNode.getObjectID())
            .build());
        }

        return materialsProjectNode;
    }

    @Override
    protected ExternalExpensesProjectNode checkAccessibility(Identifiable identifiable, ObjectHandler.PermissionCheckType permissionCheck)
    throws LNActionException {
        // The PermissionCheckType variant adds nothing and defers to the superclass.
        return super.checkAccessibility(identifiable, permissionCheck);
    }
}
