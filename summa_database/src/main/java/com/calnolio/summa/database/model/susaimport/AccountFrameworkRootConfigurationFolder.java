/*
 * Root folder holding account framework configurations. Writes require only the
 * EDIT_ACCOUNT_FRAMEWORK permission. Configurations loaded from XML are built as AccountFramework
 * instances, and the folder reports root list index 4.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class AccountFrameworkRootConfigurationFolder
        extends AbstractRootConfigurationFolder
        implements DefaultObjectGraphMember {

    /**
     * Set.of yields an immutable set, built once in the static block and shared by every instance
     * of this folder.
     */
    private static Set<Permission> editPermissions;

    static {
        editPermissions = Set.of(SummaPermissions.ImportPermissions.EDIT_ACCOUNT_FRAMEWORK);
    }

    AccountFrameworkRootConfigurationFolder(SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(configType);
    }

    AccountFrameworkRootConfigurationFolder(LNElement e, SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType configType) {
        super(e, configType);
    }

    @Override
    public @NotNull Set<Permission> getWriteAccessPermissions() {
        return editPermissions;
    }

    @Override
    protected ImportConfiguration createConfiguration(LNElement e) {
        return new AccountFramework(e);
    }

    /**
     * Returns 4 here, while the assignment table root folder returns 3.
     */
    @Override
    protected int getRootFolderListIndex() {
        return 4;
    }
}
