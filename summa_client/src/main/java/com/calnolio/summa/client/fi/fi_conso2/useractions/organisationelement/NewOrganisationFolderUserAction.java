/*
 * Creates an organisation folder under the tree node given at construction. The inherited dialog
 * flow collects a name and an attribute map, and the folder's metadata label and symbol serve as
 * action name and dialog title. The runnable hands these values to the servlet's folder creation
 * call.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.NameData;

public class NewOrganisationFolderUserAction extends AbstractDefaultNewConsolidatableHierarchyUserAction {

    public NewOrganisationFolderUserAction(UIContext context, TreeDataNode parent) {
        super(context,
                (Data) OrganisationElementMetaData.ORGANISATION_FOLDER.getLabelName(),
                OrganisationElementMetaData.ORGANISATION_FOLDER.getLabelSymbol(),
                parent,
                (Data) OrganisationElementMetaData.ORGANISATION_FOLDER.getLabelName());
    }

    /**
     * Always true, so whatever the base action gates on this flag is enabled for folders.
     */
    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected ServerAccessRunnable getServletRunnable(boolean overwrite) {
        // Name and attributes are looked up when the runnable runs, not when it is built; the
        // overwrite flag is fixed at build time.
        return () -> ServletAccess.get(OrganisationElementManagerServlet.class)
                .createConsolidatableHierarchyFolder(
                        this.getParent().getObjectID(),
                        (NameData) this.getDialogValueFor(this.getConsolidatableNameKey()),
                        overwrite,
                        (Map) this.getDialogValueFor(this.getConsolidatableAttributesKey()));
    }

}
