/*
 * Creates a consolidation unit group individual under the tree node given at construction. The
 * inherited dialog flow collects the name and attribute map, and the label and symbol of the
 * matching metadata entry serve as action name and dialog title. The runnable forwards these
 * values to the organisation element servlet.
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

public class NewConsolidationUnitGroupIndividualUserAction extends AbstractDefaultNewConsolidatableHierarchyUserAction {

    public NewConsolidationUnitGroupIndividualUserAction(UIContext context, TreeDataNode parent) {
        super(context,
                (Data) OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL.getLabelName(),
                OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL.getLabelSymbol(),
                parent,
                (Data) OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL.getLabelName());
    }

    /**
     * Always true, so whatever the base action gates on this flag is enabled for this element
     * type.
     */
    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected ServerAccessRunnable getServletRunnable(boolean overwrite) {
        // The dialog values are read only when the runnable executes, so they must be stored under
        // the name and attribute keys first; overwrite is captured from this call.
        return () -> ServletAccess.get(OrganisationElementManagerServlet.class)
                .createConsolidationUnitGroupIndividual(
                        this.getParent().getObjectID(),
                        (NameData) this.getDialogValueFor(this.getConsolidatableNameKey()),
                        overwrite,
                        (Map) this.getDialogValueFor(this.getConsolidatableAttributesKey()));
    }

}
