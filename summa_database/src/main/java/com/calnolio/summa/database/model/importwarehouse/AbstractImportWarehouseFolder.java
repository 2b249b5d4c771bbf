/*
 * Base for the folders of the import warehouse model, giving them shared behaviour for navigation,
 * access rights, help and child copying. Navigation into these folders is checked against the SHOW
 * permission, while changes need EDIT through the set returned by getWriteAccessPermissions. By
 * default no child is copyable, and child XML elements are written without extra content.
 * Subclasses can widen or replace these defaults. Constructors cover building from XML, from a
 * name, as a copy, and from the two persistence constructor elements.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for folders inside the import financial warehouse model.
 */
public abstract class AbstractImportWarehouseFolder extends AbstractFolder implements DefaultObjectGraphMember {

    /** Permissions to edit import warehouse folders */
    private static Set<Permission> writePermissions = Set.of(SummaPermissions.ImportFWHPermissions.EDIT);

    /**
     * Constructor for model persistence.
     */
    AbstractImportWarehouseFolder(LNElement e) {
        super(e);
    }

    /**
     * Constructor creating a folder with the given name.
     */
    AbstractImportWarehouseFolder(NameData rootName) {
        super(rootName);
    }

    /**
     * Copy constructor, used when a folder is duplicated from an existing one.
     */
    AbstractImportWarehouseFolder(AbstractFolder original) {
        super(original);
    }

    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // The navigation point targets the import warehouse section by this folder's name and
        // object id, and checkPermission applies the SHOW check to it.
        return new ObjectIDNavigationPoint("importFinancialWarehouseSection_",
                getNameData(), getObjectID()).checkPermission(SummaPermissions.ImportFWHPermissions.SHOW);
    }

    public short getChangeEventCategoryID() {
        return 112;
    }

    public AttributableDimensionType getAttributableDimensionType() {
        // No attributable dimension type is attached to these folders, so callers get null.
        return null;
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions(){
        // Every folder instance returns the same static set, which holds only the EDIT permission.
        return writePermissions;
    }

    protected void enrichChildXMLElement(LNElement childXMLElement, FolderElement child) {
        // nothing to do here
    }

    protected boolean isChildElementCopyable(FolderElement child) {
        // Defaults to copying no children; the data transformation folder overrides this to copy
        // its transformations.
        return false;
    }

    protected HelpID getFolderElementHelpID() {
        return HelpID.create("ImportWarehouse");
    }

    public AbstractImportWarehouseFolder(LogConstructorElement element) {
        super(element);
    }

    public AbstractImportWarehouseFolder(InstanceConstructorElement element) {
        super(element);
    }
}
