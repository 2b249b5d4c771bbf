package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.listener.FinancialAreaDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.datamodel.SarahOptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.structurevalidation.ConsolidatableElementStructureValidatorRunner;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Default child/parent support of {@link ConsolidatableElement}s.
 * Includes a list of its {@link #getSortableChildren() children}, and knows about its parent. If the child list
 * is {@link #isSortAlphabetically() sorted alphabetically}, the TreeData will try to put all children in ascending
 * order.
 * <p/>
 * If a list of children is not sorted alphabetically but maintains a generic list order, children can be manually
 * {@link #sort(List) reordered}
 */
public class DefaultChildParentSupport<T extends ConsolidatableElement<T>> extends DefaultPersistentObject implements ChildParentSupport<T>, DefaultObjectGraphMember {

    /**
     * The four persistent fields are read and written through the change manager with the current
     * transaction, not directly. Their order must match the index constants below and the switch
     * cases of the _ln_ methods.
     */
    private ChildParentSupportHolder<T> owner;
    private T parent;
    private PersistentList<T> children;
    private boolean sortAlphabetically;

    // indices of the persistent fields
    private static int CHILDREN_INDEX = 0;
    private static int PARENT_INDEX = 1;
    private static int SORT_ALPHABETICALLY_INDEX = 2;
    private static int OWNER_INDEX = 3;
    private static int FIELD_COUNT = 4;


    /**
     * @param owner
     *         owner of the childParentSupport
     */
    public DefaultChildParentSupport(@NotNull ChildParentSupportHolder<T> owner) {
        // A new support starts with an empty child list and no parent.
        children = new PersistentArrayList<>();
        this.owner = owner;
    }


    /**
     * Creates a new child parent support for the given holder via the owner and takes over the sort setting.
     *
     * @param newParent
     *         holder of the new childParentSupport
     * @return the new childParentSupport
     */
    public DefaultChildParentSupport<T> createCopy(@NotNull ChildParentSupportHolder<T> newParent) {
        // The copy is created by the owner's factory for the new holder, and only the sort flag is
        // taken over, not the children.
        DefaultChildParentSupport<T> newChildParentSupport = owner.createChildParentSupport(newParent);
        newChildParentSupport.setSortAlphabetically(isSortAlphabetically());
        return newChildParentSupport;
    }

    /**
     * fills tree node according to sort parameters of child partial.
     *
     * @param tdn
     *         which to fill
     */
    public void fillTreeDataNode(TreeDataNode tdn) {
        tdn.setSortChildren(isSortAlphabetically());
    }


    /**
     * @return the parent, or {@code null} if it has no parent
     */
    @Override
    @SuppressWarnings("unchecked")
    public final T getParent() {
        Transaction transaction = Transaction.current();
        return (T) readField(PARENT_INDEX, transaction);
    }

    @Override
    public void setParent(T parent, Set<OptionalStructureChangeHint> changeHints) {
        Transaction transaction = Transaction.current();
        // Setting the owner as its own parent, or setting the parent it already has, is silently
        // ignored.
        if (Util.equals(owner, parent) || Util.equals(getParent(), parent)) {
            return;
        }

        if (parent != null) {
            // Only a non-null new parent is type-checked; here the owner plays the child role.
            validateChildType(owner, (ChildParentSupportHolder<T>) parent);
        }

        // The owner is detached from the old parent before the field is overwritten, because
        // removeChild uses the owner's list index in the old parent's list. addChild below then
        // gives it a new index.
        if (getParent() != null) {
            getSupport(getParent()).removeChild(ownerAsChild(), changeHints);
        }


        writeField(parent, PARENT_INDEX, transaction);

        // getParent() now returns the newly written parent; with null, the owner is left detached.
        if (getParent() != null) {
            getSupport(getParent()).addChild(ownerAsChild(), changeHints);
        }

        // Every parent change, including a change to null, registers the owner's workspace
        // structure validator to run.
        ConsolidatableElementStructureValidatorRunner.getInstance().addValidator(owner.getWorkspaceStructureValidator());
    }


    /**
     * Enables the auto-sorting feature.
     *
     * @param sortAlphabetically
     *         if the children of this element will be in alphabetical order
     */
    @Override
    public void setSortAlphabetically(boolean sortAlphabetically) {
        Transaction transaction = Transaction.current();
        if (isSortAlphabetically() != sortAlphabetically) {
            writeField(Boolean.valueOf(sortAlphabetically), SORT_ALPHABETICALLY_INDEX, transaction);
            notifyAncestors();
            owner.scheduleModelEditEvent();
        }
    }

    /**
     * If the auto-sorting feature is enabled,
     * the children will be in alphabetical order
     *
     * @return if we are sorting alphabetically
     */
    @Override
    public final boolean isSortAlphabetically() {
        Transaction transaction = Transaction.current();
        return (Boolean) readField(SORT_ALPHABETICALLY_INDEX, transaction);
    }


    /**
     * Reorders the children arbitrarily.
     *
     * @param newOrder
     *         list of children in the new order. The list must contain the same children in a different order
     * @return {@code true} if the order has been changed
     * @throws IllegalArgumentException
     *         if there is a length mismatch between the newOrder and the child list
     * @throws IllegalArgumentException
     *         if both lists do not contain the same children.
     */
    @Override
    public boolean sort(List<T> newOrder) {
        List<T> oldOrder = new ArrayList<>(children);
        if (newOrder.equals(oldOrder)) {
            return false;
        } else if (newOrder.size() == oldOrder.size()) {
            // An equal list returns false without touching anything; otherwise the lengths and the
            // sets of members must both match.
            if (!new HashSet(oldOrder).equals(new HashSet(newOrder))) {
                throw new IllegalArgumentException("Differing Members!");
            }
        } else {
            throw new IllegalArgumentException("Differing Length!");
        }


        // The ChangeEventService is disabled under the key "sorting" while the children are taken
        // out and put back, and it is enabled again with the same key before the ancestors are
        // notified.
        ChangeEventService.get().disable("sorting");
        Set<OptionalStructureChangeHint> sortingHints = createOptionalStructureChangeHintsForSorting();
        // This hint lets removeChild skip its membership check and lets addChildToIndex accept a
        // child even if the list already contains it.
        sortingHints.add(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED);

        // Children are removed from last to first, so each removal is at the end of the list.
        // Every remaining child's stored list index then still matches its position, which
        // removeChild relies on because it finds the child by that index.
        for (int c = oldOrder.size() - 1; c >= 0; c--) {
            T child = oldOrder.get(c);
            removeChild(child, sortingHints);
        }

        // From here on, every child is appended at an index equal to the current size, so no
        // sibling follows it and the sibling index update can be skipped. Each child's index is
        // set right after its insertion instead; e.g. new order [c, a, b] gives c=0, a=1, b=2.
        sortingHints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS);
        for (int index = 0; index < newOrder.size(); index++) {
            T child = newOrder.get(index);
            addChildToIndex(child, index, sortingHints);
            child.setListIndex(index);
        }

        ChangeEventService.get().enable("sorting");
        notifyAncestors();
        owner.scheduleModelEditEvent();
        return true;
    }

    /**
     * Returns an unmodifiable view of the children.
     *
     * @return the children
     */
    @Override
    public List<T> getSortableChildren() {
        // Callers get a read-only view, so the list changes only through add and remove, which
        // keep the stored list indices in step.
        return Collections.unmodifiableList(children);
    }

    /**
     * Returns the child at the specified index.
     *
     * @param i
     *         Index of the child to return
     */
    @Override
    public T getChild(int i) {
        return children.get(i);
    }

    /**
     * Returns the number of children; this list is never null.
     *
     * @return size of the list
     */
    @Override
    public int getChildCount() {
        return children.size();
    }


    @Override
    public final void moveChildToIndex(T child, int newIndex) {
        // newIndex counts positions after the child has been removed. E.g. moving a to 2 in [a, b,
        // c] gives [b, c, a]. The hints are empty, so the usual remove and insert events apply.
        removeChild(child, Collections.emptySet());
        addChildToIndex(child, newIndex, Collections.emptySet());
    }

    /**
     * Adds a child at the end after validating its type, with an empty hint set.
     *
     * @param child
     *         which to add
     */
    public void addChild(T child) {
        // Here the owner plays the parent role, and the type check runs before the child is
        // appended with empty hints.
        validateChildType((ChildParentSupportHolder<T>) child, getOwner());
        addChildToIndex(child, children.size(), Collections.emptySet());
    }

    /**
     * Removes the given child.
     *
     * @param child
     *         to be removed
     * @param changeHints
     *         optional hints for the removal
     */
    public void removeChild(T child, Set<OptionalStructureChangeHint> changeHints) {

        int index = child.getListIndex();
        // The child is found by its own stored list index, not by searching. Unless the hint is
        // given, a negative index or a slot holding another element throws, so the stored index
        // must stay in step with the list.
        if (!changeHints.contains(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED) && (index < 0 || !child.equals(children.get(index)))) {

            throw new IllegalArgumentException("Unknown child: " + child + " (" + owner + ")");
        }

        children.remove(index);

        // Children after the removed slot move one place left, and their indices are rewritten
        // from index. E.g. removing b from [a, b, c] leaves a=0, c=1.
        if (!changeHints.contains(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS)) {
            //maintain indices
            for (int moved = index; moved < children.size(); moved++) {
                T element = children.get(moved);
                element.setListIndex(moved);
            }
        }

        // -1 marks the child as not being in any child list, so the check above rejects a later
        // removal of it.
        child.setListIndex(-1);

        // No remove event is scheduled while the owner is still newly created, or when the hint
        // suppresses it.
        if (DatabaseAccess.current().isNewCreated(owner)) {
            return;
        }
        if (changeHints.contains(SarahOptionalStructureChangeHint.DO_NOT_FIRE_REMOVE_EVENT)) {
            return;
        }
        // The event carries the index the child had before removal.
        owner.scheduleModelRemoveEvent(child, index);
    }


    /**
     * Just calls {@link #setParent(ConsolidatableElement, Set)} with empty hint set.
     *
     * @param parent
     *         new parent
     */
    @Override
    public void setParent(T parent) {
        setParent(parent, Collections.emptySet());
    }

    public void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
        // At most ten children are linked, but every child with reasons is still counted. E.g. 13
        // such children give ten links plus a "3 weitere..." bullet.
        int limit = 10;
        int childrenWithReasonsCount = 0;
        ListBlock listBlock = new ListBlock(false);
        for (T child : getSortableChildren()) {
            if (child.getKillRejectingReasons().isPresent()) {
                if (childrenWithReasonsCount < limit) {
                    HyperlinkContent content = new HyperlinkContent(child.getNameData(), InternalURL.create(child.getObjectID()).toString());
                    listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(content)));
                }
                childrenWithReasonsCount++;
            }
        }
        // Nothing is added to the list when no child has kill rejecting reasons.
        if (listBlock.getChildCount() > 0) {
            // The singular or plural message is chosen by the full count, not by the number of
            // links shown.
            UIText prefix = (UIText) UIText.iif(childrenWithReasonsCount > 1).thenDE("Das Element '%1' kann nicht gelöscht werden, weil die untergeordneten Elemente nicht gelöscht werden können")
                    .otherwise("Das Element '%1' kann nicht gelöscht werden, weil das untergeordnete Element nicht gelöscht werden kann:")
                    .param("%1", owner.getNameData())
                    .build();
            list.add(new ParagraphBlock(new TextContent((Data) prefix)));

            if (childrenWithReasonsCount > limit) {
                listBlock.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...")
                        .param("%1", Math.abs(childrenWithReasonsCount - limit))
                        .build()))));
            }

            list.add(listBlock);
        }
    }


    /**
     * Iterates through all children and creates a copy of each of them for newParent.
     *
     * @param newParent
     *         receiver of the copies
     * @param changeHints
     *         used to create the copied children
     */
    public final void cloneChildren(T newParent, Set<OptionalStructureChangeHint> changeHints) {
        // Each child is copied with newParent, in the current child order.
        for (T oldChild : getSortableChildren()) {
            T newChild = ((ChildParentSupportHolder<T>) oldChild).createCopy(newParent, changeHints);
            getSupport(newChild);
        }
    }


    /**
     * @return Iterator for the child elements in right order
     */
    @Override
    public final Iterator<T> getChildIterator() {
        return getSortableChildren().iterator();
    }

    /**
     * Kill all children.
     *
     * @param changeHints
     *         used to kill
     */
    public void killAllChildren(Set<OptionalStructureChangeHint> changeHints) {
        // The loop iterates over a copy, so it is not disturbed if killing a child removes it from
        // children.
        List<T> list = new ArrayList<>(children);
        for (T child : list) {
            child.kill(changeHints);
        }
    }

    /**
     * Set the parent to null, unless there is no parent or the parent is being killed.
     *
     * @param changeHints
     *         used for the set
     */
    public void setParentToNull(Set<OptionalStructureChangeHint> changeHints) {
        T parent = getParent();
        if (parent == null) {
            return;
        }

        // A parent that is being killed is left in place, so the child is not detached from it
        // along the way.
        if (getParent().isKillingInProgress()) {
            return;
        }


        setParent(null, changeHints);
    }

    /**
     * creates and returns the folder-element report
     */
    @NotNull
    public final SimpleTableReport createFolderElementReport() {
        return AbstractFolder.createFolderElementsReport(getChildIterator());
    }


    /**
     * Returns the index in list of its parent or 0 if this object has no parent
     *
     * @return the index in list of its parent or 0 if this object has no parent
     */
    @Override
    public int getChildIndex() {
        // A root also returns 0, the same value as a first child, so this value alone cannot tell
        // them apart.
        return getParent() != null ? owner.getListIndex() : 0;
    }


    /**
     * @return the names of the ancestors, from the root down to the parent
     */
    @NotNull
    public List<NameData> getPathToParent() {
        ConsolidatableElement<T> parent = getParent();
        List<NameData> path = new ArrayList<NameData>();

        // Each ancestor is inserted at the front, so the root comes first. E.g. root R above A
        // above the owner gives [R, A]; without a parent the list is empty.
        while (parent != null) {
            path.add(0, parent.getNameData());
            parent = parent.getChildParentSupport().getParent();
        }

        return path;
    }


    /**
     * Reads the sort flag and creates the children from the given XML element.
     *
     * @param element
     *         to init from
     */
    public final void initByXML(@NotNull LNElement element) {
        Transaction transaction = Transaction.current();
        // A missing attribute means false. Each "Child" element becomes a child through setParent,
        // so the document order becomes the child order.
        writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "sortAlphabetically", false)), SORT_ALPHABETICALLY_INDEX, transaction);
        element.getChildren("Child").forEach(this::createNewInstanceAndSetParent);
    }

    /**
     * Returns the XML-Representation of the partial. It contains it's own XML representation and additionally
     * the XML representation of the child-rows.
     *
     * @param parentXMLElementName
     *         the name of the created XML-Element
     * @return the XML-Representation of the partial
     */
    public final LNElement getLNXMLElement(String parentXMLElementName) {

        LNElement outer = new LNElement(parentXMLElementName);
        // The attribute name and the "Child" element name must match what initByXML reads.
        outer.setAttribute("sortAlphabetically", XMLUtil.toString(isSortAlphabetically()));
        for (T child : children) {
            LNElement childElement = createChildLNXMLElement(child, "Child");
            outer.addChild(childElement);
        }
        return outer;
    }


    /**
     * Allows features to add hints based on the features they support, used while sorting.
     *
     * @return Set containing features hints needed to do correct structure changes
     */
    protected Set<OptionalStructureChangeHint> createOptionalStructureChangeHintsForSorting() {
        return new HashSet<>();
    }

    /**
     * Validates that the child type is allowed below the parent. Only checked once the model is initialized.
     *
     * @param child
     *         which is going to be added or has child role.
     * @param parent
     *         which receives the child or has parent role.
     * @throws IllegalArgumentException
     *         if the child type is not allowed
     */
    @SuppressWarnings("unchecked")
    protected final void validateChildType(ConsolidatableElement<T> child, ConsolidatableElement<T> parent) {
        // Before the model is initialized, every child type is accepted.
        if (!ModelRoot.isModelInitialized()) {
            return;
        }
        if (((ChildParentSupportHolder<T>) parent).isChildValidType((T) child)) {
            return;
        }
        throw new IllegalArgumentException("snh: child " + child.getClass().getName() + " not allowed @" + parent.getClass().getName() + "!");
    }

    protected ChildParentSupportHolder<T> getOwner() {
        return owner;
    }

    /**
     * Stores the given {@code parent} directly.
     *
     * @param parent
     *         see {@link ChildParentSupport#getParent()}
     */
    protected final void setInternParent(T parent) {
        Transaction transaction = Transaction.current();
        writeField(parent, PARENT_INDEX, transaction);
    }


    /**
     * Adds the given child to owner, at the specific index.
     * <p/>
     * After the insertion of a new child, the indices of the following children are maintained unless a hint
     * prevents it. A change event is created for change event owners, and insert and edit events are scheduled
     * unless a hint prevents them.
     *
     * @param child
     *         which to insert
     * @param index
     *         where to insert
     * @param hints
     *         optional hints for the insertion
     */
    protected void addChildToIndex(T child, int index, Set<OptionalStructureChangeHint> hints) {
        if (DatabaseAccess.current().isNewCreated(owner)) {
            // The hints are copied before adding to them, because callers pass
            // Collections.emptySet(), which cannot be modified, and the caller's own set must stay
            // unchanged. A newly created owner never schedules an insert event.
            hints = new HashSet<>(hints);
            hints.add(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT);
        }

        // Unless the hint is given, a child may appear only once in the list, and adding it again
        // throws.
        if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_CHECK_CHILD_CONTAINED) && children.contains(child)) {
            throw new IllegalStateException("Child: " + child + " already added @ " + owner);
        }

        if (owner.equals(child)) {
            throw new IllegalStateException("Tried to add myself: " + child);
        }

        // Insertion shifts later children one place right, and the loop below rewrites their list
        // indices from index onwards. E.g. inserting x at 1 in [a, b, c] gives a=0, x=1, b=2, c=3.
        children.add(index, child);
        child.setListIndex(index);

        if (!hints.contains(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_LIST_INDICES_ON_SIBLINGS)) {
            for (int moved = index; moved < children.size(); moved++) {
                T element = children.get(moved);
                element.setListIndex(moved);
            }
        }

        if (child instanceof ChangeEventOwner) {
            // A change event naming the owner as parent is created only for children that are
            // ChangeEventOwners. The context provider is passed only if the child also implements
            // it.
            ChangeEventService.get().create((ChangeEventOwner) child,
                                            child instanceof ChangeEventContextProvider ? (ChangeEventContextProvider) child : null,
                                            1010,
                                            new ChangeEventParameter[]

                                                    {
                                                            new ParentParameter(owner)
                                                    });
        }


        // Insert and edit events are scheduled only once the model is initialized. Before that,
        // the child is just added to the list.
        if (ModelRoot.isModelInitialized() && !hints.contains(SarahOptionalStructureChangeHint.DO_NOT_FIRE_INSERT_EVENT)) {
            owner.scheduleModelInsertEvent(child, index);
        }
        if (!ModelRoot.isModelInitialized()) {
            return;
        }
        if (hints.contains(SarahOptionalStructureChangeHint.DO_NOT_FIRE_EDIT_EVENT)) {
            return;
        }
        owner.scheduleModelEditEvent();

    }

    /**
     * Creates a new Instance of the child class from the given element and calls setParent().
     *
     * @param element
     *         the element the child should be created from
     */
    protected void createNewInstanceAndSetParent(LNElement element) {
        T newChild = createChildFromXML(element);
        getSupport(newChild).setParent(ownerAsChild());
    }


    /**
     * Returns the XML-Representation of this children.
     * Just calls {@link ConsolidatableElement#getLNXMLElement(String)}.
     *
     * @param child
     *         the child
     * @param elementName
     *         the name of the XML-Element
     * @return the XML-Representation
     */
    protected LNElement createChildLNXMLElement(T child, String elementName) {
        return child.getLNXMLElement(elementName);
    }

    /**
     * Returns the {@link ChildParentSupport} of the given element.
     * The downcast to {@link DefaultChildParentSupport} is needed to access the {@code addChild(...)} method.
     *
     * @param childParentSupport
     *         element from which the instance should be obtained
     * @return ChildParentSupport instance
     */
    protected final DefaultChildParentSupport<T> getSupport(ConsolidatableElement<T> childParentSupport) {
        return (DefaultChildParentSupport<T>) childParentSupport.getChildParentSupport();
    }

    /**
     * Adds a child at the end.
     * Just calls {@link #addChildToIndex(ConsolidatableElement, int, Set)} with the current child count.
     *
     * @param child
     *         which to add
     * @param changeHints
     *         optional hints to be applied
     */
    protected final void addChild(T child, Set<OptionalStructureChangeHint> changeHints) {
        addChildToIndex(child, children.size(), changeHints);
    }


    // notifies the dependency manager, walking up the ancestors until one accepts the change or a root is reached
    private void notifyAncestors() {
        ChildParentSupportHolder holder = owner;
        boolean changed = false;
        // Walks upwards from the owner until the dependency manager reports a change for a holder.
        // The walk also ends at a holder without a parent or with object ID 1401 or 4601, and that
        // holder is not itself notified.
        while (!changed) {
            changed = FinancialAreaDependencyManager.subjectChanged((PersistentListenerSubject) holder);

            if (changed) {
                continue;
            }
            holder = (ChildParentSupportHolder) holder.getParent();
            if (holder == null || holder.getObjectID() == 1401 ||
                holder.getObjectID() == 4601) {
                break;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private T createChildFromXML(@NotNull LNElement element) {
        // The class name is read from "treeElementClassName", converted if a conversion is known,
        // and instantiated by reflection with the XML element as the only constructor argument.
        // The license is checked before the child is returned.
        String className = XMLUtil.getString(element, "treeElementClassName");
        className = XMLClassNameConverter.convertIfConvertable(className);

        T child = (T) ReflectionUtil.newInstanceForClassName(className, new Object[]{element});
        child.checkLicense(LicenseController.getInstance().getLicense());
        return child;
    }

    // persistent field access

    /** The owner in its role as a child of its parent: holders are elements of their own tree. */
    @SuppressWarnings("unchecked")
    protected final T ownerAsChild() {
        return (T) owner;
    }

    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return children;
            case 1:
                return parent;
            case 2:
                return sortAlphabetically;
            case 3:
                return owner;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                children = (PersistentList<T>) value;
                return;
            case 1:
                parent = (T) value;
                return;
            case 2:
                sortAlphabetically = (Boolean) value;
                return;
            case 3:
                owner = (ChildParentSupportHolder<T>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // This must equal FIELD_COUNT and the number of cases in each _ln_ switch.
        return 4;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "children";
            case 1:
                return "parent";
            case 2:
                return "sortAlphabetically";
            case 3:
                return "owner";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
    }

    private Object readSwapData(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }


    /**
     * ctor for deserialization.
     *
     * @param le
     *         of instance being created
     */
    public DefaultChildParentSupport(LogConstructorElement le) {
        super(le);
    }

    /**
     * ctor used by the database internally.
     *
     * @param instanceConstructorElement
     *         of instance being created
     */
    public DefaultChildParentSupport(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

}
