/*
 * REST manager for accounting-area workspace folders. It creates new folders under an existing
 * folder and resolves URI path segments to folders through readResource. It refuses use without
 * the FI_BASIS license module. Its structure access checks rely on global permissions only.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaModuleFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder._message._AccountingAreaWorkspaceFoldersRQLManager;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import lombok.SneakyThrows;

import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public class AccountingAreaWorkspaceFoldersRQLManager extends AbstractDynamicRQLResourceManager<PersistentAccountingAreaFolder> implements LicenseModuleCheckerCapable, DefaultObjectGraphMember {
    /**
     * Returned by getIdentificationName.
     */
    public final static String ID = "AccountingAreaWorkspaceFolderRQLManager";

    private static int counter = 0;

    public AccountingAreaWorkspaceFoldersRQLManager() {
        super("O");
    }

    @SneakyThrows
    public void checkLicenseModule() {
        // The check throws IllegalUserActionException when the license's module set lacks
        // FI_BASIS; @SneakyThrows lets that exception propagate without a throws clause.
        LicenseModule requiredModule = LicenseModule.FI_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(requiredModule)) {
            throw new IllegalUserActionException(UIText.textDE("Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Buchungskreise' verwenden zu können!")
                                                       .param("%1", (Data) requiredModule.getTechnicalName()).build());
        }
    }

    @SneakyThrows
    @Create
    public AccountingAreaFolderRQLCapable create(_AccountingAreaWorkspaceFoldersRQLManager.Create create) throws ResourceException {
        // The name is validated before the parent. A null parent is reported separately from a
        // parent of the wrong type, and for the wrong type both the actual class and
        // AccountingAreaFolder are passed.
        NameAndAttributes name = create.getNameAndAttributes();
        RQLHierarchyElement parent = create.getParent();

        if(name.isNIL())
            RQLUtil.throwMissingElementCreateException(UIName.DE("Name"));
        if(parent == null)
            RQLUtil.throwMissingElementCreateException(UIName.DE("Elternelement"));
        if(!(parent instanceof AccountingAreaFolder))
            RQLUtil.throwMissingElementCreateException(UIName.DE("Elternelement"), parent.getClass(), AccountingAreaFolder.class);

        // Once the factory builds the folder under the given parent, updateNameAndAttributes
        // applies the full requested name and attributes. This is the same helper the folder's own
        // update uses to rename.
        PersistentAccountingAreaFolder newFolder = AccountingAreaModuleFactory.createAccountingAreaFolder(name, true, (AccountingAreaFolder) parent);
        RQLUtil.updateNameAndAttributes(newFolder, name);
        return newFolder;
    }

    @Child
    public AccountingAreaFolderRQLCapable getChild(URIPathSegment segment) throws OperationException {
        // readResource looks up the segment within this manager, which mirrors the folder's
        // getPathSegment encoding, and the result is cast to the RQL-capable folder type.
        return (AccountingAreaFolderRQLCapable) readResource(segment, this);
    }

    public String getIdentificationName() {
        return ID;
    }

    // For any read/write operation on the tree structure

    @Override
    public boolean hasStructureReadAccess() {
        // Unlike the folder-level checks, the manager checks no per-accounting-area permission.
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
    }

    public boolean hasStructureWriteAccess() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS);
    }

    /**
     * Both element constructors hand their argument to the superclass unchanged, while the
     * no-argument constructor passes the fixed "O" argument instead.
     */
    public AccountingAreaWorkspaceFoldersRQLManager(LogConstructorElement element) {
        super(element);
    }

    public AccountingAreaWorkspaceFoldersRQLManager(InstanceConstructorElement element) {
        super(element);
    }
}
