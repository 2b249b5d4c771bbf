/*
 * Builds the legal-entity partner hierarchy as a nested JSON tree for the report context.
 * getPartnerTree runs inside the session's read-access wrapper and fetches the root from the
 * current SummaRoot's partner facade. It passes that root to toTreeNode, which recurses through
 * every child and puts each child's node into its parent's children array. Any context other than
 * report throws IllegalArgumentException.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;

@Path("partner")
public class PartnerRestResource {
    private static final String idKey = "id";
    private static final String parentIdKey = "parentId";
    private static final String nameKey = "name";
    private static final String styleKey = "style";
    private static final String selectableKey = "isSelectable";
    private static final String childrenKey = "children";

    /**
     * The client receives each constant's name() as the style value, so renaming a constant
     * changes the JSON.
     */
    private enum PartnerStyle {
        folder,
        group,
        partner,
        queryPartner,
    }

    @Context
    WebClientSession session;

    @GET
    @Path("tree/{context}")
    public Response getPartnerTree(@PathParam("context") DimensionTreeContext context) {
        return this.session.withSarahReadAccess(() -> {
            // The root is fetched and cast before the context is checked, so this happens even for
            // contexts that then throw.
            var root = (LegalEntityPartnerElement) SummaRoot.current().getLegalEntityPartnerFacade().getRoot();
            if (context == DimensionTreeContext.report) {
                return toTreeNode(new ObjectMapper(), root);
            } else {
                throw new IllegalArgumentException();
            }
        });
    }

    @NotNull
    private static ObjectNode toTreeNode(@NotNull ObjectMapper mapper, @NotNull LegalEntityPartnerElement element) {
        var elementNode = mapper.createObjectNode();
        // The element ID and the parent ID are both written as strings.
        elementNode.put(idKey, String.valueOf(element.getObjectID()));

        var parent = element.getParent();
        // The root has no parent, so its node has no parentId field.
        if (parent != null) {
            elementNode.put(parentIdKey, String.valueOf(parent.getObjectID()));
        }

        elementNode.put(nameKey, WebReportUtil.getName(element));

        // Items get the style queryPartner or partner depending on isQuery. Items and groups are
        // selectable and folders are not. Any other element class aborts the whole tree with
        // IllegalStateException.
        if (element instanceof PersistentLegalEntityPartnerItem) {
            var partnerItem = (PersistentLegalEntityPartnerItem) element;
            var style = partnerItem.isQuery() ? PartnerStyle.queryPartner.name() : PartnerStyle.partner.name();
            elementNode.put(styleKey, style);
            elementNode.put(selectableKey, true);
        } else if (element instanceof PersistentLegalEntityPartnerGroup) {
            elementNode.put(styleKey, PartnerStyle.group.name());
            elementNode.put(selectableKey, true);
        } else if (element instanceof PersistentLegalEntityPartnerFolder) {
            elementNode.put(styleKey, PartnerStyle.folder.name());
            elementNode.put(selectableKey, false);
        } else {
            throw new IllegalStateException("Can't convert class " + element.getClass().getName());
        }

        var childArray = mapper.createArrayNode();
        // The double cast through raw List lets getChildren be iterated as
        // LegalEntityPartnerElement. Recursion is as deep as the tree, and a childless element
        // gets an empty children array.
        for (LegalEntityPartnerElement child : (List<LegalEntityPartnerElement>) (List) element.getChildren()) {
            childArray.add(toTreeNode(mapper, child));
        }
        elementNode.set(childrenKey, childArray);

        return elementNode;
    }
}
