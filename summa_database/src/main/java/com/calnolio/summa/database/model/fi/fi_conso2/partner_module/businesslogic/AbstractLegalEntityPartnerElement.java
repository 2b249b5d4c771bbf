package com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.util.DescriptionSupport;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.changeevent.util.parameter.ParentParameter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.accountvalue.changeactions.LegalEntityPartnerParentChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport.IconRowFormatHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport.IconRowFormatSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Middle Layer of LegalEntityPartnerElements.
 */
public abstract class AbstractLegalEntityPartnerElement extends DefaultIdentifiable implements
    LegalEntityPartnerElement, IconRowFormatHolder, Navigatable,  DefaultObjectGraphMember
{

    /**
     * Creates the notification keys for the legal entity partner element classes
     * @return an array of container notification keys
     */
    public static NotificationKey[] createNotificationKeys()
    {
        // There is one key per concrete class: item, group and folder.
        return new NotificationKey[] {
            new ClassNotificationKey(PersistentLegalEntityPartnerItem.class.getName()), 
            new ClassNotificationKey(PersistentLegalEntityPartnerGroup.class.getName()), 
            new ClassNotificationKey(PersistentLegalEntityPartnerFolder.class.getName())
        };
    }

    /**
     * Write permissions for creating/editing a fully configured entity
     */
    private static Set<Permission> writeAccessPermissions = Set.of(
            SummaPermissions.LegalEntityPartnerPermissions.MODIFY_LEGAL_ENTITY_PARTNER
    );

    private PersistentList<LegalEntityPartnerElement> children;
    private @Nullable LegalEntityPartnerElement parent;
    private DescriptionSupport descriptionSupport;
    private IconRowFormatSupport iconRowFormatSupport;

    /**
     * Slot numbers are offsets into this class's own persistent fields. Slot n is field n + 3,
     * because fields 0 to 2 belong to the superclass. So slot 0 is "children", 1 is "parent", 2 is
     * "descriptionSupport" and 3 is "iconRowFormatSupport", matching the switches in the _ln_
     * accessors.
     */
    private static int rootSlot = 0;
    private static int parentSlot = 1;
    private static int descriptionSlot = 2;
    private static int iconRowFormatSlot = 3;
    private static int spareSlot = 4;

    /**
     * Generated Nimbus Constructor.
     * Used when reading objects from an image.
     * 
     * @param oid The OID of the Nimbus object
     * @param rowFormatID The ID of the Row Format
     * @param name The (translation-independent) name of the persistent data type instance
     */
    AbstractLegalEntityPartnerElement(long oid, int rowFormatID, NameData name)
    {
        // Image loading sets up an empty children list and fresh description and icon/row-format
        // support objects.
        super(oid, rowFormatID, name);
        children = new PersistentArrayList<LegalEntityPartnerElement>();
        setSlotValue(DescriptionSupport.createNewInstance(this), descriptionSlot, Transaction.current());
        setSlotValue(new IconRowFormatSupport(this), iconRowFormatSlot, Transaction.current());
    }

    /**
     * Creates a new AbstractLegalEntityPartnerElement
     * and initializes it with the provided name data.
     * 
     * @param name The name data
     * @param nameToManage Passed on to {@link #setName(NameData, boolean)}
     */
    AbstractLegalEntityPartnerElement(@NotNull NameData name, boolean nameToManage)
    {
        super(name.getDataType());
        children = new PersistentArrayList<LegalEntityPartnerElement>();
        // Creation is recorded (category 1005) before setName. setName records its own change
        // event only if the name differs.
        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[]{});
        setName(name, nameToManage);
        setSlotValue(DescriptionSupport.createNewInstance(this), descriptionSlot, Transaction.current());
        setSlotValue(new IconRowFormatSupport(this), iconRowFormatSlot , Transaction.current());
    }

    /**
     * Creates a new AbstractLegalEntityPartnerElement
     * whose properties stem from the specified XML element.
     * 
     * @param element The XML element describing the data type instance
     */
    AbstractLegalEntityPartnerElement(LNElement element)
    {
        super(element);
        children = new PersistentArrayList<LegalEntityPartnerElement>();
        // Children, description and icon/row-format data all come from the XML through
        // importFromXML.
        importFromXML(element);
    }

    /**
     * Creates an AbstractLegalEntityPartnerElement based on a previously created instance.
     * 
     * @param element The previously created element
     */
    AbstractLegalEntityPartnerElement(AbstractLegalEntityPartnerElement element)
    {
        super(element.getNameData().getDataType());
        children = new PersistentArrayList<LegalEntityPartnerElement>();
        setName(element.getNameData(), true);
        setSlotValue(((DescriptionSupport) element.getSlotValue(descriptionSlot, Transaction.current()))
                .createCopy(this), descriptionSlot, Transaction.current());
        setSlotValue(((IconRowFormatSupport) element.getSlotValue(iconRowFormatSlot, Transaction.current()))
                .createCopy(this), iconRowFormatSlot, Transaction.current());
        this.setSortAlphabetically(element.isSortAlphabetically());
        // Children are copied deeply. Each copy is attached through setParent, so copies are
        // appended in source order and pass the ancestor check and validate.
        element.children.forEach(child -> child.createCopy().setParent(this));
    }

    @Override
    @NotNull
    public Data getAttributableTypeDescription()
    {
        return (Data) getType();
    }

    /**
     * Checks whether the dimension object can be deleted.
     * Adds the reason(s), to the given list of media blocks
     *
     * @param reasons The list of media blocks
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons)
    {
        // This counts every rejecting child, while at most maxReasons of them get a link bullet.
        int bulletCount = 0;
        ListBlock reasonsList = new ListBlock(false);
        final int maxReasons = 10;

        for (LegalEntityPartnerElement element : this.children)
        {
            if (element.getKillRejectingReasons().isPresent())
            {
                if (bulletCount < maxReasons)
                {
                    HyperlinkContent childContent = new HyperlinkContent(element.getNameData(), InternalURL.create(element.getObjectID()).toString());
                    reasonsList.addBullet(new ListBulletBlock(new ParagraphBlock(childContent)));
                }
                bulletCount += 1;
            }
        }
        // Nothing is added when no child rejects its deletion. The singular or plural wording
        // follows the full count, not the number of bullets shown.
        if (reasonsList.getChildCount() > 0)
        {
            UIText descriptionText = (UIText) UIText.iif(bulletCount > 1).thenDE("Das Element '%1' kann nicht gelöscht werden, weil die untergeordneten Elemente nicht gelöscht werden können:")
                    .otherwise("Das Element '%1' kann nicht gelöscht werden, weil das untergeordnete Element nicht gelöscht werden kann:")
                    .param("%1", getNameData()).build();
            reasons.add(new ParagraphBlock(new TextContent((Data) descriptionText)));
            // Example: 13 rejecting children give 10 link bullets plus one bullet "3 weitere...".
            if (bulletCount > maxReasons) {
                reasonsList.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...").param("%1", Math.abs(bulletCount - maxReasons)).build()))));
            }
            reasons.add(reasonsList);
        }
    }

    /**
     * Must return the ChangeEventCategory ID.
     *  
     * @return A ChangeEventCategory ID
     */
    public abstract short getChangeEventCategoryID();

    
    /**
     * Creates and returns the tree entry for this configuration element.
     * 
     * @return The tree entry
     */
    @NotNull
    @Override
    public TreeDataNode createIdentifiableView() {
        return createTreeDataNode(getSymbol(), getRowFormatID());
    }

    /**
     * Alphabetical sorting is not supported. Children always keep their manual order, and
     * isSortAlphabetically always returns false.
     */
    @Override
    public final void setSortAlphabetically(boolean sortAlphabetically) {
        //do nothing
    }

    public final boolean isSortAlphabetically() {
        return false;
    }

    @Override
    public final boolean sort(List<LegalEntityPartnerElement> newOrder) {
        // The children are copied so that removeChild can run over the old order without changing
        // the list being iterated.
        List<LegalEntityPartnerElement> oldOrder = new ArrayList<>(children);
        if (newOrder.equals(oldOrder)) {
            return false;
        }

        // Equal length plus every old member present makes newOrder a permutation of the children.
        // A duplicate in newOrder leaves some old member out, so it throws here.
        if (newOrder.size() != oldOrder.size()) {
            throw new IllegalArgumentException("Differing Length!");
        }
        for (var item : oldOrder) {
            if (!newOrder.contains(item)) {
                throw new IllegalArgumentException("Differing Members!");
            }
        }

        // Change events are off while the children are taken out and put back, so the reorder
        // records no per-child removals or parent changes. A single edit event follows instead.
        // The model remove/insert and property-change notifications from removeChild and addChild
        // still fire.
        ChangeEventService.get().disable("sorting");
        oldOrder.forEach(this::removeChild);

        newOrder.forEach(this::addChild);
        ChangeEventService.get().enable("sorting");
        scheduleModelEditEvent();
        return true;
    }

    @Override
    public final List<LegalEntityPartnerElement> getSortableChildren()
    {
        // This is a read-only view, and later changes to the children show through it.
        return Collections.unmodifiableList(this.children);
    }

    /**
     * @see #getName(UITranslationService)
     */
    @NotNull
    public Optional<@NotNull String> getOptionalNameToManage() {
        // Always present, holding the name as a string.
        return Optional.of(getNameAsString());
    }

    /**
     * Returns the LegalEntityPartnerElement at the specified index.
     * 
     * @param index The index of the child
     * @return The child at the given index
     */
    public LegalEntityPartnerElement getChild(int index)
    {
        return children.get(index);
    }

    /**
     * Returns the number of children of this element.
     * 
     * @return The number of children
     */
    public int getChildCount()
    {
        return children.size();
    }

    /**
     * Moves the given child to the specified index in this element's children.
     * If the new index is out of bounds, the child will be moved to the very
     * end of the children.
     * 
     * @param child The child to be moved
     * @param newIndex The index to move the child to
     */
    public final void moveChildToIndex(LegalEntityPartnerElement child, int newIndex)
    {
        // Example with children [a, b, c]: moving a to 5 resolves to 2. After removal the list is
        // [b, c], and inserting at 2 gives [b, c, a]. Moving a to 1 gives [b, a, c].
        newIndex = resolveMoveIndex(child, newIndex, children);
        if (newIndex != -1)
        {
            this.removeChild(child);
            insertChildAt(child, newIndex);
        }
    }

    /**
     * Adds the given child to this element. The child will be appended at the
     * very end of the children.
     *
     * @param child The child to be added
     */
    public void addChild(LegalEntityPartnerElement child)
    {
        // Only the children list changes here. The child's parent slot is set by setParent, which
        // calls this method, so going through setParent keeps list and slot consistent.
        insertChildAt(child, this.children.size());
    }

    /**
     * Removes the given LegalEntityPartnerElement from this LegalEntityPartnerElement's children.
     * 
     * @param child The LegalEntityPartnerElement to be removed
     */
    public void removeChild(LegalEntityPartnerElement child)
    {
        // get index
        int index = this.children.indexOf(child);
        // The index is taken before removal because the remove event reports the child's former
        // position.
        if (index == -1)
        {
            throw new IllegalArgumentException("Unknown child: " + child + " (" + this + ")");
        }
        // remove child
        children.remove(child);
        // notify custom listeners
        scheduleModelRemoveEvent(child, index);
        IdentifiableDependencyManager.current().firePropertyChange(
            LegalEntityPartnerManager.getCurrent().getPersistentNotificationKey(),
            DefaultPropertyChangeEvent.createRemoveEvent(this, "LegalEntityPartnerFacade.property_children", child));
    }

    /**
     * Returns the workspace name of the collection
     * 
     * @return NameData the name of the collection as a constant 
     */
    @Override
    public final @NotNull NameData getWorkspaceName()
    {
        return (NameData) UIName.DE("Partner (DE:MZ)");
    }

    /**
     * Returns the namespace to use
     * 
     * @return String the namespace
     */
    @Override
    public final String getNamespace()
    {
        return "namespaceLegalEntityPartner";
    }

    /**
     * Returns the children chapters. Returns an empty array as per default this collection has
     * no children.
     */
    @Override
    public final Chapter[] getChapterChildren()
    {
        return Chapter.no_children;
    }

    /**
     * Returns the chapter name of this CollectionItem.
     * 
     * @param uits The UITranslationService
     * @return The name
     */
    @Override
    public final NameData getName(UITranslationService uits)
    {
        return getNameData();
    }

    @Override
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException
    {
        return new ObjectIDNavigationPoint(
                "legalEntityPartnerSection_", 
                getNameData(), 
                getObjectID()
            ).checkPermission(
                SummaPermissions.LegalEntityPartnerPermissions.SHOW_LEGAL_ENTITY_PARTNER
            );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final long getWorkspaceOID()
    {
        return 4200L;
    }

        /**
     *
     * @return The dimension type used for the attribute values
     */
    @Override
    public final AttributableDimensionType getAttributableDimensionType()
    {
        return AttributableDimensionType.CONSOLIDATIONPARTNER;
    }

    /**
     * Properties of this element as a raw data model
     *
     * @return the persistent dimension object base property map
     */
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> objectPropertyMap = new HashMap<>();

        objectPropertyMap.put("oid", getObjectID());
        objectPropertyMap.put("name", getNameData());
        objectPropertyMap.put("symbol", getSymbol());
        objectPropertyMap.put("rowFormatID", getRowFormatID());
        objectPropertyMap.put("descriptionMediaDocument", getMediaDocument());
        objectPropertyMap.put("key_type", this.getType());
        // The attribute values are copied, so changing this entry does not alter the map returned
        // by the attribute value model.
        objectPropertyMap.put("attributeValueMap", new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
        objectPropertyMap.put("attributableDimensionType", this.getAttributableDimensionType().name());
        objectPropertyMap.put("isFolderGeneralPropertiesEditable", true);
        objectPropertyMap.put("userDefinedProperties", true);

        return objectPropertyMap;
    }

    /**
     * Defines a method to set dimension object properties depending on the property name and type
     * @param propertyMap the input property map to set in the dialog
     */
    public void setPanelData(Map<String, Object> propertyMap) {

        // A missing name or row format leaves that value unchanged. The description is always
        // passed on, so a missing entry passes null.
        NameData newName = (NameData)propertyMap.get("name");
        if (newName != null) {this.setName(newName);}

        Symbol symbol = (Symbol)propertyMap.get("symbol");
        // Only Symbol.NIL is skipped here; any other value goes through the validation in
        // setSymbol.
        if (symbol != Symbol.NIL) {this.setSymbol(symbol);}

        Integer rowFormatID = (Integer)propertyMap.get("rowFormatID");
        if (rowFormatID != null) {this.setRowFormatID(rowFormatID);}

        ((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).setMediaDocument((MediaDocument) propertyMap.get("descriptionMediaDocument"));

        Map changedValues = (Map)propertyMap.get("attributeValueMap");
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(this.getObjectID(), changedValues);

        ChangeEventService.get().create(this, 1007,
                new ChangeEventParameter[] { });
        scheduleModelEditEvent();
    }

    /**
     * Sets the NameData of this dimension-object. 
     * 
     * @param name The new name
     * @param nameToManage Passed on to the superclass
     * @return true if the name was set, false otherwise
     */
    @Override
    public boolean setName(NameData name, boolean nameToManage)
    {
        // no effect?
        if (Util.equals(getNameData(), name))
        {
            // An equal name records no change event and returns false.
            return false;
        }
        
        ChangeEventService.get().create(this,
            1007,
            new ChangeEventParameter[]{new NameParameter(name)});

        return super.setName(name, nameToManage);
    }

    /**
     * Gets this {@link LegalEntityPartnerElement}'s {@link Symbol}.
     *
     * @return The symbol
     */  
    @NotNull
    @Override
    public Symbol getSymbol()
    {
        return ((IconRowFormatSupport) getSlotValue(iconRowFormatSlot, Transaction.current())).getSymbol();
    }

    /**
     * Tries to set this {@link LegalEntityPartnerElement}'s symbol to the provided symbol.
     *
     * @param symbol a valid symbol
     */
    @Override
    public void setSymbol(@NotNull Symbol symbol)
    {
        // The symbol is validated before the change event is created, so a rejected symbol records
        // nothing.
        IdentifiableUtil.validateSymbolPresence(symbol, getNameData());
        ChangeEventService.get().create(this,
                1007,
                new ChangeEventParameter[0]);
        ((IconRowFormatSupport) getSlotValue(iconRowFormatSlot, Transaction.current())).setIconID(symbol.getIconID());
        scheduleModelEditEvent();
    }

    /**
     * {@inheritDoc}
     *
     * @return the ID of the row format assigned to this dimension object
     */
    @Override
    public int getRowFormatID()
    {
        return ((IconRowFormatSupport) getSlotValue(iconRowFormatSlot, Transaction.current())).getRowFormatID();
    }

    /**
     * {@inheritDoc}
     *
     * @param rowFormatID the ID of the row format which gets assigned to the dimension object
     */
    @Override
    public void setRowFormatID(int rowFormatID)
    {
        ChangeEventService.get().create(this, 1007,
                new ChangeEventParameter[0]);
        ((IconRowFormatSupport) getSlotValue(iconRowFormatSlot, Transaction.current())).setRowFormatID(rowFormatID);
    }

    @Override
    public final MediaDocument getMediaDocument()
    {
        return ((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).getMediaDocument();
    }

    @Override
    public void setMediaDocument(@Nullable MediaDocument mediaDocument)
    {
        ((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).setMediaDocument(mediaDocument);
    }

    /**
     * Whether the Media Document contains the given text or not
     * 
     * @param context The search String and Locale(s)
     * @return boolean
     */
    public final boolean match(@NotNull SearchContext context)
    {
        return AttributableUtil.contextMatchesAttributable(context, this, ((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).getPersistentMediaDocument());
    }

    /**
     * Retrieves the parent LegalEntityPartnerElement.
     * 
     * @return the parent
     */
    @Nullable
    @Override
    public final LegalEntityPartnerElement getParent()
    {
        return (LegalEntityPartnerElement)getSlotValue(parentSlot, Transaction.current());
    }

    /**
     * Retrieves the unmodifiable children of this element.
     * 
     * @return The children
     */
    @NotNull
    @Override
    public final List<? extends LegalEntityPartnerElement> getChildren()
    {
        return Collections.unmodifiableList(children);
    }

    /**
     * Moving an element moves its sub tree along, so the current user must be allowed to change
     * every element in it.
     *
     * @throws IllegalUserActionException naming the first element that may not be changed
     */
    private void checkIfAllChildrenAreMovable()
    {
        for (LegalEntityPartnerElement child : getChildren())
        {
            if (child instanceof DefaultIdentifiable && !((DefaultIdentifiable) child).allowsWriteAccess())
            {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht verschoben werden, da Sie das enthaltene Element '%2' nicht ändern dürfen!")
                        .param("%1", getNameData()).param("%2", child.getNameData()).build());
            }
            if (child instanceof AbstractLegalEntityPartnerElement)
            {
                ((AbstractLegalEntityPartnerElement) child).checkIfAllChildrenAreMovable();
            }
        }
    }

    /**
     * Sets the parents of this LegalEntityPartnerElement.
     * 
     * @param parent The new parent
     */
    @Override
    public void setParent(LegalEntityPartnerElement parent)
    {
        // The old parent is captured before the slot changes so that the account value action can
        // report both the old and the new parent.
        LegalEntityPartnerElement oldParent = getParent();
        IdentifiableUtil.validateParentPresence(parent, getNameData());
        // Setting the current parent again, or this element as its own parent, does nothing.
        if(!Util.equals(this, parent) && !Util.equals((LegalEntityPartnerElement) getSlotValue(parentSlot, Transaction.current()), parent)){
            checkIfAllChildrenAreMovable();
            // remove this from current parent
            if (getSlotValue(parentSlot, Transaction.current()) != null)
            {
                ((AbstractLegalEntityPartnerElement) getSlotValue(parentSlot, Transaction.current())).removeChild(this);
            }
            // set parent
            setSlotValue(parent, parentSlot, Transaction.current());
            // insert this into new parent
            if (getSlotValue(parentSlot, Transaction.current()) != null)
            {
                ((AbstractLegalEntityPartnerElement) getSlotValue(parentSlot, Transaction.current())).addChild(this);
            }
            // only legal entity partners that are not newly created pass the parent change on to the account values
            if (DatabaseAccess.current().isNewCreated(this) || !(this instanceof LegalEntityPartner))
            {
                // Newly created elements, and elements that are not a LegalEntityPartner, leave
                // the account values untouched.
                return;
            }
            LegalEntityPartnerElement newParent = getParent();
            LegalEntityPartnerParentChangeAction parentChangeAction = new LegalEntityPartnerParentChangeAction(false, 
                                                                                                                (LegalEntityPartner)this, 
                                                                                                                newParent, 
                                                                                                                oldParent);
            LNValueStorage.current().accountValueChange(parentChangeAction);
        }
    }

    /**
     * {@inheritDoc}
     * @return An unmodifiable set of writeAccessPermissions
     */
    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        // The shared set is built with Set.of, so it cannot be modified.
        return writeAccessPermissions;
    }

    /**
     * Returns the type description of this element.
     */
    @NotNull
    protected abstract UIText getType();

    /**
     * Validates whether the given child may be added to this element.
     *
     * @param child The child to be added
     */
    protected abstract void validate(LegalEntityPartnerElement child);

    /**
     * Validates that the given name is present.
     */
    protected void validateName(NameData name)
    {
        IdentifiableUtil.validateNamePresence(name);
    }

    protected final void fillTreeDataNode(TreeDataNode node)
    {
        // This is always false, since isSortAlphabetically is fixed.
        node.setSortChildren(this.isSortAlphabetically());
    }

    /**
     * Permanently removes this object, its children and the comments referencing this object from the data model.
     * 
     * @param changeHints A set to collect hints about structural changes
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> changeHints)
    {
        // Comments referencing this object go first. Children are then killed before this element
        // itself.
        CommentManager.dimensionObjectKilled(this);
        // forward kill request to all legal entity partner elements
        for (LegalEntityPartnerElement child : new ArrayList<>(this.children))
        {
            child.kill(changeHints);
        }
        // kill this dimension object
        super.doKill(changeHints);
        // After super.doKill, the deletion is recorded with the name as a hidden parameter. The
        // element then leaves its parent's children, and this step expects a parent to be set.
        ChangeEventService.get().create(this, 1008, new ChangeEventParameter[] {new HiddenNameParameter(getNameData())});
        // remove from parent
        ((AbstractLegalEntityPartnerElement) getSlotValue(parentSlot, Transaction.current())).removeChild(this);
        ((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).kill();
    }

    /**
     * Returns the zero-based index in the list of children of the parent.
     *
     * @return the index in the parent´s list of children
     */
    @Override
    protected final int getListIndex()
    {
        // A root element, having no parent, reports index 0.
        return getSlotValue(parentSlot, Transaction.current()) != null
                ? ((LegalEntityPartnerElement) getSlotValue(parentSlot, Transaction.current())).getSortableChildren().indexOf(this) : 0;
    }

    /**
     * Returns -1 for "no move" in two cases: newIndex is -1 and the child is already present, or
     * the resolved index equals the child's current index. Any other index outside 0..size-1
     * becomes the last position, size - 1.
     */
    private int resolveMoveIndex(LegalEntityPartnerElement child, int newIndex,
            List<? extends LegalEntityPartnerElement> containers)
    {
        if (newIndex == -1 && containers.contains(child))
        {
            return -1;
        }
        else if (newIndex <= -1 || newIndex >= containers.size())
        {
            newIndex = containers.size() - 1;
        }
        if (newIndex == containers.indexOf(child))
        {
            newIndex = -1;
        }
        return newIndex;
    }

    /**
     * Inserts the given child at the specified index in this group´s children.
     * 
     * @param child The child to be inserted
     * @param index The index where to insert the child
     */
    private void insertChildAt(LegalEntityPartnerElement child, int index)
    {
        // check if parent assignable
        checkNotAncestor(child);
        // validate the child
        validate(child);
        // insert child
        children.add(index, child);
        // record the parent change of the child
        ChangeEventService.get().create( child, 1010, new ChangeEventParameter[] {new ParentParameter(this)});
        // events are only scheduled for elements that are not newly created
        if (!DatabaseAccess.current().isNewCreated(this))
        {
            // Insert events and listener notifications are skipped while this element is newly
            // created. The child is still inserted and its parent change (category 1010) is still
            // recorded.
            scheduleModelInsertEvent(child, index);
            // notify custom listeners
            IdentifiableDependencyManager.current().firePropertyChange(
                LegalEntityPartnerManager.getCurrent().getPersistentNotificationKey(),
                DefaultPropertyChangeEvent.createAddEvent(this, "LegalEntityPartnerFacade.property_children", child));
        }
    }

    /**
     * Checks if this object is not an ancestor of the potentialChild.
     * 
     * @param potentialChild The potential child whose parents to check
     * @throws IllegalUserActionException When hierarchical structures are violated
     */
    private void checkNotAncestor(LegalEntityPartnerElement potentialChild)
    {
        // The walk starts at this element itself, so adding an element to itself is rejected as
        // well. It climbs until an element without a parent, and throwing on a match keeps the
        // hierarchy free of cycles.
        LegalEntityPartnerElement ancestor = this;
        
        do
        {
            if (ancestor.equals(potentialChild))
            {
                throw new IllegalUserActionException(UIText.textDE("Das Element '%1' ist dem Element '%2' in der Hierarchie übergeordnet!").param("%1", (Data) potentialChild.getName()).param("%2", (Data) this.getName()).build());
            }
            ancestor = ancestor.getParent();
        }
        while (ancestor != null);
    }

    /**
     * Returns a factory creating the IconRowFormatSupport from an XML element
     *
     * @return IconRowFormatFactory
     */
    Function<LNElement, IconRowFormatSupport> iconRowFormatFactory()
    {
        return (LNElement element) ->
        {
            // Both layouts are accepted: a dedicated "IconRowFormatSupport" child element, or the
            // data directly on the element.
            if (element.getChild("IconRowFormatSupport") == null) // no dedicated child element: read from the element itself
            {
                return new IconRowFormatSupport(this, element);
            }
            else
            {
                return new IconRowFormatSupport(this, element.getChild("IconRowFormatSupport"));
            }
        };
    }

    /**
     * Imports this element's data from the XML element.
     * 
     * @param element The element to import from
     */
    private void importFromXML(LNElement element)
    {
        // The icon/row format is read first. Each "ChildElement" is then created and attached
        // through setParent, and the description is read last.
        setSlotValue(iconRowFormatFactory().apply(element), iconRowFormatSlot, Transaction.current());
        // This local list of XML child elements hides the children field within this method.
        List<LNElement> children = element.getChildren("ChildElement");
        children.forEach(this::loadChild);
        // The same two layouts as for the icon/row format apply: a "DescriptionSupport" child, or
        // the element itself.
        if (element.getChild("DescriptionSupport") == null) {
            setSlotValue(DescriptionSupport.doXMLImport(this, element), descriptionSlot, Transaction.current());
        } else {
            setSlotValue(DescriptionSupport.doXMLImport(this, element.getChild("DescriptionSupport")), descriptionSlot, Transaction.current());
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param tagName the tag name of the exported element
     * @return a {@link ln.xml.LNElement LNElement} representative for the
     *         legal entity partner element
     * @see AbstractLegalEntityPartnerElement#importFromXML(LNElement)
     */
    @NotNull
    @Override
    public LNElement getLNXMLElement(@NotNull String tagName)
    {
        // This writes the layout that importFromXML reads: the implementation class name, the
        // dedicated support children, and one "ChildElement" per child in list order.
        LNElement element = super.getLNXMLElement(tagName, false);
        element.setAttribute("implementationClassName", XMLUtil.toString(this.getClass().getName()));
        element.addChild(((IconRowFormatSupport) getSlotValue(iconRowFormatSlot, Transaction.current())).getLNXMLElement("IconRowFormatSupport"));
        element.addChild(((DescriptionSupport) getSlotValue(descriptionSlot, Transaction.current())).getLNXMLElement("DescriptionSupport"));
        for (LegalEntityPartnerElement child : this.children)
        {
            element.addChild(exportChildXML(child, "ChildElement"));
        }
        return element;
    }

    private LNElement exportChildXML(LegalEntityPartnerElement child, String childTagName)
    {
        return child.getLNXMLElement(childTagName);
    }

    /**
     * Creates a child element by the given <code>element</code>
     *
     * @param element LNElement
     * @return The child element
     */
    protected LegalEntityPartnerElement createChildByXMLElement(LNElement element)
    {
        // This is the default type for XML children that carry no implementation class name.
        return new PersistentLegalEntityPartnerItem(element);
    }

    private void loadChild(LNElement childElement)
    {
        createChildFromXML(childElement).setParent(this);
    }

    private LegalEntityPartnerElement createChildFromXML(LNElement childElement)
    {
        String className = XMLUtil.getString(childElement, "implementationClassName");
        // Without an implementationClassName, the child becomes the default type from
        // createChildByXMLElement. Otherwise the converted class name is instantiated by
        // reflection with the element as the only argument, so that class needs a constructor
        // taking an LNElement.
        if (StringUtil.isEmpty(className))
        {
            return createChildByXMLElement(childElement);
        }
        else
        {
            return (LegalEntityPartnerElement) ReflectionUtil.newInstanceForClassName(XMLClassNameConverter.convertIfConvertable(className), new Object[]{childElement});
        }
    }

    /**
     * Beautified Field Access.
     * 
     * @param fieldNo The field number
     * @return The field value
     */
    @Override
    public Object _ln_getFieldValue(int fieldNo)
    {
        // Numbers below 3 are superclass fields, and 3 to 6 map to the four fields declared here.
        // Any other number throws.
        if (fieldNo < 3)
        {
            return super._ln_getFieldValue(fieldNo);
        }
        else
        {
            switch (fieldNo - 3)
            {
                // Declared Fields
                case 0:
                    return this.children;
                case 1:
                    return this.parent;
                case 2:
                    return this.descriptionSupport;
                case 3:
                    return this.iconRowFormatSupport;
            }
            throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(fieldNo).toString());
        }
    }

    /**
     * Beautified Field Access.
     * 
     * @param fieldNo The field number
     * @param value The new value for this field
     */
    @Override
    public void _ln_setFieldValue(int fieldNo, Object value)
    {
        if (fieldNo < 3)
        {
            super._ln_setFieldValue(fieldNo, value);
        }
        else
        {
            switch (fieldNo - 3)
            {
                // Declared Fields
                case 0:
                    this.children = (PersistentList<LegalEntityPartnerElement>)value;
                    return;
                case 1:
                    this.parent = (LegalEntityPartnerElement)value;
                    return;
                case 2:
                    this.descriptionSupport = (DescriptionSupport)value;
                    return;
                case 3:
                    this.iconRowFormatSupport = (IconRowFormatSupport)value;
                    return;
            }
            throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(fieldNo).toString());
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        // This is three superclass fields plus the four declared here. The _ln_ switches and the
        // slot offset of 3 must change together with this count.
        return 7;
    }

    @Override
    public String _ln_getFieldName(int fieldNo)
    {
        if (fieldNo < 3)
        {
            return super._ln_getFieldName(fieldNo);
        }
        else
        {
            switch (fieldNo - 3)
            {
                // Declared Fields
                case 0:
                    return "children";
                case 1:
                    return "parent";
                case 2:
                    return "descriptionSupport";
                case 3:
                    return "iconRowFormatSupport";
            }
            throw (new IllegalStateException("wrong index: " + fieldNo));
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldNo)
    {
        if (fieldNo < 3)
        {
            return super._ln_isSwappedField(fieldNo);
        }
        else
        {
            switch (fieldNo - 3)
            {
                // Declared Fields
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
            }
            throw (new IllegalStateException("wrong index: " + fieldNo));
        }
    }

    /**
     * Reads go through the transaction's change manager using field number slotID + 3, so the
     * value returned is the one seen by the given transaction. For example, parentSlot 1 reads
     * field 4, "parent".
     */
    private Object getSlotValue(int slotID, Transaction currentTransaction)
    {
        return _ln_getChangeManager(currentTransaction).getFieldValue(this, (slotID + 3), currentTransaction);
    }

    /**
     * Writes go through the change manager for field slotID + 3. Description and icon/row-format
     * support are set this way even inside the constructors.
     */
    private void setSlotValue(Object value, int slotID, Transaction currentTransaction)
    {
        _ln_getChangeManager(currentTransaction).setFieldValue(this, (slotID + 3), value, currentTransaction);
    }

    private Object readSwapSlot(int slotID, Transaction currentTransaction)
    {
        // Here the field number is offset by the superclass field count rather than by the fixed
        // 3.
        int myFieldNo = slotID + super._ln_getFieldCount();
        return currentTransaction.readSwapData(this, myFieldNo);
    }

    private void writeSwapSlot(Object value, int slotID, Transaction currentTransaction)
    {
        int myFieldNo = slotID + super._ln_getFieldCount();
        currentTransaction.writeSwapData(this, myFieldNo, (Data)value);
    }
    /**
     * Constructor for reading object at Startup.
     * 
     * @param constructorElement The LogConstructorElement
     */
    public AbstractLegalEntityPartnerElement(LogConstructorElement constructorElement)
    {
        super(constructorElement);
    }

    /**
     * Constructor for reading object at Startup.
     * 
     * @param constructorElement The InstanceConstructorElement
     */
    public AbstractLegalEntityPartnerElement(InstanceConstructorElement constructorElement)
    {
        super(constructorElement);
    }
}
