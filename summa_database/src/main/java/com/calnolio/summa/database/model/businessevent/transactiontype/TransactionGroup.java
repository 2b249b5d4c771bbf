/*
 * Models a group of transaction types under one TransactionCategory and keeps its member list, its
 * parent link and three role types: initial consolidation, end consolidation and differing start
 * values. The role fields and the parent live in the database change manager; readField and
 * writeField go through it with the current Transaction and shift each local index past the three
 * superclass fields. Members are added before any query transaction type, so query types stay at
 * the end of the list. When a group is the only one in its category, renaming and attribute
 * updates are passed on to the category. XML export and import write and read the same member,
 * role and parent data.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.ByteIndexedIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.misc.OIDList;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Every member list change made through addTransactionType, removeTransactionType and sort
 * schedules a model insert or remove event carrying the affected index.
 */
public class TransactionGroup extends TransactionTypeModelElement implements Sortable<TransactionType>, KillingVetoer,
        ByteIndexedIdentifiable, TransactionGroupRQLCapable, NonQueryTransactionTypeOIDProvider, DefaultObjectGraphMember
{
    /**
     * Ordered member list; the grouping methods read and change it directly, not through readField
     * or writeField.
     */
    private OIDList<TransactionType> transactionTypes;
    /**
     * These backing fields, and parentCategory below, are filled and read only through
     * _ln_setFieldValue and _ln_getFieldValue; methods of this class reach them through readField
     * and writeField.
     */
    private TransactionType initialConsolidationTransactionType;
    private TransactionType endConsolidationTransactionType;
    private TransactionType differingStartValuesTransactionType;
    private TransactionCategory parentCategory;
    private byte byteID;

    /**
     * Local field numbers; readField and writeField add 3, so initialConsolidationFieldIndex 1
     * becomes persistent field 4, which _ln_getFieldValue maps back as case 1.
     */
    private static int transactionTypesFieldIndex = 0;
    private static int initialConsolidationFieldIndex = 1;
    private static int endConsolidationFieldIndex = 2;
    private static int differingStartValuesFieldIndex = 3;
    private static int parentCategoryFieldIndex = 4;
    private static int idFieldIndex = 5;
    private static int spareFieldIndex = 6;

    /**
     * Builds a complete group under parentCat: either the default type or a new user-defined type,
     * plus a currency difference type, with all three roles set to the default type.
     */
    public TransactionGroup(TransactionCategory parentCat, @NotNull NameData name, boolean insertDefaultTransaction)
    {
        super(name);
        Transaction transaction = Transaction.current();

        transactionTypes = new OIDList<>();
        // The three role fields start as null in the change manager before any setter runs.
        writeField(null, initialConsolidationFieldIndex, transaction);
        writeField(null, endConsolidationFieldIndex, transaction);
        writeField(null, differingStartValuesFieldIndex, transaction);
        // the parent first: the name's change event is reported in the context of the category
        setParent(parentCat);
        setNameInternal(name, true);

        // The default type is looked up here because it serves both as the optional first member
        // and as the value for all three roles.
        DefaultTransactionType defaultTransaction = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();

        if (insertDefaultTransaction)
        {
            addTransactionType(defaultTransaction);
        }
        else
        {
            // Without the default type, a new user-defined type is created for this group, so the
            // group is not left without a member of its own.
            UserDefinedTransactionType.create(NameAndAttributes.valueOf(UIName.DE("Bewegungsart").translateToName()), true, this);
        }

        // Each group built here gets a currency difference type, which getCurrencyDifferenceTT
        // later searches for.
        addTransactionType(new CurrencyDifferenceTransactionType(
            (NameData) NameAndAttributes.valueOf(UIName.DE("Währungsdifferenz").translateToName()), true));

        // The default type passes validateTransactionTypeForGroup whatever its group, so these
        // setters do not throw here.
        setInitialConsolidationTransactionType(defaultTransaction);
        setEndConsolidationTransactionType(defaultTransaction);
        setDifferingStartValuesTransactionType(defaultTransaction);

        // The registry returns the byte-sized ID that getByteID reports; doKill deregisters it
        // again.
        byteID = SummaRoot.current().getTransactionTypeModel().getTransactionGroupIndexedIdentifiableManager()
                .register(this);

        // The persistent assignment state check runs only when the model is already initialized.
        if (SummaRoot.isModelInitialized())
        {
            PersistentAssignmentStateController.getInstance().checkAllPersistentAssignmentStateConfigOwner();
        }
        handleDomainID();
    }

    /**
     * Unlike the public constructor, this one sets no parent, members or roles; the role fields
     * stay null until set elsewhere.
     */
    TransactionGroup(long objectID, NameAndAttributes name)
    {
        super(objectID, (NameData) name);
        Transaction transaction = Transaction.current();
        transactionTypes = new OIDList<>();
        writeField(null, initialConsolidationFieldIndex, transaction);
        writeField(null, endConsolidationFieldIndex, transaction);
        writeField(null, differingStartValuesFieldIndex, transaction);

        byteID = SummaRoot.current().getTransactionTypeModel().getTransactionGroupIndexedIdentifiableManager()
                .register(this);
        handleDomainID();
    }

    /**
     * Create Transaction Group from XML.
     */
    TransactionGroup(LNElement element)
    {
        super(element);
        Transaction transaction = Transaction.current();

        transactionTypes = new OIDList<>();
        writeField(null, initialConsolidationFieldIndex, transaction);
        writeField(null, endConsolidationFieldIndex, transaction);
        writeField(null, differingStartValuesFieldIndex, transaction);

        // Loading runs before registration, so members, parent and roles are already in place when
        // the byte ID is assigned.
        loadFromXMLElement(element);

        byteID = SummaRoot.current().getTransactionTypeModel().getTransactionGroupIndexedIdentifiableManager()
                .register(this);
        handleDomainID();
    }

    @Override
    public Set<Long> getNonQueryTransactionTypeOIDs()
    {
        // Returns the OIDs of members whose isQueryTransactionType is false, as a HashSet, so list
        // order is lost and an empty group gives an empty set.
        Set<Long> result = new HashSet<>();
        for (int i = 0; i < transactionTypes.size(); i++)
        {
            TransactionType type = transactionTypes.get(i);
            if (!type.isQueryTransactionType())
            {
                result.add(type.getObjectID());
            }
        }
        return result;
    }

    @Override
    @NotNull
    public Data getAttributableTypeDescription()
    {
        return getType();
    }

    @NotNull
    public UIText getType()
    {
        return UIText.DE("Bewegungsartengruppe");
    }

    /**
     * The symbol is set on the parent category; getSymbol of this group always returns a fixed
     * folder symbol.
     */
    public void setSymbol(@NotNull Symbol symbol)
    {
        getTransactionCategory().setSymbol(symbol);
    }

    @Override
    public byte getByteID()
    {
        return byteID;
    }

    @Override
    public final InternalNavigationPoint createNavigationPoint() throws NavigationException
    {
        // With only one group in the category, navigation goes to the category itself; otherwise
        // it goes to this group's OID, behind the show-transaction-types permission.
        if (getTransactionCategory().getTransactionGroups().size() == 1)
        {
            return getTransactionCategory().createNavigationPoint();
        }
        else
        {
            return new ObjectIDNavigationPoint("transactionTypesSection_", getNameData(), getObjectID())
                    .checkPermission(SummaPermissions.TransactionTypePermissions.SHOW_TRANSACTION_TYPES);
        }
    }

    @Override
    public void setSortAlphabetically(boolean sortAlphabetically)
    {
        // Alphabetical sorting is not supported; isSortAlphabetically always reports false.
        throw new UnsupportedOperationException();
    }

    public boolean isSortAlphabetically()
    {
        return false;
    }

    @Override
    public boolean sort(List<TransactionType> newOrder)
    {
        // Compares against getSortableChildren, so newOrder must list exactly the
        // non-categorized-query members.
        List<TransactionType> oldOrder = new ArrayList<>(getSortableChildren());
        // Same order: nothing changes, no events are sent, and the result is false.
        if (newOrder.equals(oldOrder)) { return false; }

        // The two orders are compared as sets, so newOrder must hold the same members as the
        // current sortable children or the call throws.
        if (!new HashSet<>(newOrder).equals(new HashSet<>(oldOrder))) { throw new IllegalArgumentException(
                "Differing Members!"); }

        // Every sortable member is removed first, each with a remove event at the index it had at
        // that moment; members left out of the sortable list stay where they are.
        for (final TransactionType type : oldOrder)
        {
            int index = transactionTypes.indexOf(type);
            transactionTypes.remove(index);
            scheduleModelRemoveEvent(type, index);
        }

        // Inserting from last to first at index 0 puts newOrder in front. Example: [A,B,Q] with
        // newOrder [B,A]: the removals leave [Q], then A is inserted giving [A,Q], then B giving
        // [B,A,Q].
        for (int i = newOrder.size() - 1; i >= 0; i--)
        {
            final TransactionType type = newOrder.get(i);
            transactionTypes.add(0, type);
            scheduleModelInsertEvent(type, 0);
        }

        return true;
    }

    @Override
    public List<TransactionType> getSortableChildren()
    {
        // Members that are CategorizedQueryTransactionType are left out, so sort never moves them.
        List<TransactionType> sortableTypes = new ArrayList<>();
        for (TransactionType type : getTransactionTypes())
        {
            if (!(type instanceof CategorizedQueryTransactionType))
            {
                sortableTypes.add(type);
            }
        }
        return sortableTypes;
    }

    @Override
    public Symbol getSymbol()
    {
        return Symbol.FOLDER_16;
    }

    @Override
    public int getRowFormatID()
    {
        return Resources.FORMAT_CONTENT_BLACK;
    }

    @Override
    public final IdentifiableView createIdentifiableView()
    {
        return createTreeDataNode(getSymbol(), getRowFormatID());
    }

    public void fillKillingVetos(KillingVetoableSet vetos)
    {
        Transaction transaction = Transaction.current();
        // Adds the three current role types to the veto set; each role setter calls
        // fireVetoerModified after changing one of them.
        vetos.add((TransactionType) readField(initialConsolidationFieldIndex, transaction));
        vetos.add((TransactionType) readField(endConsolidationFieldIndex, transaction));
        vetos.add((TransactionType) readField(differingStartValuesFieldIndex, transaction));
    }

    public final short getChangeEventCategoryID()
    {
        return 59;
    }

    @Override
    public long getChangeEventContextOID()
    {
        // Change events of this group are reported in the context of its parent category's OID,
        // which is why the constructor sets the parent before the name.
        return getTransactionCategory().getObjectID();
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol treeSymbol, int rowFormatID)
    {
        TreeDataNode dataNode = super.createTreeDataNode(treeSymbol, rowFormatID);
        // Groups display their change event protocol in the tree, unlike the default node from the
        // superclass.
        dataNode.setShowChangeEventProtocolEnabled();
        return dataNode;
    }

    @Override
    public int getListIndex()
    {
        TransactionCategory parent = getTransactionCategory();
        // A group with no parent has no position and reports -1.
        if (parent == null) { return -1; }
        return parent.indexOfTransactionGroup(this);
    }

    @Override
    public final TransactionTypeModelElement getParent()
    {
        return getTransactionCategory();
    }

    /**
     * Moves this group between categories: it leaves the old category's list, the parent field
     * changes, it joins the new category's list, and one edit event is scheduled.
     */
    public final void setParent(TransactionCategory parent)
    {
        Transaction transaction = Transaction.current();
        // Setting the same parent again is a no-op and sends no event.
        if (Util.equals(getTransactionCategory(), parent)) { return; }

        // Remove from current parent
        if (getTransactionCategory() != null)
        {
            getTransactionCategory().removeTransactionGroup(this);
        }

        // Add to new parent
        writeField(parent, parentCategoryFieldIndex, transaction);
        // A null parent leaves the group detached, with no category to join.
        if (getTransactionCategory() != null)
        {
            getTransactionCategory().addTransactionGroup(this);
        }

        scheduleModelEditEvent();
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasons)
    {
        // nothing to do here
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints)
    {
        // The superclass kill runs first, then the member types are killed and the byte ID is
        // released.
        super.doKill(hints);

        // kill type children, then deregister this group
        for (TransactionType type : new ArrayList<>(transactionTypes.getIdentifiables()))
        {
            // Iterates over a copy, so the loop is unaffected if killing a type changes
            // transactionTypes; types that report kill-rejecting reasons are skipped and stay
            // alive.
            if (!type.getKillRejectingReasons().isPresent())
            {
                type.kill(hints);
            }
        }
        SummaRoot.current().getTransactionTypeModel().getTransactionGroupIndexedIdentifiableManager().deregister(this);

    }

    /**
     * Returns the first member whose isCurrencyDifference is true and throws a RuntimeException
     * naming the group and category when none exists.
     */
    public CurrencyDifferenceTransactionType getCurrencyDifferenceTT()
    {
        for (TransactionType tt : transactionTypes.getIdentifiables())
        {
            if (tt.isCurrencyDifference()) { return (CurrencyDifferenceTransactionType) tt; }
        }

        throw new RuntimeException("No CurrencyTT @ " + getNameAsString() + ", Category "
            + getTransactionCategory().getNameAsString());
    }

    public TransactionCategory getTransactionCategory()
    {
        Transaction transaction = Transaction.current();
        return (TransactionCategory) readField(parentCategoryFieldIndex, transaction);
    }

    public long[] getTransactionTypeOIDs()
    {
        return transactionTypes.getObjectIDs();
    }

    public List<TransactionType> getTransactionTypes()
    {
        return transactionTypes.getIdentifiables();
    }

    /**
     * Adding a type that is already a member does nothing, so duplicates never enter the list.
     */
    public void addTransactionType(TransactionType type)
    {
        if (transactionTypes.contains(type)) { return; }

        // The new type goes in front of the first query type. Example: [A,B,Q1,Q2] plus C gives
        // index 2 and then [A,B,C,Q1,Q2]; with no query types it is appended.
        int index = indexOfFirstQueryTransactionType();
        if (index < 0)
        {
            transactionTypes.add(type);
        }
        else
        {
            transactionTypes.add(index, type);
        }

        // Categorized implementations get their back link set to this group;
        // validateTransactionTypeForGroup later relies on that link.
        if (type instanceof AbstractCategorizedTransactionTypeImpl)
        {
            AbstractCategorizedTransactionTypeImpl cttType = (AbstractCategorizedTransactionTypeImpl) type;
            cttType.setTransactionGroup(this);
        }

        // No insert event is sent while this group is newly created in the current database
        // access, as during construction and XML loading.
        if (!DatabaseAccess.current().isNewCreated(this))
        {
            scheduleModelInsertEvent(type, transactionTypes.indexOf(type));
        }

    }

    public void removeTransactionType(TransactionType type)
    {
        // A type that is not a member gives -1 and the call returns without any change.
        int index = transactionTypes.indexOf(type);
        if (index == -1) { return; }
        transactionTypes.remove(index);

        if (type instanceof AbstractCategorizedTransactionTypeImpl)
        {
            AbstractCategorizedTransactionTypeImpl cttType = (AbstractCategorizedTransactionTypeImpl) type;
            cttType.setTransactionGroup(null);
        }

        // While the group is being killed, member removals send no remove events.
        if (!isKillingInProgress())
        {
            scheduleModelRemoveEvent(type, index);
        }

    }

    /**
     * Returns the first bookable member that is the default type, or else the first bookable
     * member. Example: [X unbookable, A bookable, D bookable default] gives D; without D it gives
     * A. It throws when no member is bookable.
     */
    public TransactionType getFirstBookableTransactionTypePreferDefault()
    {
        TransactionType result = null;
        for (TransactionType tt : transactionTypes.getIdentifiables())
        {
            if (tt.isBookable())
            {
                if (tt.isDefaultTransactionType())
                {
                    return tt;
                }
                else if (result == null)
                {
                    result = tt;
                }
            }
        }

        if (result == null)
        {
            throw new IllegalStateException("snh: no bookable transactionType found in group!");
        }

        return result;
    }

    public boolean containsTransactionType(TransactionType type)
    {
        return transactionTypes.contains(type);
    }

    /**
     * Null and query types are rejected with a user-facing error, then the type must pass
     * validateTransactionTypeForGroup before it is stored.
     */
    public void setInitialConsolidationTransactionType(TransactionType tType)
    {
        Transaction transaction = Transaction.current();
        if (tType == null) { throw new IllegalUserActionException(UIText.textDE(
                "Für die Bewegungsartengruppe '%1' muss eine Bewegungsart für den Zugang zum "
                        + "Konsolidierungskreis definiert sein!").param("%1", getName()).build()); }

        if (tType.isQueryTransactionType()) { throw new IllegalUserActionException(
                UIText.DE("Bewegungsarten für Wertabfragen können nicht als"
                        + " Bewegungsart für den Zugang zum Konsolidierungskreis gewählt werden!")); }

        // Accepts the default type or a type whose group is this one; any other type throws.
        validateTransactionTypeForGroup(tType);

        writeField(tType, initialConsolidationFieldIndex, transaction);
        scheduleModelEditEvent();
        // Notifies the veto machinery, because fillKillingVetos reports these role types.
        fireVetoerModified();
    }

    /**
     * Follows the same checks and order as setInitialConsolidationTransactionType, for the end
     * consolidation role.
     */
    public void setEndConsolidationTransactionType(TransactionType tType)
    {
        Transaction transaction = Transaction.current();
        if (tType == null)
        {
            throw new IllegalUserActionException(UIText.textDE(
                "Für die Bewegungsartengruppe '%1' muss eine "
                        + "Bewegungsart für den Abgang vom Konsolidierungskreis definiert sein!").param("%1",
                getName()).build());
        }

        if (tType.isQueryTransactionType()) { throw new IllegalUserActionException(
                UIText.DE("Bewegungsarten für Wertabfragen können nicht als"
                        + " Bewegungsart für den Abgang vom Konsolidierungskreis gewählt werden!")); }

        validateTransactionTypeForGroup(tType);

        writeField(tType, endConsolidationFieldIndex, transaction);
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    /**
     * Follows the same checks and order as setInitialConsolidationTransactionType, for the
     * differing start values role.
     */
    public void setDifferingStartValuesTransactionType(TransactionType tType)
    {
        Transaction transaction = Transaction.current();
        if (tType == null)
        {
            throw new IllegalUserActionException(UIText.textDE(
                "Für die Bewegungsartengruppe '%1' muss eine "
                        + "Bewegungsart für Differenzen im Starwert definiert sein!").param("%1", getName()).build());
        }

        if (tType.isQueryTransactionType()) { throw new IllegalUserActionException(
                UIText.DE("Bewegungsarten für Wertabfragen können nicht für"
                        + " Differenzen im Startwert gewählt werden!")); }

        validateTransactionTypeForGroup(tType);

        writeField(tType, differingStartValuesFieldIndex, transaction);
        scheduleModelEditEvent();
        fireVetoerModified();
    }

    public TransactionType getInitialConsolidationTransactionType()
    {
        Transaction transaction = Transaction.current();
        return (TransactionType) readField(initialConsolidationFieldIndex, transaction);
    }

    public TransactionType getEndConsolidationTransactionType()
    {
        Transaction transaction = Transaction.current();
        return (TransactionType) readField(endConsolidationFieldIndex, transaction);
    }

    public TransactionType getDifferingStartValuesTransactionType()
    {
        Transaction transaction = Transaction.current();
        TransactionType type = (TransactionType) readField(differingStartValuesFieldIndex, transaction);
        // Unlike the other two role getters, this one never returns null: an unset field falls
        // back to the model's default type.
        return type != null ? type : SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
    }

    /**
     * Attribute values always go to this group; they are copied to the parent category only when
     * the model is initialized and this group is its category's only one.
     */
    public void updateAttributeValues(Map<String, Object> attributeValues)
    {
        Transaction transaction = Transaction.current();
        SummaRoot.current().getAttributeValueModel().updateAttributeValues(this, attributeValues);
        if (!ModelRoot.isModelInitialized()) { return; }
        if (getTransactionCategory().getTransactionGroups().size() != 1) { return; }
        SummaRoot.current().getAttributeValueModel()
                .updateAttributeValues((TransactionCategory) readField(parentCategoryFieldIndex, transaction), attributeValues);
    }

    @NotNull
    public QueryTransactionType getQueryTransactionType(@NotNull QueryTransactionTypeValueType valueType)
    {
        // The Default value type resolves to one fixed query type by OID, whatever this group
        // holds.
        if (valueType == QueryTransactionTypeValueType.Default)
        {
            return (QueryTransactionType) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1511L);
        }

        // Any other value type is looked up among the group's query members; the first one with a
        // matching value type is returned, and no match throws IllegalStateException.
        for (int i = 0; i < transactionTypes.size(); i++)
        {
            TransactionType tType = transactionTypes.get(i);
            if (tType.isQueryTransactionType())
            {
                QueryTransactionType qTType = (QueryTransactionType) tType;
                if (qTType.getValueType() == valueType) { return qTType; }
            }
        }
        throw new IllegalStateException("snh: no query transaction type found for " + valueType);
    }

    /**
     * Sets the name directly, without the category handling done in setName.
     */
    void setNameInternal(NameData name, boolean fireChangeEvent)
    {
        super.setName(name, fireChangeEvent);
    }

    @Override
    protected boolean setName(NameData name, boolean fireChangeEvent)
    {
        // For the only group of an initialized model, the group is renamed with change events
        // turned off and the category gets the same name, so one change event comes from the
        // category and not from both.
        if (ModelRoot.isModelInitialized() && getTransactionCategory().getTransactionGroups().size() == 1)
        {
            // only group of its category: rename without change events for the group
            // and rename the category as well
            ChangeEventService.get().disable("TransactionGroup.setName");
            boolean result = super.setName(name, fireChangeEvent);
            ChangeEventService.get().enable("TransactionGroup.setName");

            // setNameInternal on the category is used, which keeps the rename from running back
            // into the only-group handling.
            getTransactionCategory().setNameInternal(name, fireChangeEvent);
            return result;
        }
        else
        {
            return super.setName(name, fireChangeEvent);
        }
    }

    @Override
    protected LNElement getXMLElement(String rootTagname)
    {
        Transaction transaction = Transaction.current();
        // Builds the superclass element and then adds member children, role attributes and the
        // parent.
        LNElement root = super.getLNXMLElement(rootTagname, false);

        // Each member becomes a TransactionType child in list order; loadFromXMLElement reads them
        // back through addTransactionType.
        for (TransactionType type : transactionTypes.getIdentifiables())
        {
            root.addChild(TransactionTypeFactory.toElement((AbstractTransactionTypeImpl) type,
                "TransactionType"));
        }

        // Each role attribute is written only when its field is set; on import a missing attribute
        // falls back to the default type.
        TransactionType initialType = (TransactionType) readField(initialConsolidationFieldIndex, transaction);
        if (initialType != null)
        {
            root.setAttribute("initialConsolidationTransactionType",
                XMLUtil.toString(initialType.getObjectID()));
        }

        TransactionType endType = (TransactionType) readField(endConsolidationFieldIndex, transaction);
        if (endType != null)
        {
            root.setAttribute("endConsolidationTransactionType",
                XMLUtil.toString(endType.getObjectID()));
        }

        TransactionType differingType = (TransactionType) readField(differingStartValuesFieldIndex, transaction);
        if (differingType != null)
        {
            root.setAttribute("differingStartValuesTransactionType",
                XMLUtil.toString(differingType.getObjectID()));
        }

        // The parent is always written and is dereferenced here, so exporting requires the group
        // to have a parent category.
        root.setAttribute("parentCategory",
            XMLUtil.toString(((TransactionCategory) readField(parentCategoryFieldIndex, transaction)).getObjectID()));
        return root;
    }

    private void loadFromXMLElement(LNElement root)
    {
        // Members are added before the parent and roles are set, so categorized members already
        // point back to this group when the role setters run validateTransactionTypeForGroup.
        for (LNElement child : root.getChildren("TransactionType"))
        {
            AbstractTransactionTypeImpl type = TransactionTypeFactory.createFromElement(child);
            // NonCategorizedQueryTransactionType children are not added back as members.
            if (type instanceof NonCategorizedQueryTransactionType) { continue; }
            addTransactionType(type);
        }

        // A missing or unresolvable parentCategory reference throws, so a group element cannot be
        // loaded without a parent.
        setParent((TransactionCategory) XMLRestoreContext.getIdentifiableThrowRuntimeException(root, "parentCategory"));
        if (XMLUtil.containsAttribute(root, "initialConsolidationTransactionType"))
        {
            setInitialConsolidationTransactionType((TransactionType) XMLRestoreContext
                .getIdentifiableThrowRuntimeException(root, "initialConsolidationTransactionType"));
        }
        else
        {
            // A role missing from the XML falls back to the default type; the other two roles
            // below do the same.
            setInitialConsolidationTransactionType(SummaRoot.current().getTransactionTypeModel()
                .getDefaultTransactionType());
        }
        if (XMLUtil.containsAttribute(root, "endConsolidationTransactionType"))
        {
            setEndConsolidationTransactionType((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                root, "endConsolidationTransactionType"));
        }
        else
        {
            setEndConsolidationTransactionType(SummaRoot.current().getTransactionTypeModel()
                .getDefaultTransactionType());
        }
        if (XMLUtil.containsAttribute(root, "differingStartValuesTransactionType"))
        {
            setDifferingStartValuesTransactionType((TransactionType) XMLRestoreContext
                .getIdentifiableThrowRuntimeException(root, "differingStartValuesTransactionType"));
        }
        else
        {
            setDifferingStartValuesTransactionType(SummaRoot.current().getTransactionTypeModel()
                .getDefaultTransactionType());
        }
    }

    /**
     * index of first query transaction type in this transaction group or -1 if not found.
     * 
     * @return index or -1
     */
    private int indexOfFirstQueryTransactionType()
    {
        List<TransactionType> list = transactionTypes.getIdentifiables();
        for (int i = 0; i < list.size(); i++)
        {
            TransactionType tType = list.get(i);
            if (tType.isQueryTransactionType()) { return i; }
        }
        return -1;
    }

    public void validateTransactionTypeForGroup(TransactionType tType)
    {
        // The default type passes for every group; any other type must name this group as its
        // transaction group, or a user-facing error is thrown.
        if (!tType.isDefaultTransactionType() && !Util.equals(this, tType.getTransactionGroup())) { throw new IllegalUserActionException(
                UIText.textDE("Bitte wählen Sie eine Bewegungsart aus der Bewegungsartengruppe '%1'!").param("%1",
                    getName()).build()); }
    }

    @Override
    public Object _ln_getFieldValue(int index)
    {
        // Indices 0 to 2 belong to the superclass; this class handles 3 to 8, matching the offset
        // used in readField and writeField.
        if (index < 3) { return super._ln_getFieldValue(index); }

        // Example: persistent index 7 becomes case 4, which is parentCategory.
        switch (index - 3)
        {
            case 0:
                return transactionTypes;
            case 1:
                return initialConsolidationTransactionType;
            case 2:
                return endConsolidationTransactionType;
            case 3:
                return differingStartValuesTransactionType;
            case 4:
                return parentCategory;
            case 5:
                return byteID;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        // Uses the same index split as _ln_getFieldValue; setting index 8 expects a Byte for
        // byteID.
        if (index < 3)
        {
            super._ln_setFieldValue(index, value);
            return;
        }

        switch (index - 3)
        {
            case 0:
                transactionTypes = (OIDList<TransactionType>) value;
                break;
            case 1:
                initialConsolidationTransactionType = (TransactionType) value;
                break;
            case 2:
                endConsolidationTransactionType = (TransactionType) value;
                break;
            case 3:
                differingStartValuesTransactionType = (TransactionType) value;
                break;
            case 4:
                parentCategory = (TransactionCategory) value;
                break;
            case 5:
                byteID = (Byte) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount()
    {
        // Three superclass fields plus the six cases handled here, so valid indices run from 0 to
        // 8.
        return 9;
    }

    @Override
    public String _ln_getFieldName(int index)
    {
        if (index < 3) { return super._ln_getFieldName(index); }

        switch (index - 3)
        {
            case 0:
                return "transactionTypes";
            case 1:
                return "initialConsolidationTransactionType";
            case 2:
                return "endConsolidationTransactionType";
            case 3:
                return "differingStartValuesTransactionType";
            case 4:
                return "parentCategory";
            case 5:
                return "id";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index)
    {
        // No field of this class is swapped; indices below 3 are answered by the superclass.
        if (index < 3) { return super._ln_isSwappedField(index); }

        switch (index - 3)
        {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int fieldIndex, Transaction transaction)
    {
        // Reads through the change manager for the given transaction, so the value seen may differ
        // from the raw backing field.
        return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 3, transaction);
    }

    private void writeField(Object value, int fieldIndex, Transaction transaction)
    {
        // Writes go through the change manager rather than straight into the backing field.
        _ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 3, value, transaction);
    }

    private Object readSwapField(int fieldIndex, Transaction transaction)
    {
        return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction transaction)
    {
        transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Only delegates to the superclass; fields of this class are left at their Java defaults in
     * this constructor.
     */
    public TransactionGroup(LogConstructorElement src)
    {
        super(src);
    }

    public TransactionGroup(InstanceConstructorElement src)
    {
        super(src);
    }
}
