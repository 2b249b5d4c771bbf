/*
 * Answers workspace permission queries by passing them straight to the workspace manager of the
 * current SummaRoot, adding no logic of its own.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.imdb.servlet.WorkspacePanelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.WorkspacePanelPermissionServlet;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkspacePanelPermissionServletImpl extends WorkspacePanelServlet implements WorkspacePanelPermissionServlet {
    @Override
    @Nullable
    public SimpleTableReport readWorkspaceAuthorizedUsers(String id, long classID) {
        return SummaRoot.current().getWorkspaceManager().getWorkspaceAuthorizedUsers(id, classID);
    }


    @Override
    @Nullable
    public Permission readPermissionForClassOrOID(@NotNull String operation, long oid, boolean useUnit) {
        // Both methods return null, as marked, whenever the workspace manager does; useUnit is
        // passed through unchanged.
        return SummaRoot.current().getWorkspaceManager().getPermissionForSectionClassOrOID(operation, oid, useUnit);
    }
}
