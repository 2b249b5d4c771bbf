/*
 * Workspace element for managing year-to-date values. Its section and permission come from the
 * year-to-date permission set and the FI license check. The package-private name and XML
 * constructors call handleDomainID, but the public IMDB constructors only delegate.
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
 * YearToDate workspace element.
 * 
 */
public class YearToDateWorkspaceElement extends AbstractPermissionDependentWorkspace implements WorkspaceRQLCapable,
        DefaultObjectGraphMember {

    /**
     * One static description is shared by all instances and passed into every section class this
     * element builds.
     */
    private static Data description = UITextBlock.DE("Zeigt die Verwaltung der Year-To-Date-Werte an.\n"
            + "Dieser Arbeitsbereich sollte nur im Rahmen des Customizing benutzt werden.");
    
    private static int sequence = 0;

	YearToDateWorkspaceElement(NameData pName) {
		super(pName);
        // handleDomainID runs only after the superclass has set up the name.
        handleDomainID();
    }

    YearToDateWorkspaceElement(LNElement xmlElement) {
        super(xmlElement);

        // The XML path also calls handleDomainID after the superclass has read the element, the
        // same as the name path.
        handleDomainID();
    }

    @NotNull
    public UIName getLegacyName() {
        // Returns a fixed German name, whatever name the element currently has.
        return UIName.DE("Year-To-Date");
    }

    @Override
    public SectionClass getSectionClass() {
        // The license is checked on each call, so every section built reflects the current
        // license.
        boolean isFiLicense = LicenseController.getInstance().getLicense().isFIBasis();

        // A new section class is built on each call; its generator is passed as a class-name
        // string, and its access flag is whether the current security manager grants
        // SHOW_YEAR_TO_DATE_VALUES.
        return new ModelLocaleAdminSectionClass("yearToDateSection_", this.getNameData(), description, this.getSymbol(), 
                "com.calnolio.summa.client.sections.biintegration." + "sectiongenerator.YearToDateSectionGenerator", com.calnolio.permission.SecurityManager.current()
                        .hasPermission(SummaPermissions.YearToDatePermissions.SHOW_YEAR_TO_DATE_VALUES), isFiLicense, getObjectID());
    }

    public byte getWorkspaceType() {
        // A constant type code, the same for every instance.
        return 41;
    }

    @NotNull
    public Permission getPermission(boolean isEditable){
            // isEditable selects which workspace permission is derived from the year-to-date
            // permission set.
            return PermissionUtil.getWorkspacePermissionFor(new SummaPermissions.YearToDatePermissions(), isEditable);
    }
    
    /*************************************************************************************************
     * IMDB Constructor
     *************************************************************************************************/

    public YearToDateWorkspaceElement(LogConstructorElement logConstructorElement) {
        // The IMDB constructors skip handleDomainID and only pass their element to the superclass.
        super(logConstructorElement);

    }

    public YearToDateWorkspaceElement(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
