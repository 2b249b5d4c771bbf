/*
 * Default methods that expose a persistent accounting-area folder as a REST resource managed by
 * the current root's workspace-folders manager. Domain ID creation, removal and registration are
 * all passed to that manager, and the URI path segment is the folder's encoded domain ID. Reading
 * fills the output one way for top-level folders and another for child folders. Updating moves the
 * folder to a new parent, renames it, except for top-level folders, and changes its icon. Access
 * checks accept either a global permission or a per-accounting-area permission tied to this
 * object's ID.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder;

import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder._message._AccountingAreaFolderRQLCapable;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

/**
 * Accounting area workspace folder made RQL capable
 */
public interface AccountingAreaFolderRQLCapable extends AccountingAreaFolder, Castable<PersistentAccountingAreaFolder>, DomainIdentifiable {

    /**
     * The persistent instance from getCastedInstance is passed to the manager, so that manager
     * allocates the ID; removeDomainID and registerDomainID below follow the same path.
     */
    default public int createDomainID() {
        return SummaRoot.current().getAccountingAreaWorkspaceFoldersRestManager().createDomainID(getCastedInstance());
    }

    default public void removeDomainID() {
        SummaRoot.current().getAccountingAreaWorkspaceFoldersRestManager().removeDomainID(getCastedInstance());
    }

    default public void registerDomainID() {
        SummaRoot.current().getAccountingAreaWorkspaceFoldersRestManager().registerDomainID(getCastedInstance());
    }

    default public Resource getParentResource() {
        return SummaRoot.current().getAccountingAreaWorkspaceFoldersRestManager();
    }

    /**
     * The segment only works once the folder holds a domain ID from createDomainID or
     * registerDomainID; the manager's getChild resolves this same segment back to the folder.
     */
    default public URIPathSegment getPathSegment() {
        return URIPathSegment.valueOf(AbstractDynamicRQLResourceManager.encode(this.getCastedInstance().getDomainID()));
    }


    @Read
    public default void read(_AccountingAreaFolderRQLCapable.Read output) throws ResourceException {
        PersistentAccountingAreaFolder castedInstance = this.getCastedInstance();
        // Top-level folders show the skin's UI name, while child folders show the user-defined
        // name and also expose its name attributes.
        boolean hasNoParent = castedInstance.getChildParentSupport().getParent() == null;

        if(hasNoParent) {
            output.setName(SkinUtil.getUIName(castedInstance));
            output.setAnyName(AnyName.valueOf(SkinUtil.createUIName(castedInstance)));
        }
        else {
            output.setName(SkinUtil.getUserDefinedName(castedInstance));
            NameAndAttributes attributes = SkinUtil.createNameAndAttributes(castedInstance);
            output.setAnyName(AnyName.valueOf(attributes));
            output.setNameAndAttributes(attributes);

        }

        // A top-level folder has a null parent, and a null value passes through this cast without
        // error.
        output.setParent((RQLHierarchyElement) getChildParentSupport().getParent());
        output.setLevel(RQLUtil.calculateLevel(this, false));
        output.setIcon(this.getSymbol());
        output.setRowFormat(RQLUtil.getRowFormat(this.getRowFormatID()));

        output.setChildrenIterator(castedInstance.getChildParentSupport().getChildIterator());
        output.fillRowData();
    }

    @Update
    public default void update(_AccountingAreaFolderRQLCapable.Update input) throws ResourceException {
        PersistentAccountingAreaFolder castedInstance = this.getCastedInstance();

        // The current parent is passed as the default, so an input with no parent gives back the
        // existing parent to updateParent.
        AccountingAreaFolderRQLCapable inputParent = (AccountingAreaFolderRQLCapable) input.getParent((RQLHierarchyElement) getChildParentSupport().getParent());
        RQLParameterUpdateHelper.updateParent(inputParent, () -> getChildParentSupport().setParent(inputParent), castedInstance.getNameAsString());

        // The current attributes are both the default and the value compared against, so an input
        // without name attributes is equal to them and triggers no rename.
        NameAndAttributes attributes = SkinUtil.createNameAndAttributes(castedInstance);
        NameAndAttributes inputAttributes = input.getNameAndAttributes(attributes);
        if(!inputAttributes.equals(attributes)) {
            // top-level folders cannot be renamed
            if(castedInstance.getChildParentSupport().getParent() == null) {
                RQLUtil.throwFolderRenameException();
            }
            else {
                RQLUtil.updateNameAndAttributes(castedInstance, inputAttributes);
            }
        }

        // With no icon in the input, updateSymbol receives null.
        Symbol inputSymbol = input.getIcon(null);
        RQLParameterUpdateHelper.updateSymbol(inputSymbol, () -> castedInstance.setSymbol(inputSymbol));
    }

    @Delete
    public default void deleteResource() {
        this.delete();
    }

    @Override
    default boolean hasStructureReadAccess() {
        // Read access requires either the consolidation display permission or the accounting-area
        // permission for this object ID with the flag set to false.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION) ||
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(this.getObjectID(), false));
    }

    default boolean hasStructureWriteAccess() {
        // Write access uses the same pattern: the profit-center modify permission, or the
        // accounting-area permission for this object ID with the flag set to true.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS) ||
                com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(this.getObjectID(), true));
    }

}
