/*
 * Server-side entry points for building and querying the legal entity partner tree. Each create
 * method resolves the parent by its object id and casts it to LegalEntityPartnerElement. It then
 * lets the legal entity partner facade of SummaRoot create the child, and single creations go on
 * to apply the given attribute values to the new element. In the create and paste methods,
 * IdentifiableNotFoundException from a lookup becomes ServerAccessException, while the two read
 * methods map a missing object to null. The booked-partner read gets partner items from
 * LNValueStorage and converts them with toTreeDataNodes into client views.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.AbstractLegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LegalEntityPartnerServletImpl extends AbstractIMDBServlet implements LegalEntityPartnerServlet {

    @Override
    public void createLegalEntityPartnerItem(@NotNull NameData legalEntityPartnerItemName, Boolean isKUGControlledObject,
                                             long parentId, Map<String, Object> attributeValues) throws ServerAccessException {
        // The parent is resolved before anything is created, so an unknown parentId fails without
        // side effects. A parent that is not a LegalEntityPartnerElement fails the cast with an
        // unchecked ClassCastException, which this catch does not convert.
        try {
            LegalEntityPartnerElement parent =
                    (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parentId);
            //noinspection SuspiciousMethodCalls
            LegalEntityPartnerItem legalEntityPartnerItem = SummaRoot.current().getLegalEntityPartnerFacade()
                    .createLegalEntityPartnerItem(legalEntityPartnerItemName, isKUGControlledObject, parent);
            // Attributes are written only after the facade has created the item, because the
            // update needs the new element as its target; if this update fails, the item already
            // exists.
            SummaRoot.current().getAttributeValueModel().updateAttributeValues(legalEntityPartnerItem, attributeValues);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    @NotNull
    public Map<AssignmentTableContainer.Assignment, IdentifiableView> createLegalEntityPartnerItems(long parentOid,
            @NotNull Map<AssignmentTableContainer.Assignment, IdentifiableView> assignments) throws ServerAccessException {
        try {
            // The map passed in is filled in place: each value is replaced by the view of the item
            // created for its key, and the same map is returned. An empty map comes back unchanged
            // without parentOid being resolved at all. If a lookup fails for a later entry, the
            // items made for earlier entries stay created.
            for (Map.Entry<AssignmentTableContainer.Assignment, IdentifiableView> identifiableViewEntry : assignments.entrySet()) {

                AssignmentTableContainer.Assignment key = identifiableViewEntry.getKey();
                // The parent is looked up again for every entry rather than once before the loop.
                LegalEntityPartnerElement parent = (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parentOid);

                // The item name comes from the assignment key's source name. These items are
                // created as not KUG controlled, and no attribute values are applied to them.
                NameData name = (NameData) Name.safeValueOf(key.getSourceName());
                IdentifiableView view =
                        SummaRoot.current().getLegalEntityPartnerFacade()
                                .createLegalEntityPartnerItem(name, false, parent)
                                .createIdentifiableView();

                // Setting the value through the entry changes no key, so the iteration over the
                // entry set is not disturbed.
                identifiableViewEntry.setValue(view);
            }

            return assignments;
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void createLegalEntityPartnerFolder(@NotNull NameData legalEntityPartnerFolderName, Boolean isKUGControlledObject,
                                               long parentId, Map<String, Object> attributeValues) throws ServerAccessException {
        try {
            LegalEntityPartnerElement parent =
                    (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parentId);
            //noinspection SuspiciousMethodCalls
            LegalEntityPartnerFolder legalEntityPartnerFolder = SummaRoot.current().getLegalEntityPartnerFacade()
                    .createLegalEntityPartnerFolder(legalEntityPartnerFolderName, isKUGControlledObject, parent);
            // Same order as for items: parent lookup, facade creation, then the attribute update
            // on the new folder.
            SummaRoot.current().getAttributeValueModel().updateAttributeValues(legalEntityPartnerFolder, attributeValues);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @Override
    public void createLegalEntityPartnerGroup(@NotNull NameData legalEntityPartnerGroupName, Boolean isKUGControlledObject,
                                              long parentId, Map<String, Object> attributeValues) throws ServerAccessException {
        try {
            LegalEntityPartnerElement parent =
                    (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parentId);
            //noinspection SuspiciousMethodCalls
            LegalEntityPartnerGroup legalEntityPartnerGroup = SummaRoot.current().getLegalEntityPartnerFacade()
                    .createLegalEntityPartnerGroup(legalEntityPartnerGroupName, isKUGControlledObject, parent);
            // Same order as for items and folders, with the attribute update applied to the new
            // group.
            SummaRoot.current().getAttributeValueModel().updateAttributeValues(legalEntityPartnerGroup, attributeValues);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    @NotNull
    @Override
    public List<List<LegalEntityPartnerItemTreeDataNode>> readListOfBookedLegalEntityPartners(@NotNull List<Long> oids)
            throws ServerAccessException {

        // The result has one entry per requested oid, in the same order, so callers match results
        // by index. For oids [a, b, c] where b cannot be found, the result is [nodes of a, null,
        // nodes of c].
        final List<List<LegalEntityPartnerItemTreeDataNode>> result = new ArrayList<>(oids.size());

        for (Long oid : oids) {
            try {
                result.add(getBookedPartnerNodes(
                        (ValueHolder) IdentifiableManager.current().getIdentifiable(oid)));
            } catch (IdentifiableNotFoundException e) {
                // A missing object yields a null slot instead of aborting the whole batch. Only
                // IdentifiableNotFoundException is handled, so an oid whose object is not a
                // ValueHolder still fails with ClassCastException.
                result.add(null);
            }
        }
        return result;
    }

    private List<LegalEntityPartnerItemTreeDataNode> getBookedPartnerNodes(
            ValueHolder valueHolder) {
        // Asks the value storage for the partner items booked on this value holder and converts
        // them into client tree nodes.
        return LegalEntityPartnerServletImpl.toTreeDataNodes(
                LNValueStorage.current().getBookedLegalEntityPartner(valueHolder)
                        .iterator());
    }

    @Nullable
    @Override
    public TreeDataNode readTreeDataNode(long oid) {
        // Returns null both when the oid is unknown and when the object is not an
        // AbstractLegalEntityPartnerElement, so callers cannot tell these cases apart.
        return (TreeDataNode) IdentifiableManager.current()
                .getIdentifiableOptional(oid)
                .filter(AbstractLegalEntityPartnerElement.class::isInstance)
                .map(AbstractLegalEntityPartnerElement.class::cast)
                .map(AbstractLegalEntityPartnerElement::createIdentifiableView)
                .orElse(null);
    }

    @Override
    public void executeWritingPasteChild(long parentOid, @NotNull List<Long> childOids, boolean copy) throws ServerAccessException {
        try {
            LegalEntityPartnerElement parent = (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(parentOid);
            // Children are processed one by one in list order, and each is put under the parent as
            // soon as it is resolved.
            childOids.forEach(childOid -> {
                try {
                    LegalEntityPartnerElement child = (LegalEntityPartnerElement) IdentifiableManager.current().getIdentifiable(childOid);
                    if (copy) {
                        // With copy set, the copy is attached to the parent and the original keeps
                        // its place; otherwise the existing element itself is moved.
                        child = child.createCopy();
                    }
                    child.setParent(parent);
                } catch (IdentifiableNotFoundException e) {
                    // The lambda cannot throw the checked exception, so an unknown child becomes
                    // an unchecked IllegalArgumentException that passes the outer catch
                    // unconverted. Children earlier in the list have already been moved by then.
                    throw new IllegalArgumentException(e);
                }
            });
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }
    }

    private static List<LegalEntityPartnerItemTreeDataNode> toTreeDataNodes(
            Iterator<LegalEntityPartnerItem> legalEntityPartnerItemIterator) {
        // Drains the iterator into a new list in iteration order; an empty iterator gives an empty
        // list.
        List<LegalEntityPartnerItemTreeDataNode> treeDataNodes = new ArrayList<>();
        while (legalEntityPartnerItemIterator.hasNext()) {
            treeDataNodes.add(legalEntityPartnerItemIterator.next().createIdentifiableView());
        }
        return treeDataNodes;
    }

}
