/*
 * A singleton REST manager for user folders and user group folders that sits under the Summa root.
 * It creates new folders below a given parent wrapper. It resolves encoded path segments back to
 * persisted folders through the user-folder domain ID manager. It checks for a base license module
 * and builds URI paths for folders. Every folder it creates or resolves is returned wrapped in a
 * UserFolderRQLWrapper, and that wrapper names the Summa root's user-folder manager as its parent.
 */
package com.calnolio.summa.database.model.user;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.user._message._UserFolderRQLManager;
import com.calnolio.user.database.model.AbstractUserFolder;
import com.calnolio.user.database.model.UserFolder;
import com.calnolio.user.database.model.UserGroupFolder;
import com.calnolio.user.database.rql.UserFolderDomainIdentifiable;
import com.calnolio.user.database.rql.UserFolderRQLManagerAccessor;

import java.util.EnumSet;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.URIPathSegment;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * REST resource manager for user folders and user group folders.
 */
public enum UserFolderRQLManager implements UserStructureResource, LicenseModuleCheckerCapable, UserFolderRQLManagerAccessor {

    INSTANCE;

    private final URIPathSegment pathSegment = URIPathSegment.valueOf("VM");

    @Override
    public Resource getParentResource() {
        return SummaRoot.current();
    }

    @Override
    public URIPathSegment getPathSegment() {
        return pathSegment;
    }

    @Create
    public UserFolderRQLWrapper create(_UserFolderRQLManager.Create create) throws ResourceException {

        RQLHierarchyElement rqlHierarchyElementParent = create.getParent();
        // A null parent and a wrapper that holds no folder fail with the same localized message,
        // so the message text does not tell the two cases apart.
        if (rqlHierarchyElementParent == null) {
            throw new IllegalArgumentException(
                    DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte geben Sie ein Elternelement an!"))
            );
        }
        // Only UserFolderRQLWrapper parents are accepted; any other hierarchy element fails with a
        // message naming the expected and found classes.
        if (!(rqlHierarchyElementParent instanceof UserFolderRQLWrapper)) {
            throw new IllegalArgumentException("snh: Wrong class -> expected class was: "
                    + UserFolderRQLWrapper.class.getName() + ", found class is: "
                    + rqlHierarchyElementParent.getClass().getName() + "!");
        }

        AbstractUserFolder parentIdentifiable = ((UserFolderRQLWrapper) rqlHierarchyElementParent).getIdentifiable();

        if (parentIdentifiable == null) {
            throw new IllegalArgumentException(
                    DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Bitte geben Sie ein Elternelement an!"))
            );
        }

        // The name is passed on as given; this method does not check it for null or for clashes
        // with siblings.
        Name name = create.getName();

        // the new folder is of the same kind as its parent
        AbstractUserFolder newUserFolder;
        // Any AbstractUserFolder subclass other than these two is rejected. The parent is set
        // right after construction, so the new folder is attached before it is wrapped and
        // returned.
        if (parentIdentifiable instanceof UserFolder) {
            newUserFolder = new UserFolder(name);
            newUserFolder.setParent(parentIdentifiable);
        } else if (parentIdentifiable instanceof UserGroupFolder) {
            newUserFolder = new UserGroupFolder(name);
            newUserFolder.setParent(parentIdentifiable);
        } else {
            throw new IllegalArgumentException(
                    "snh: unknown type: " + parentIdentifiable.getClass().getName());
        }

        // The wrapper's path segment will come from the new folder's domain ID.
        return new UserFolderRQLWrapper(newUserFolder);
    }

    @Child
    public UserFolderRQLWrapper getChild(URIPathSegment pathSegment) throws OperationException {

        // decode pulls an int timestamp out of the segment, and getRessource uses that timestamp
        // together with the segment and the user-folder domain ID manager to find the
        // identifiable.
        int timestamp = AbstractDynamicRQLResourceManager.decode(pathSegment, this);

        Resource parentResource = getParentResource();

        UserFolderDomainIdentifiable userFolderDomainIdentifiable = (UserFolderDomainIdentifiable) AbstractDynamicRQLResourceManager.getRessource(
                pathSegment,
                parentResource,
                ModelRoot.current().getUserFolderDomainIDManager(),
                timestamp
        );

        // Both casts tie this manager to the user-folder domain: the result must be a
        // UserFolderDomainIdentifiable whose cast instance is an AbstractUserFolder, otherwise a
        // ClassCastException is thrown.
        AbstractUserFolder abstractUserFolder = (AbstractUserFolder) userFolderDomainIdentifiable.getCastedInstance();

        return new UserFolderRQLWrapper(abstractUserFolder);
    }

    @Override
    public void checkLicenseModule() {
        // The required set holds only LN_BASIS, and on failure its technical name replaces %1 in
        // the localized message.
        LicenseModule base = LicenseModule.LN_BASIS;
        Set<LicenseModule> modules = EnumSet.of(base);

        if (!SarahServerUtil.allLicensesMatch(modules)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Elemente im Arbeitsbereich 'Benutzer und Benutzergruppen' verwenden zu können!")
                            .param("%1", base.getTechnicalName()).build()
            );
        }
    }

    @Override
    public URIPath getURIPath(AbstractUserFolder abstractUserFolder) {
        // A new wrapper is built on every call just to compute the path, and it is not kept.
        RQLUserElement wrapped = new UserFolderRQLWrapper(abstractUserFolder);
        return wrapped.getPath();
    }
}
