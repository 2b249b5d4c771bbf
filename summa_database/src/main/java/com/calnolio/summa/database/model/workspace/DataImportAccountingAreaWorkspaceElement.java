/*
 * Represents the workspace for importing data into accounting areas as a permission-dependent
 * workspace element that the client opens as an admin section. The section descriptor is gated on
 * SHOW_IMPORT and the license's FI-basis flag, both read at call time. It shows one static German
 * description. Read and write access come from the import permission group. The NameData and
 * LNElement constructors call handleDomainID after super; the other two do not.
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
 * The Data Import workspace hosts the administration of import configurations.
 */
public class DataImportAccountingAreaWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable, DefaultObjectGraphMember {

    /**
     * Built once at class load and shared by every section descriptor this class creates.
     */
    private static Data description = UITextBlock.DE("Zeigt die Verwaltung der Datenimporte an.\nHier können Sie neue Datenimporte durchführen oder bereits durchgeführte Datenimporte aktualisieren oder löschen.");
    private static int counter = 0;
    
    /**
     * handleDomainID follows super, in the same order as in the LNElement constructor.
     */
    DataImportAccountingAreaWorkspaceElement(NameData nd) {
        super(nd);
        handleDomainID();
    }
    
    DataImportAccountingAreaWorkspaceElement(LNElement e) {
        super(e);
        handleDomainID();
    }

    @Override
    @NotNull
    public UIName getLegacyName() {
        return UIName.DE("Daten in Buchungskreise importieren");
    }

    @Override
    public SectionClass getSectionClass() {
    	// Read from the license each time and passed as the last boolean argument.
    	boolean bFiBased = LicenseController.getInstance().getLicense().isFIBasis();
    	// The generator class is given as a string naming SuSaImportSectionGenerator; the compiler
    	// does not check it. The key prefix is "importCombinedSection_".
    	return new ModelLocaleAdminSectionClass("importCombinedSection_", getNameData(), description, getSymbol(), "com.calnolio.summa.client.sections.importconfiguration.sectiongenerator.SuSaImportSectionGenerator",
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportPermissions.SHOW_IMPORT), bFiBased, this.getObjectID());
    }

    /**
     * @return the type of this workspace.
     */
    public byte getWorkspaceType() {
        // Fixed code; distinct from the values returned by the other workspace classes shown here.
        return 31;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public Permission getPermission(boolean write) {
        // A fresh ImportPermissions instance and the write flag go to PermissionUtil to obtain the
        // read or write workspace permission.
        return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.ImportPermissions(), write);
    }

    /**
     * This constructor and the next only call super, without handleDomainID.
     */
    public DataImportAccountingAreaWorkspaceElement(LogConstructorElement element) {
        super(element);
    }

    public DataImportAccountingAreaWorkspaceElement(InstanceConstructorElement element) {
        super(element);
    }
}
