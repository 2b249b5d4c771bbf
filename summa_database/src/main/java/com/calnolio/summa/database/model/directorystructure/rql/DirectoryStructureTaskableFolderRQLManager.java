/*
 * Serves taskable folders as one REST resource hung below the current model root under a fixed
 * path segment. A create request supplies a name and a parent path; a new folder node is built
 * from the name, attached under the loaded parent, and returned. A child lookup goes the other
 * way, decoding a path segment into an int domain ID and fetching the folder with that ID from the
 * model root's taskable folder manager. Before access, checkLicenseModule rejects users whose
 * license lacks the basis module.
 */
package com.calnolio.summa.database.model.directorystructure.rql;

import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.model.directorystructure.DirectoryStructureTaskableFolderNode;
import com.calnolio.summa.database.model.directorystructure.rql._message._DirectoryStructureTaskableFolderRQLManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Create;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

/**
 * Description: Liefert einen Verzeichniseintrag fürs Client bereit.
 *
 * @see DirectoryStructureTaskableFolderRQLCapable
 */
public enum DirectoryStructureTaskableFolderRQLManager implements PersistentResource, LicenseModuleCheckerCapable {
    /**
     * The enum's single constant makes this manager a singleton, so all requests share the fixed
     * path segment and message below.
     */
    INSTANCE;
    /**
     * German user text; "%1" is replaced with the missing module's name in checkLicenseModule.
     */
    private final String licenseMessage = "Ihnen fehlt die Lizenz '%1', um Verzeichnisstrukturen im Arbeitsbereich 'Arbeitsbereiche' verwenden zu k\u00f6nnen!";
    private final URIPathSegment pathSegment = URIPathSegment.valueOf("QTP");

    @Create
    public DirectoryStructureTaskableFolderRQLCapable create(_DirectoryStructureTaskableFolderRQLManager.Create request) throws ResourceException {
        // The parent is later cast to Node, so a resolved parent must be a Node as well as an
        // RQLHierarchyElement.
        RQLHierarchyElement parent = request.getParent();//Parent Element lesen

        //Neuer Verzeichniseintrag mit Namen
        DirectoryStructureTaskableFolderNode dir = new DirectoryStructureTaskableFolderNode((NameData) request.getName());

        //Neuen Verzeichniseintrag am Parent Element einhängen
        ((Node) parent).addChild(dir);

        // The new node goes back to the caller as the folder resource, readable through its RQL
        // capable interface.
        return dir;
    }


    /**
     * Inverse of the folder's getPathSegment, which encodes its domain ID; decoding the segment
     * with this manager yields the ID again, and an ID without a folder raises
     * DomainIdentifiableNotFoundException.
     */
    @Child
    public DirectoryStructureTaskableFolderRQLCapable getChild(URIPathSegment resourceName)
            throws DomainIDManager.DomainIdentifiableNotFoundException, OperationException {
        int id = AbstractDynamicRQLResourceManager.decode(resourceName, this);
        return (DirectoryStructureTaskableFolderNode) ModelRoot.current().getTaskableFolderDomainIdentifiableManager().getDomainIdentifiable(id);
    }

    @Override
    public void checkLicenseModule() {
        LicenseModule neededModule = LicenseModule.LN_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(neededModule)) {
            // The user-facing error carries the module name in place of "%1".
            throw new IllegalUserActionException(UIText.textDE(licenseMessage).param("%1", (Data) Text.safeValueOf(neededModule.toString())).build());
        }
    }

    @Override
    public URIPathSegment getPathSegment() {
        return this.pathSegment;
    }

    @Override
    public Resource getParentResource() {
        // Links this resource below ModelRoot.current(), so folder paths are formed under the
        // model root followed by this manager's segment.
        return ModelRoot.current();
    }
}
