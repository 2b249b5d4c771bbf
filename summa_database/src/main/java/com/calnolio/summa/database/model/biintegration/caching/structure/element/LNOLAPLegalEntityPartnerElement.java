/*
 * Represents a legal entity partner as a node in an OLAP hierarchy tree, with its parent and
 * children held in observable properties. Each constructor attaches the new node to its parent's
 * child list, either at the end or at a given position, so building the tree top-down links both
 * directions at once. The type, icon and row format are not stored. Each call reads them from the
 * partner looked up by object ID, so they follow later changes to that partner. kill tears the
 * subtree down from the children upward and finally unhooks this node from its parent.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.base.collection.list.IList;
import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;

public class LNOLAPLegalEntityPartnerElement extends LNOLAPIdentifiableElement {

    private ObservableObject<LNOLAPElement> parent;

    private W_ObservableList<LNOLAPElement> children;


    /**
     * The element's object ID also serves as its string ID; a null parent makes this a root node
     * and registers nothing.
     */
    public LNOLAPLegalEntityPartnerElement(LNOLAPHierarchy hierarchy, LegalEntityPartnerElement element, String label, LNOLAPLegalEntityPartnerElement parent) {
        super(hierarchy, element.getObjectID(), Long.toString(element.getObjectID()), label);
        this.children = W_ObservableList.of();
        this.parent = new SimpleObject<LNOLAPElement>(parent);
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * Same as the other constructor, except that it inserts this node into the parent's children
     * at position index instead of at the end.
     */
    public LNOLAPLegalEntityPartnerElement(LNOLAPHierarchy hierarchy, LegalEntityPartnerElement element, String label, LNOLAPLegalEntityPartnerElement parent, int index) {
        super(hierarchy, element.getObjectID(), Long.toString(element.getObjectID()), label);
        this.children = W_ObservableList.of();
        this.parent = new SimpleObject<LNOLAPElement>(parent);
        if (parent != null) {
            parent.addChild(index, this);
        }
    }

    @Override
    public String getType() {

        LegalEntityPartner legalEntityPartner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(this
                .getObjectID());

        // Partner items map to PartnerCode and partner groups to PartnerGroup; any other partner
        // subtype yields null.
        if (legalEntityPartner instanceof LegalEntityPartnerItem) {
            return "PartnerCode";
        } else if (legalEntityPartner instanceof LegalEntityPartnerGroup) {
            return "PartnerGroup";
        }

        return null;
    }

    @Override
    public String getIconID() {

        LegalEntityPartner legalEntityPartner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(this
                .getObjectID());

        return Integer.toString(legalEntityPartner.getSymbol().getIconID());
    }

    @Override
    public String getRowFormatID() {

        LegalEntityPartner legalEntityPartner = IdentifiableManager.current().getIdentifiableThrowRuntimeException(this
                .getObjectID());

        return Integer.toString(legalEntityPartner.getRowFormatID());
    }

    @Override
    public ObservableObject<LNOLAPElement> propParent() {
        return this.parent;
    }

    @Override
    public W_ObservableList<LNOLAPElement> propChildren() {
        return this.children;
    }

    public void addChild(LNOLAPLegalEntityPartnerElement child) {
        this.children.inject(child);
    }

    public void addChild(int index, LNOLAPLegalEntityPartnerElement child) {
        this.children.injectAt(index, child);
    }

    @Override
    public void kill() {
        // Iterates a snapshot because the kill of a child partner element removes that child from
        // this list through its parent link, which would change the list while the loop walks it.
        IList<LNOLAPElement> copy = IList.ofAll(this.children);
        for (LNOLAPElement child : copy) {
            child.kill();
        }
        super.kill();
        // Only a node linked to a parent removes itself from that parent's children; a root skips
        // this step.
        LNOLAPElement parent = this.parent.get();
        if (parent != null) {
            parent.propChildren().absent(this);
        }
    }

}
