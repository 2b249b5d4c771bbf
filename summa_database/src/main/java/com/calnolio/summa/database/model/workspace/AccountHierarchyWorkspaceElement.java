/*
 * Represents the account hierarchy workspace as a permission-dependent workspace element that the
 * client opens as an admin section. Each call to getSectionClass builds a new section descriptor.
 * It combines the current user's SHOW_ACCOUNTS permission with the license's FI-basis flag. Read
 * and write access come from the account permission group through PermissionUtil. The NameData and
 * LNElement constructors follow super with handleDomainID; the other two constructors do not.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The Account Hierarchy workspace hosts the administration of account hierarchies.
 */
public class AccountHierarchyWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

    private static int counter = 0;
    
    /**
     * handleDomainID runs only after super has set up the base element, and the LNElement
     * constructor repeats the same order.
     */
    AccountHierarchyWorkspaceElement(NameData nd) {
        super(nd);
        handleDomainID();
    }
    
    AccountHierarchyWorkspaceElement(LNElement e) {
        super(e);
        handleDomainID();
    }

    @Override
    @NotNull
    public UIName getLegacyName() {
        // Fixed German name, independent of the element's own name data.
        return UIName.DE("Kontenhierarchien");
    }

    @Override
    public SectionClass getSectionClass() {
    	// The license flag and the permission check below are both evaluated on every call,
    	// against the license and the security manager current at that moment.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The generator is named by a fully qualified class name string, so the compiler does not
        // check it; renaming that class means updating this string.
        return new ModelLocaleAdminSectionClass("accountViewSection_", getNameData(), (Data) UIText.DE("Zeigt die Übersicht über alle Konten an."), getSymbol(), "com.calnolio.summa.client.sections.accountview.sectiongenerator.AccountViewSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AccountPermissions.SHOW_ACCOUNTS), bFiBased, this.getObjectID());
    }
    
    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; it differs from the values returned by every other workspace class in this
        // package shown here.
        return 35;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A fresh AccountPermissions instance and the write flag go to PermissionUtil, which
        // derives the workspace permission for the requested kind of access.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.AccountPermissions(), write);
    }

    /**
     * Unlike the NameData and LNElement constructors, this one and the next pass their argument
     * straight to super without calling handleDomainID.
     */
    public AccountHierarchyWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public AccountHierarchyWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
