/*
 * Represents the accounting-area workspace as a permission-dependent workspace element exposed
 * through the accounting-area RQL interface. Its section descriptor shows the shared DESCRIPTION
 * text. The section is gated on the legal-entity group's SHOW_CONSOLIDATION permission together
 * with the license's FI-basis flag. Read and write access also come from the legal-entity
 * permission group rather than a group of its own. None of its constructors calls handleDomainID.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.workspace.rql.AccountingAreaWorkspaceRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaWorkspaceElement extends AbstractPermissionDependentWorkspace implements AccountingAreaWorkspaceRQLCapable, DefaultObjectGraphMember {
    /**
     * Public, non-final static text. getSectionClass reads it on each call, so whatever value it
     * holds then is what the new section shows. The newline splits it into two lines of German
     * text.
     */
    public static UITextBlock DESCRIPTION = UITextBlock.DE("Zeigt die Verwaltung der Buchungskreise und Kostenstellen an.\nHier können Sie neue Buchungskreise und Kostenstellen anlegen und bearbeiten.");

    private static int counter = 0;
            
    /**
     * Neither this constructor nor the LNElement one calls handleDomainID, unlike several sibling
     * workspace classes. Both hand their argument to super unchanged.
     */
    public AccountingAreaWorkspaceElement(NameData nd) {
        super(nd);
    }
    
    AccountingAreaWorkspaceElement(LNElement e) {
        super(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Buchungskreise");
    }
 
    @Override
    public SectionClass getSectionClass() {
    	// Read from the license on each call and passed as the last boolean, after the permission
    	// result.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The visibility check uses SHOW_CONSOLIDATION from the legal-entity group. The generator
        // is referenced only by a class name string, which the compiler does not verify.
        return new ModelLocaleAdminSectionClass("consolidationSection_", getNameData(), (Data) DESCRIPTION, getSymbol(), "com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.AccountingAreaElementSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION), bFiBased, this.getObjectID());
    }
 
    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; it is distinct from the values returned by the other workspace classes shown
        // here.
        return 29;
    }
    
    /**
     * @return the permission required for this workspace
     */
    @NotNull
    public Permission getPermission(boolean write) {
        // Uses a new LegalEntityPermissions instance with the write flag, so this workspace shares
        // its access rules with the legal-entity permission group.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.LegalEntityPermissions(), write);
    }

    public AccountingAreaWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public AccountingAreaWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
