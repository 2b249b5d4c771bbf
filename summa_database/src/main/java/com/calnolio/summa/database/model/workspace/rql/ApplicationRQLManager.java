/*
 * Top-level persistent REST manager for applications, stored in the IMDB and rebuilt from the log
 * or from a snapshot through its two extra constructors. read lists the application nodes whose
 * program type is OTHER. getChild resolves a single application by path segment through the
 * inherited readResource, and checkLicenseModule requires the FI_BASIS license module.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.license.LicenseModuleCheckerCapable;
import com.calnolio.sarah.database.model.rest.AbstractDynamicRQLResourceManager;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.apps.AppNode;
import com.calnolio.summa.database.apps.ProgramNode;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.workspace.rql._message._ApplicationRQLManager;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import calnolio.api.rest.PersistentResource;
import calnolio.api.rest.annotations.Child;
import calnolio.api.rest.annotations.Read;
import calnolio.plaf.jre.service.res.operation.OperationException;

public final class ApplicationRQLManager
        extends AbstractDynamicRQLResourceManager<ApplicationRQLCapable>
        implements PersistentResource, LicenseModuleCheckerCapable,
        DefaultObjectGraphMember {

    public ApplicationRQLManager() {
        super("VUP");
    }
    
    @Override
    public void checkLicenseModule() {
        // Same FI_BASIS check as the accounting area workspace, but the message names only the
        // module.
        LicenseModule module = LicenseModule.FI_BASIS;
        if (!LicenseController.getInstance().getLicense().getLicenseModules().contains(module)) {
            throw new IllegalUserActionException(
                    UIText.textDE("Ihnen fehlt die Lizenz '%1', um Anwendungen verwenden zu können!")
                            .param("%1", (Data) module.getTechnicalName())
                            .build());
        }
    }

    @Child
    public ApplicationRQLCapable getChild(final URIPathSegment appID) throws OperationException {
        // The lookup is delegated to the inherited readResource, with this manager as the context.
        return readResource(appID, this);
    }

    @Read
    public void read(_ApplicationRQLManager.Read read) {
        // Every program node in the index is narrowed to AppNodes of type OTHER. Each one is set
        // on the response and written as its own row, and fillRowData then completes the response.
        SummaIndexManager.current().getProgramNodeClassIndex().getAllElementAsSet().stream()
                .filter(node -> (node instanceof AppNode))
                .map(node -> (AppNode) node)
                .filter(node -> (node.getProgramType() == ProgramNode.ProgramType.OTHER))
                .forEach(node -> {
                    read.setApplicationRQLCapable(node);
                    read.write();
                });
        read.fillRowData();
    }



    @Override
    public String getIdentificationName() {
        // Returns the same literal as the static ID field.
        return "AppRQLManager";
    }

    private static int nextIndex = 0;
    public static String ID = "AppRQLManager";

    /**
     * Constructor to construct me from the imdb
     *
     * @param cp Parameters.
     */
    public ApplicationRQLManager(LogConstructorElement cp) {
        // log-based constructor
        super(cp);
    }

    /**
     * Constructor for object graph based construction
     *
     * @param cp for the super constructor
     */
    public ApplicationRQLManager(InstanceConstructorElement cp) {
        // snapshot based constructor
        super(cp);
    }
}
