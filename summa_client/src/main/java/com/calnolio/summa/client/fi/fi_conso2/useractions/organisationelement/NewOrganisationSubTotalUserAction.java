/*
 * Creates an organisation subtotal under the tree node given at construction, using the inherited
 * dialog flow for name and attributes. It differs from the other creation actions in that the
 * server call takes a NameAndAttributes. The dialog's name is therefore normalised to that type
 * before the runnable is built.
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
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;

public class NewOrganisationSubTotalUserAction extends AbstractDefaultNewConsolidatableHierarchyUserAction {

    public NewOrganisationSubTotalUserAction(UIContext context, TreeDataNode parent) {
        super(context,
                (Data) OrganisationElementMetaData.ORGANISATION_SUB_TOTAL.getLabelName(),
                OrganisationElementMetaData.ORGANISATION_SUB_TOTAL.getLabelSymbol(),
                parent,
                (Data) OrganisationElementMetaData.ORGANISATION_SUB_TOTAL.getLabelName());
    }

    /**
     * Always true, so whatever the base action gates on this flag is enabled for subtotals.
     */
    @Override
    protected boolean isForceNameApplicable() {
        return true;
    }

    @SuppressWarnings("synthetic-access")
    @Override
    protected ServerAccessRunnable getServletRunnable(boolean overwrite) {
        // Unlike the attributes, the name is read and converted when the runnable is built, so it
        // must be stored before getServletRunnable is called.
        NameData nameData = (NameData) this.getDialogValueFor(this.getConsolidatableNameKey());
        final NameAndAttributes name;
        // A name that is already a NameAndAttributes is passed on as is, keeping its attributes.
        if (nameData instanceof NameAndAttributes) {
            name = (NameAndAttributes) nameData;
        } else {
            // Any other NameData is translated to a plain name and wrapped, so the servlet always
            // receives a NameAndAttributes.
            name = NameAndAttributes.valueOf(nameData.translateToName());
        }
        // The attribute map is still read lazily, when the runnable executes.
        return () -> ServletAccess.get(OrganisationElementManagerServlet.class)
                .createOrganisationSubTotal(
                        this.getParent().getObjectID(),
                        name,
                        overwrite,
                        (Map) this.getDialogValueFor(this.getConsolidatableAttributesKey()));
    }

}
