/*
 * Creates a business unit group individual under the tree node given at construction, using the
 * inherited dialog flow to collect a name and an attribute map. The label and symbol of the
 * matching metadata entry serve as both action name and dialog title. The returned runnable passes
 * the collected values to the organisation element servlet.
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

public class NewBusinessUnitGroupIndividualUserAction extends AbstractDefaultNewConsolidatableHierarchyUserAction {

    public NewBusinessUnitGroupIndividualUserAction(UIContext context, TreeDataNode parent) {
        super(context,
                (Data) OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL.getLabelName(),
                OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL.getLabelSymbol(),
                parent,
                (Data) OrganisationElementMetaData.BUSINESS_UNIT_GROUP_INDIVIDUAL.getLabelName());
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
        // The lambda reads the dialog values only when it runs, so name and attributes must
        // already be stored under their keys by then; overwrite is captured from the call and
        // passed through unchanged.
        return () -> ServletAccess.get(OrganisationElementManagerServlet.class)
                .createBusinessUnitGroupIndividual(
                        this.getParent().getObjectID(),
                        (NameData) this.getDialogValueFor(this.getConsolidatableNameKey()),
                        overwrite,
                        (Map) this.getDialogValueFor(this.getConsolidatableAttributesKey()));
    }

}
