/*
 * Serves contact-filter requests: it filters either the nodes of one tree or all contacts in the
 * contact class index through a ContactFilter built from the request's filter data, and it lists
 * the selectable contact actions. Each call builds a new ContactFilter, so no filter state is kept
 * between requests.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.Contact;
import com.calnolio.adam.database.model.sales.ContactAction;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.communication.servlet.imdb.ContactFilterServlet;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ContactFilterServletImpl extends AbstractIMDBServlet implements ContactFilterServlet {
    
    /**
     * Collects the object ID of every node the tree's filtered iterator yields, in iteration
     * order.
     */
    public @NotNull List<Long> readFilteredContacts(final long treeOID, final @NotNull ContactFilterData filterData) {
		Iterator<Node> iterator = iterateTreeContacts(treeOID, filterData);
        List<Long> oidList = new ArrayList<>();
        while(iterator.hasNext()){
            Node contact = iterator.next();
            oidList.add(contact.getObjectID());
        }
        return oidList;
    }
    
    /**
     * Only the top-level contacts are filtered; each one's view gets its complete subtree of
     * Contact children from buildChildViews, whether or not those children pass the filter.
     */
    public @NotNull List<TreeDataNode> readFilteredIdentifiableViews(final @NotNull ContactFilterData filterData) {
        Iterator<Contact> iterator  = iterateFilteredContacts(filterData);
        List<TreeDataNode> treeDataNodes = new ArrayList<>();
        while(iterator.hasNext()){
            Contact contact = iterator.next();
            TreeDataNode dataNode = contact.createIdentifiableView();
            dataNode.setChildren(buildChildViews(contact));
            treeDataNodes.add(dataNode);
        }
        
        return treeDataNodes;
    }
    /**
     * Returns views of the serial-letter class index elements followed by those of the newsletter
     * class index, without removing duplicates.
     */
    public @NotNull List<IdentifiableView> readContactActions() {
        List<IdentifiableView> contactActions = new ArrayList<>();
        Iterator<ContactAction> iterator = SummaIndexManager.current().getSerialLetterClassIndex().getAllElements();
        while(iterator.hasNext()){
            ContactAction next = iterator.next();
            contactActions.add(next.createIdentifiableView());
        }
        Iterator<ContactAction> iterator1 = SummaIndexManager.current().getNewsletterClassIndex().getAllElements();
        while(iterator1.hasNext()){
            ContactAction next = iterator1.next();
            contactActions.add(next.createIdentifiableView());
        }
        return contactActions;
    }

    /**
     * Looks up the tree by OID and lets the tree apply the filter while it iterates.
     */
    private static Iterator<Node> iterateTreeContacts(long treeOID, ContactFilterData filterData) {
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        Tree tree = (Tree)identifiableManager.getIdentifiableThrowRuntimeException(treeOID);
		return tree.getIterator(new ContactFilter(filterData));
	}

    private static Iterator<Contact> iterateFilteredContacts(ContactFilterData filterData) {
		return new ContactFilter(filterData).getIterator(SummaIndexManager.current().getContactClassIndex().getAllElements());
	}
    
    /**
     * Recurses depth-first through the children, keeping only Contacts; a non-Contact child is
     * dropped together with its whole subtree.
     */
    private List<TreeDataNode> buildChildViews(Contact contact){
        List<TreeDataNode> childViews = new ArrayList<>(contact.getChildCount());
        for(int i = 0; i < contact.getChildCount(); i++){
            Node child = contact.getChild(i);
            if(child instanceof Contact){
                TreeDataNode next = ((Contact)child).createIdentifiableView();
                next.setChildren(buildChildViews((Contact)child));
                childViews.add(next);
            }
        }
        return childViews;
    }
    
}
