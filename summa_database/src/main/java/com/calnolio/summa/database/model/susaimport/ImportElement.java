/*
 * Lets implementing folder elements of the import area default to the single edit-import write
 * permission, the same permission ImportConfigurationManager uses for itself.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;

public interface ImportElement extends FolderElement {

    Set<Permission> WRITE_PERMISSIONS = Set.of(SummaPermissions.ImportPermissions.EDIT_IMPORT);

    @NotNull
    @Override
    default Set<Permission> getWriteAccessPermissions() {
        return WRITE_PERMISSIONS;
    }
}
