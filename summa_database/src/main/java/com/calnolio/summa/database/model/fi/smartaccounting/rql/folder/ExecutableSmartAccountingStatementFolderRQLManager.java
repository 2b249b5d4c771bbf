/*
 * Singleton RQL resource below SummaRoot that resolves executable smart accounting folders by path
 * segment and creates new ones. Use requires both the FI_BASIS and FAST_CLOSE license modules.
 * getChild decodes the segment into an index, loads the folder through the taskable folder domain
 * manager and returns a root wrapper for a parentless folder or the folder itself when it supports
 * RQL. create builds a new MultidimensionalTaskableFolderNode, checks STRUCTURE_WRITE on the
 * requested parent, attaches the node to the unwrapped parent and sets its continue-on-failure
 * flag.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.folder;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.rest.AppNodeDomainIdentifiable;
import com.calnolio.sarah.database.model.tree.rql.RQLDirectoryElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder._message._ExecutableSmartAccountingStatementFolderRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace.SmartAccountingStatementRQLRootWrapper;

import java.util.EnumSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Provides RQL methods for {@link TaskableFolderNode taskable folders}.
 */
public enum ExecutableSmartAccountingStatementFolderRQLManager implements Resource, LicenseModuleCheckerCapable {

    /**
     * Single enum constant, giving one shared manager instance.
     */
    INSTANCE;

    /**
     * The PathSegment of this resource.
     */
    private final URIPathSegment pathSegment = URIPathSegment.valueOf("FPP");

    @Override
    public void checkLicenseModule() {
        // If either of the two modules is not licensed, the check fails with a user-facing error
        // naming both modules.
        if (!SarahServerUtil.allLicensesMatch(EnumSet.of(LicenseModule.FI_BASIS, LicenseModule.FAST_CLOSE))) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlen die Lizenzen '%1' und '%2', um ausführbare Ordner verwenden zu können!")
                            .param("%1", (Data) LicenseModule.FI_BASIS.getTechnicalName())
                            .param("%2", (Data) LicenseModule.FAST_CLOSE.getTechnicalName()).build());
        }
    }

    @Override
    public final Resource getParentResource() {
        return SummaRoot.current();
    }


    @Override
    public final URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Child
    public RQLSmartAccountingStatementWorkspaceElement getChild(URIPathSegment pathSegment) throws OperationException {
        // The index decoded here is passed to getRessource along with the raw segment to find the
        // folder.
        int ind = AbstractDynamicRQLResourceManager.decode(pathSegment, this);
        AppNodeDomainIdentifiable ressource = (AppNodeDomainIdentifiable) AbstractDynamicRQLResourceManager.getRessource(pathSegment,
                getParentResource(), ModelRoot.current().getTaskableFolderDomainIdentifiableManager(), ind);

        if (ressource instanceof TaskableFolderNode) {
            TaskableFolderNode folder = (TaskableFolderNode) ressource;
            // A root folder is wrapped, as in getWrappedParent, so the same root wrapper type
            // appears whether a folder is reached by path or as another folder's parent.
            if (folder.getParent() == null) {
                return new SmartAccountingStatementRQLRootWrapper(folder);
            } else if (folder instanceof ExecutableSmartAccountingStatementFolderRQLCapable) {
                return (ExecutableSmartAccountingStatementFolderRQLCapable) folder;
            }
        }

        // Reached for any resource that is not a taskable folder, and for non-root folders lacking
        // RQL support.
        throw new IllegalStateException("snh: Cannot handle that kind of taskable folder node: " + ressource.getClass().getName());
    }


    @Create
    public ExecutableSmartAccountingStatementFolderRQLCapable create(_ExecutableSmartAccountingStatementFolderRQLManager.Create create) throws ResourceException {
        Name name = create.getName();

        // The node is built before the parent is validated; if validation fails below, it is never
        // attached and the method throws.
        final MultidimensionalTaskableFolderNode result = new MultidimensionalTaskableFolderNode((NameData) name);

        RQLDirectoryElement parentResource = (RQLDirectoryElement) create.getParent();
        // Access is checked on the requested resource before unwrapping, so a root wrapper is
        // checked itself rather than the root node it holds.
        parentResource.checkAccess(Resource.AccessType.STRUCTURE_WRITE);
        Node parent = SmartAccountingStatementRQLUtil.getUnwrapParent(parentResource);
        // Null means the parent is a directory kind that getUnwrapParent does not handle.
        if (parent != null) {
            try {
                parent.addChild(result);
            } catch (ResourceException ex) {
                // passException returns its argument, so the caught exception is rethrown
                // unchanged after the cast.
                throw (ResourceException) passException(ex);
            }
        } else {
            throw new IllegalUserActionException(
                    UIText.textDE("Bitte geben Sie ein Elternelement für den Ordner '%1' an!")
                            .param("%1", (Data) create.getName()).build());
        }

        // Bool.FALSE is the fallback, so the folder stops on errors unless the request asks
        // otherwise.
        result.setContinueExecutionOnError(create.getContinueIfFailure(Bool.FALSE).booleanValue());

        // The new node is returned directly as ExecutableSmartAccountingStatementFolderRQLCapable,
        // which MultidimensionalTaskableFolderNode must implement for this return type to compile.
        return result;
    }

    private static Exception passException(Exception e) {
        return e;
    }
}
