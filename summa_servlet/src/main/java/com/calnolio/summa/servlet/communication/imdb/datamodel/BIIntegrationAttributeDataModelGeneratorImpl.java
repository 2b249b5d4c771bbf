/*
 * Builds the attribute tree offered to BI integration. Under a synthetic root with ID -1 it places
 * the persistent attribute folder hierarchy and a folder of reserved system attributes.
 * modelChanged keeps the client tree current by turning edit, insert and remove events on
 * attribute hierarchy elements into changeChild, insertChild and removeChild calls. Each call
 * addresses the affected parent by an ID path: the prefix [-1], then the object IDs of the parent
 * and its ancestors, from the top down. Persistent folders become plain tree nodes, and attributes
 * become DimensionAttributeTreeDataNode leaves.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.IdentifiableInsertEvent;
import com.calnolio.identifiable.database.notification.IdentifiableRemoveEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.AttributeHierarchyElement;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.database.model.attribute.PersistentAttributeFolder;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractTreeMADMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.ReservedAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionAttributeTreeDataNode;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationAttributeDataModelGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

public class BIIntegrationAttributeDataModelGeneratorImpl extends AbstractTreeMADMG<TreeDataModel>
        implements BIIntegrationAttributeDataModelGenerator {
    /**
     * Casts the event's elements to AttributeHierarchyElement without checking, so any other type
     * raises ClassCastException. An edited element is sent without its children, while an inserted
     * one carries its whole subtree. Other event types are ignored.
     */
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public void modelChanged(ModelEvent event) {
        if (event instanceof IdentifiableEditEvent) {
            final IdentifiableEditEvent editEvent = (IdentifiableEditEvent) event;
            final AttributeHierarchyElement edited = (AttributeHierarchyElement) editEvent.getIdentifiable();

            changeChild(getEditedElementPath(editEvent), editEvent.getListIndex(),
                        createAttributeTreeNode(edited, false), event.getEventCallback());
        } else if (event instanceof IdentifiableInsertEvent) {
            final IdentifiableInsertEvent insertEvent = (IdentifiableInsertEvent) event;
            final AttributeHierarchyElement inserted = (AttributeHierarchyElement) insertEvent.getInsertedChild();

            insertChild(getInsertedChildPath(insertEvent), insertEvent.getInsertedChildIndex(),
                        createAttributeTreeNode(inserted, true), event.getEventCallback());
        } else if (event instanceof IdentifiableRemoveEvent) {
            IdentifiableRemoveEvent removeEvent = (IdentifiableRemoveEvent) event;
            removeChild(getRemovedChildPath(removeEvent), removeEvent.getRemovedChildIndex(), event.getEventCallback());
        }
    }

    protected NotificationKey[] getNotificationKeys() {
        return new NotificationKey[]{
                new ClassNotificationKey(AttributeHierarchyElement.class.getName())};
    }

    @Override
    protected TreeDataModel createTreeDataModel() {
        // The root's ID -1 is the same value that getTypePathPrefix puts first in every event
        // path.
        final TreeDataNode rootNode =
                new TreeDataNode(-1L, (NameData) Name.valueOf("root"), null, URIPath.NIL);
        rootNode.addChild(createAttributeFolderNode(SummaRoot.current().getAttributeModel().getRootFolder()));
        rootNode.addChild(createSystemAttributeFolder());
        return new TreeDataModel(dataModelGeneratorParameter, rootNode);
    }

    /**
     * Reserved attributes are added in enum declaration order, each wrapped in a
     * DimensionAttributeContainer; this folder node is created without an object ID or URI path.
     */
    private TreeDataNode createSystemAttributeFolder() {
        final TreeDataNode rootNodeForSystemAttributes =
                new TreeDataNode((NameData) UIName.DE("Systemattribute"), null);
        rootNodeForSystemAttributes.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        rootNodeForSystemAttributes.setSymbol(Symbol.FOLDER_16);

        for (final ReservedAttribute ra : ReservedAttribute.values()) {
            // the OID and the user dependent model locale are not offered as system attributes
            if (ra == ReservedAttribute.OID || ra == ReservedAttribute.USER_DEPENDENT_MODEL_LOCALE) {
                continue;
            }
            final DimensionAttributeContainer rac = new DimensionAttributeContainer(ra);
            final DimensionAttributeTreeDataNode nodeForReservedAttribute =
                    new DimensionAttributeTreeDataNode(rac);
            rootNodeForSystemAttributes.addChild(nodeForReservedAttribute);
        }

        return rootNodeForSystemAttributes;
    }

    /**
     * The removed child's class is used only to pick the prefix, and the path ends at the parent;
     * removeChild addresses the child itself by its index.
     */
    private List<Long> getRemovedChildPath(IdentifiableRemoveEvent removeEvent) {
        final Class removedChildClass = removeEvent.getRemovedChildClass();
        final AttributeHierarchyElement removedChildParent =
                (AttributeHierarchyElement) removeEvent.getParent();
        return buildPath(getTypePathPrefix(removedChildClass), removedChildParent);
    }

    private List<Long> getInsertedChildPath(IdentifiableInsertEvent insertEvent) {
        final AttributeHierarchyElement inserted = (AttributeHierarchyElement) insertEvent.getInsertedChild();
        final Class insertedClass = inserted.getClass();
        return buildPath(getTypePathPrefix(insertedClass), (AttributeHierarchyElement) insertEvent.getParent());
    }

    /**
     * The path ends at the edited element's parent, inside which changeChild addresses the element
     * by its list index.
     */
    private List<Long> getEditedElementPath(IdentifiableEditEvent editEvent) {
        return buildPath(
                getTypePathPrefix(editEvent.getIdentifiable().getClass()),
                (AttributeHierarchyElement) ((AttributeHierarchyElement) editEvent.getIdentifiable()).getParent()
        );
    }

    /**
     * Walks upward from parent through getParent, then reverses the IDs so they run from the top
     * down. Example: a parent with OID 7 inside a top folder with OID 3 gives reversePath [7, 3],
     * reversed to [3, 7], and with prefix [-1] the result is [-1, 3, 7]. A null parent yields just
     * the prefix.
     */
    private List<Long> buildPath(List<Long> typePathPrefix, FolderElement parent) {
        final List<Long> reversePath = new ArrayList<>();
        FolderElement element = parent;
        while (element != null) {
            reversePath.add(element.getObjectID());
            element = element.getParent();
        }

        Collections.reverse(reversePath);
        final List<Long> completePath = new ArrayList<>(typePathPrefix.size() + reversePath.size());
        completePath.addAll(typePathPrefix);
        completePath.addAll(reversePath);
        return completePath;
    }

    /**
     * Only AttributeHierarchyElement types get a prefix. A ReservedAttribute class, or any other
     * class, throws IllegalStateException, which aborts modelChanged for that event.
     */
    private List<Long> getTypePathPrefix(Class clazz) {
        List<Long> typePathPrefix;
        if (AttributeHierarchyElement.class.isAssignableFrom(clazz)) {
            typePathPrefix = Collections.singletonList(-1L);
        } else if (ReservedAttribute.class.isAssignableFrom(clazz)) {
            throw new IllegalStateException("snh: reservedAttribute is not editable!");
        } else {
            throw new IllegalStateException("snh: unknown Type!");
        }
        return typePathPrefix;
    }

    /**
     * The top attribute folder node takes the fixed ID 3801 and the bold folder format instead of
     * the folder's own ID and URI path. Only the folder's children are converted, each with its
     * full subtree.
     */
    private TreeDataNode createAttributeFolderNode(PersistentAttributeFolder folder) {
        final TreeDataNode rootNodeForFolder =
                new TreeDataNode(3801L, (NameData) UIName.DE("Attribute"),
                                 null, URIPath.NIL);
        rootNodeForFolder.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
        rootNodeForFolder.setSymbol(Symbol.FOLDER_16);
        final List<? extends FolderElement> children = folder.getChildren();
        for (final FolderElement child : children) {
            final TreeDataNode childNode = createAttributeTreeNode(child, true);
            rootNodeForFolder.addChild(childNode);
        }
        return rootNodeForFolder;
    }

    /**
     * Anything that is not a PersistentAttributeFolder is cast to PersistentAttribute, so another
     * FolderElement type raises ClassCastException. Folders keep their own ID, name, symbol and
     * URI path, with the non-bold folder format. withChildren is passed down unchanged, so false
     * yields a single node and true the whole subtree.
     */
    private TreeDataNode createAttributeTreeNode(FolderElement element, boolean withChildren) {
        if (element instanceof PersistentAttributeFolder) {
            final TreeDataNode folderTreeNode =
                    new TreeDataNode(element.getObjectID(), element.getNameData(),
                                     null, IdentifiableUtil.getURIPath(element));
            folderTreeNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
            folderTreeNode.setSymbol(element.getSymbol());
            if (withChildren) {
                final List<? extends FolderElement> children =
                        ((PersistentAttributeFolder) element).getChildren();
                for (final FolderElement child : children) {
                    final TreeDataNode childNode = createAttributeTreeNode(child, withChildren);
                    folderTreeNode.addChild(childNode);
                }
            }
            return folderTreeNode;
        } else {
            // An attribute leaf carries its name, symbol, key, type and model-locale flag in the
            // container instead of an object ID.
            final PersistentAttribute attribute = (PersistentAttribute) element;
            final DimensionAttributeContainer dac =
                    new DimensionAttributeContainer(attribute.getNameData(), attribute.getSymbol(),
                                                    attribute.getKey(), attribute.getType(), attribute.isModelLocale());
            return new DimensionAttributeTreeDataNode(dac);
        }
    }

}
