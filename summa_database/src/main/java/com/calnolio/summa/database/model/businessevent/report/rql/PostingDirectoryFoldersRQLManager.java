/*
 * Singleton REST resource under the model root that manages journal folders. It creates new
 * folders below an existing journal folder, and it turns a folder's path segment back into the
 * folder by decoding the domain ID it carries. Folder resources name this manager as their parent,
 * so getChild is how a folder URI is resolved. Using folders requires the FI_BASIS license module,
 * which checkLicenseModule enforces.
 */
package com.calnolio.summa.database.model.businessevent.report.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.report.rql._message._PostingDirectoryFoldersRQLManager;
import com.calnolio.summa.database.model.businessevent.rql.PostingStructurePermissionDependant;

import java.util.EnumSet;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_util.StringUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public enum PostingDirectoryFoldersRQLManager implements Resource, LicenseModuleCheckerCapable, PostingStructurePermissionDependant {

    INSTANCE;

    /**
     * A fixed segment, so the URI of every folder starts below it.
     */
    private final URIPathSegment pathSegment = URIPathSegment.valueOf("XQ");

    @Override
    public final Resource getParentResource() {
        return ModelRoot.current();
    }

    @Override
    public final URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Create
    public JournalFolderRQLCapable create(_PostingDirectoryFoldersRQLManager.Create create) throws ResourceException {
        // getParent and getName throw ContractViolationException when their field is absent, so
        // both values are non-null below.
        RQLHierarchyElement parentResource = create.getParent();
        Name name = create.getName();

        // Only a journal folder may be the parent. Anything else is rejected with a
        // missing-element error that names the parent's actual class and the expected
        // JournalFolder.
        if (!(parentResource instanceof JournalFolderRQLCapable)) {
            RQLUtil.throwMissingElementCreateException(
                    UIName.DE("Elternelement"),
                    parentResource.getClass(),
                    JournalFolder.class
            );
            // The explicit throw keeps this branch from ever reaching the cast below, whatever the
            // helper does.
            throw new IllegalStateException("snh: illegal path!");
        }
        // A name that is present but empty is rejected as missing.
        if (StringUtil.isEmpty(name.stringValue())) {
            RQLUtil.throwMissingElementCreateException(UIName.DE("Name"));
            throw new IllegalStateException("snh: illegal path!");
        }
        // The new folder gets only its name and joins the tree through addChild on the parent's
        // folder. Returning it works because JournalFolder is assignable to
        // JournalFolderRQLCapable.
        JournalFolder newJournalFolder = new JournalFolder();
        newJournalFolder.setName(name);
        ((JournalFolder) ((JournalFolderRQLCapable) parentResource).getCastedInstance()).addChild(newJournalFolder);
        return newJournalFolder;
    }

    /**
     * resolves a child folder from the domain ID encoded in the path segment
     */
    @Child
    public JournalFolderRQLCapable getChild(URIPathSegment pathSegment) throws OperationException {
        // Reverses the encoding in JournalFolderRQLCapable.getPathSegment. The domain ID is then
        // looked up in the same manager the folders register with.
        int domainID = AbstractDynamicRQLResourceManager.decode(pathSegment, this);
        return AbstractDynamicRQLResourceManager.getRessource(
                pathSegment, getParentResource(), SummaRoot.current().getJournalFolderDomainIDManager(), domainID);
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule requiredModule = LicenseModule.FI_BASIS;
        // The set holds just FI_BASIS. If it does not match, the error message names that module's
        // technical name.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(requiredModule))) {
            throw new IllegalUserActionException(UIText.textDE(
                    "Ihnen fehlt die Lizenz '%1', um Ordner im Arbeitsbereich 'Belege' verwenden zu können!")
                    .param("%1", requiredModule.getTechnicalName()).build());
        }
    }
}
