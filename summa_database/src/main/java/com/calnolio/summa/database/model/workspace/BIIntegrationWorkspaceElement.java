/*
 * Represents the BI integration workspace as a permission-dependent workspace element that the
 * client opens as an admin section. Unlike the neighbouring Summa workspaces, both its visibility
 * check and its access permissions come from SarahPermissions.BIIntegrationPermission. The section
 * descriptor also carries the license's FI-basis flag and one static German description. The
 * NameData and LNElement constructors call handleDomainID after super.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.database.model.workspace.rql.WorkspaceRQLCapable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.PermissionUtil;
import com.calnolio.sarah.shared.misc.SarahPermissions;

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
 * The BI integration workspace hosts the administration of BI tools.
 */
public class BIIntegrationWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

	/**
	 * Built once at class load from two concatenated German lines. It is passed unchanged to every
	 * section descriptor this class creates.
	 */
	private static Data description = UITextBlock.DE("Zeigt die Verwaltung der BI-Integration an.\n"
            + "Hier können Sie Financial Dimension Subsets, Financial View Cubes sowie virtuelle Datenbanken für den Zugriff von außen via XMLA anlegen, bearbeiten und löschen.");
	
    private static int counter = 0;
    
    /**
     * handleDomainID follows super, as in the LNElement constructor; the two remaining
     * constructors skip it.
     */
    BIIntegrationWorkspaceElement(NameData nd) {
        super(nd);
        handleDomainID();
    }
    
    BIIntegrationWorkspaceElement(LNElement e) {
        super(e);
        handleDomainID();
    }

    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("BI-Integration");
    }

    @Override
    public SectionClass getSectionClass() {
    	// Read from the license each time a section is built; it is the last boolean argument,
    	// after the permission result.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
    	// The visibility check uses SHOW_BI_INTEGRATION from the Sarah permission set. The
    	// generator class is named by a string that the compiler does not check.
    	return new ModelLocaleAdminSectionClass("businessIntelligenceIntegration_", getNameData(), description, getSymbol(), "com.calnolio.summa.client.misc.sections.BIIntegrationSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.BIIntegrationPermission.SHOW_BI_INTEGRATION), bFiBased, this.getObjectID());
    }

    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; distinct from the values returned by the other workspace classes shown here.
        return 46;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A new BIIntegrationPermission instance and the write flag go to PermissionUtil, so
        // access follows the same permission group as the visibility check.
        return PermissionUtil.getWorkspacePermissionFor(new SarahPermissions.BIIntegrationPermission(), write);
    }

    /**
     * Passes the element to super only; handleDomainID is not called here or in the next
     * constructor.
     */
    public BIIntegrationWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public BIIntegrationWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
