/*
 * Represents the audit trails workspace as a permission-dependent workspace element that the
 * client opens as an admin section. The section descriptor reuses one static German description.
 * It is gated on SHOW_AUDIT_TRAIL_WORKSPACE and on the license's FI-basis flag, both read at call
 * time. Read and write access come from the audit-trail permission group. The NameData and
 * LNElement constructors finish with handleDomainID; the other two constructors only call super.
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
import ln.base_data.i18n.UITextBlock;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * The Audit Trails workspace hosts the administration of audit trails.
 */
public class AuditTrailsWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

    /**
     * Built once when the class is loaded by joining two German lines around a newline. Every
     * section this class creates shares the same object.
     */
    private static Data description = UITextBlock.DE("Zeigt die Verwaltung der Audit Trails an.\n"
            + "Hier können Sie Audit Trails für die Nachverfolgung von Änderungen an Buchungen und Wechselkursen anlegen, ändern und löschen.");

    private static int counter = 0;
    
    /**
     * handleDomainID is called after super returns, and the LNElement constructor repeats that
     * order.
     */
    AuditTrailsWorkspaceElement(NameData nd) {
        super(nd);
        handleDomainID();
    }
    
    AuditTrailsWorkspaceElement(LNElement e) {
        super(e);
        handleDomainID();
    }

    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Audit Trails");
    }

    @Override
    public SectionClass getSectionClass() {
    	// Evaluated on each call together with the permission check below; neither result is
    	// cached in the element.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
        // The generator is given as a fully qualified class name string; if that class is moved or
        // renamed, this literal must follow.
        return new ModelLocaleAdminSectionClass("auditTrailSection_", getNameData(), description, getSymbol(), "com.calnolio.summa.client.sections.audittrail.sectiongenerator.AuditTrailSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.AuditTrailPermissions.SHOW_AUDIT_TRAIL_WORKSPACE), bFiBased, this.getObjectID());
    }
    
    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; it differs from the values of the other workspace classes shown here.
        return 28;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A fresh AuditTrailPermissions instance and the write flag go to PermissionUtil to obtain
        // the workspace permission for read or write access.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.AuditTrailPermissions(), write);
    }

    /**
     * This constructor and the next pass their argument to super without calling handleDomainID.
     */
    public AuditTrailsWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public AuditTrailsWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
