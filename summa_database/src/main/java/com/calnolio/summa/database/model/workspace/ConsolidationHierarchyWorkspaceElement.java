/*
 * Represents the organisation-element (consolidation hierarchy) workspace as a
 * permission-dependent workspace element exposed through the organisation-element RQL interface.
 * Its section descriptor is gated on SHOW_CONSOLIDATION_HIERARCHY and the license's FI-basis flag.
 * Read and write access come from the consolidation-hierarchy permission group. A static accessor
 * hands out the same description object the section uses, so other code can show identical text.
 * None of its constructors calls handleDomainID, and all of them are public.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.summa.database.model.workspace.rql.OrganisationElementWorkspaceRQLCapable;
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

/**
 * The Consolidation Hierarchy workspace hosts the administration and generation of legal entity tree elements.
 */
public class ConsolidationHierarchyWorkspaceElement extends AbstractPermissionDependentWorkspace implements OrganisationElementWorkspaceRQLCapable, DefaultObjectGraphMember {
    /**
     * Created once at class load; both getSectionClass and getDescription return this same object.
     */
    private static Data description = UITextBlock.DE("Zeigt die Verwaltung der Organisationselemente an.\nHier können Sie die Organisationselemente pflegen sowie neue Buchungskreise und Kostenstellen anlegen.");

    private static int counter = 0;
            
    /**
     * Public, and unlike several siblings it does not call handleDomainID; the LNElement
     * constructor behaves the same way.
     */
    public ConsolidationHierarchyWorkspaceElement(NameData nd) {
        super(nd);
    }

    public ConsolidationHierarchyWorkspaceElement(LNElement e) {
        super(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Organisationselemente");
    }
 
    @Override
    public SectionClass getSectionClass() {
    	// Read from the license on each call and passed as the final boolean, after the permission
    	// result.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The generator is named by a fully qualified string in the fi_conso2 client package; the
        // compiler does not verify that this class exists.
        return new ModelLocaleAdminSectionClass("consolidationHierarchySection_", getNameData(), description, getSymbol(), "com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.organisationelement.OrganisationElementSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY), bFiBased, this.getObjectID());
    }

    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; distinct from the other workspace classes shown here.
        return 36;
    }
    
    /**
     * @return the permission required for this workspace
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A new ConsolidationHierarchyPermissions instance and the write flag go to
        // PermissionUtil, which returns the matching workspace permission.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.ConsolidationHierarchyPermissions(), write);
    }

	@NotNull
	public static Data getDescription() {
		return description;
	}

    /**
     * This constructor and the next pass their argument to super unchanged.
     */
    public ConsolidationHierarchyWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationHierarchyWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
