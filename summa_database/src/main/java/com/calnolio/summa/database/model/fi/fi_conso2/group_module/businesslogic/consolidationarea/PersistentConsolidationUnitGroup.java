/*
 * Implements a consolidation unit group as a node in a consolidation area tree, with persistent
 * state kept next to the superclass's own fields. A booking entry counter records which descendant
 * consolidation units have bookings and on which time levels. Counter changes and booking
 * notifications are always forwarded to the parent as well, so each ancestor sees the same counts.
 * A reference target support keeps the references to this group in step on rename, sort and kill.
 * The group's own fields are exposed to the persistence layer through indexed _ln_ accessors
 * placed after the superclass's eight fields. A partial caching flag is read and written through
 * the current transaction's change manager.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ParentUpdateOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.ConsolidatableBookingEntryCounter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitGroupTreeDataNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class PersistentConsolidationUnitGroup 
    extends AbstractConsolidatableElement<ConsolidationAreaElement> 
    implements UsageOwner, ConsolidationUnitGroup, ParentUpdateOptimizationDetailHandler, 
               DefaultObjectGraphMember
{
	// Feldindizes relativ zu den Feldern der Oberklasse

    private static int bookingEntryCounterIndex = 0;
    /**
     * Offsets 0, 1 and 2 match the cases in the _ln_ accessors after 8 is subtracted, so the
     * partial caching offset 2 is persistent field 10.
     */
    private static int referenceTargetSupportIndex = bookingEntryCounterIndex + 1;
    private static int partialValueCachingIndex = referenceTargetSupportIndex + 1;
    private static int fullValueCachingIndex = partialValueCachingIndex + 1;

    /**
     * Serialisierte Datenfelder
     */
    private ConsolidatableBookingEntryCounter bookingEntryCounter;
    private ReferenceTargetSupport<OrganisationElementReference> referenceTargetSupport;
    /**
     * Held as field 10; isPartialValueCachingActivated and activateValueCaching access it through
     * the transaction's change manager rather than directly.
     */
    private boolean partialValueCachingActivated;
    
    /**
     * Konstruktor
     *  @param nameData Name der neuen Instanz.
     */
    public PersistentConsolidationUnitGroup(NameData nameData, boolean diffIntact) 
    {
        super(nameData, diffIntact);
        // Both the name and the XML constructors create an empty counter and reference support
        // here; the constructor-element constructors leave them unassigned, and _ln_setFieldValue
        // is the path that sets them by index.
        this.bookingEntryCounter = new ConsolidatableBookingEntryCounter();
        this.referenceTargetSupport = new ReferenceTargetSupport<OrganisationElementReference>(this);

        handleDomainID();
   }
    
    /**
     * Konstruktor für XML-Unmarshalling
     *
     * @param elem XML-Element
     */
    public PersistentConsolidationUnitGroup(LNElement elem) 
    {
        super(elem);
 
        this.bookingEntryCounter = new ConsolidatableBookingEntryCounter();
        this.referenceTargetSupport = new ReferenceTargetSupport<OrganisationElementReference>(this);

        handleDomainID();
    }
    
    @Override
    public boolean hasNoBookingEntry() 
    {
        // True when the counter reports no booking for any descendant unit.
        return !bookingEntryCounter.isBookingPresent();
    }    
    
    public Set<AbstractConsolidatableElement> getAllBookedConsolidationUnits() 
    {
        return bookingEntryCounter.getAllBookedConsolidatables();
    }    
    
    @Override
    public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement childElement) 
    {
        // Assumes the group has a parent; the parent's counter is updated first, then the local
        // one, whose removed map is returned.
        getChildParentSupport().getParent().removeCounterFor(childElement);

        return bookingEntryCounter.removeCounterFor(childElement); 
    }

    
    @Override
    public void addCounterFor(ConsolidatableElement childElement, PersistentMap<TimeLevel, Integer> counts) 
    {
        // Same order as removeCounterFor: parent first, then the local counter, so every ancestor
        // receives the same counts.
        getChildParentSupport().getParent().addCounterFor(childElement, counts);

        bookingEntryCounter.addCounterFor(childElement, counts);
    }
    
    @Override
    public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason optimizationReason, BookingEntry childEntry,
            AbstractConsolidatableElement child) 
    {
        ConsolidationAreaElement parent = getChildParentSupport().getParent();

        // Only booking creation and booking deletion are handled; in both cases the local counter
        // is updated first and the same reason is then passed to the parent. Any other reason
        // throws IllegalArgumentException.
        switch (optimizationReason) 
        {
           case CHILD_UPDATED_BY_BOOKING_CREATION:
                bookingEntryCounter.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION, childEntry,
                        child);

                parent.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION, childEntry,
                        child);
                break;
           case CHILD_UPDATED_BY_BOOKING_DELETION:
                bookingEntryCounter.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, childEntry,
                        child);

                parent.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, childEntry,
                        child);
                break;
            default:
                throw new IllegalArgumentException("snh: Unexpected OptimizationDetail '" + optimizationReason + "'!");
        }
    }
    
    @Override
    public Iterator<? extends FinancialValueHolder> getValueChildren() 
    {
        // Lazily walks the child iterator, skips children that are not FinancialValueHolders and
        // casts the rest; doKill uses this to test whether any value child exists.
        return new IteratorUtil.UnwrapIterator<FinancialValueHolder, ConsolidationAreaElement>(
                new IteratorUtil.FilterIterator<ConsolidationAreaElement>(this.getChildParentSupport().getChildIterator()) {
                    @Override
                    public boolean accept(ConsolidationAreaElement element) {
                        return element instanceof FinancialValueHolder;
                    }
                })
                {
                    @Override
                    public FinancialValueHolder unwrap(ConsolidationAreaElement element) {
                        return (FinancialValueHolder) element;
                    }
                };
    }   
    
    @NotNull
    @Override
    public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> childParentSupportHolder) 
    {
        // The holder passed in is expected to be this group type; the cast throws otherwise.
        return new PersistentConsolidationUnitGroupChildParentSupport((PersistentConsolidationUnitGroup) childParentSupportHolder);
    }
    
    @Override
    public FinancialValueHolder getValueParent() 
    {
        // Cast of the tree parent; null when the group has no parent.
        return (FinancialValueHolder) getChildParentSupport().getParent();
    }

    @Override
    public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) 
    {
        // Position/saldo switch caching is never active for a group.
        return false;
    }

    @NotNull
    @Override
    public WorkspaceReferenceLogic getWorkspaceReferenceLogic() 
    {
        return getAreaWorkspaceDelegate().getReferenceLogicFactory();
    }

    @Override
    public @NotNull
    FinancialAreaCurrencySupport getCurrencySupport() 
    {
        // The group has no currency settings of its own and uses those of its consolidation area.
        return getFinancialArea().getCurrencySupport();
    }
    
    /**
     * Setzt den Namen der Datensatz-Instanz.
     * @param newName Name der Datensatz-Instanz.
     * @return true, wenn der Name erfolgreich gesetzt werden konnte. 
     */
    @Override
    public boolean setName(NameData newName, boolean diffIntact) 
    {
        boolean r = super.setName(newName, diffIntact);
        // The check covers a call made before the field is assigned, such as one from a superclass
        // constructor, which in Java runs before this class's constructor body.
        if (referenceTargetSupport != null) {
            referenceTargetSupport.handleRename(newName);
        } 
        return r;
    }
        
     /**
     * Liefert die Attribut-Werte als Map. (Map attributname/attributwert)
     * Erweiterung, Usage dazu.
     *
     * @return Die Map mit allen gesetzten Attribut-Werten.
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() 
    {
        Map<String, Object> attValues = super.getPanelData();

        // Adds this group's usages to the superclass's attribute map before it is returned.
        UsageFactory.addUsageToPanelData(this, attValues);

        return attValues;
    }
    
    /**
     * Liefert die dem Objekt zugehörige Änderungseigenschafts-Kategorie.
     */
    public short getChangeEventCategoryID() 
    {
        return 147;
    }
    
    /**
     * @return ConsolidationArea
     */
    @NotNull
    @Override
    public ConsolidationArea getFinancialArea() 
    {
        return getConsolidationArea();
    }
    
    @NotNull
    @Override
    public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement o, Set<OptionalStructureChangeHint> hints) 
    {
        // Copying a group is always rejected, whatever the source or hints.
        throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
    }

    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) 
    {
        // Each getConsolidationArea call is a separate manager lookup; the node gets the IDs of
        // the area's general ledger, its default transaction currency and the area itself.
        ConsolidationUnitGroupTreeDataNode n = new ConsolidationUnitGroupTreeDataNode(
                this.getObjectID(),
                (NameData) this.getGlobalName(),
                this.getClass().getName(),
                getConsolidationArea().getGeneralLedger().getObjectID(),
                getConsolidationArea().getCurrencySupport().getDefaultTransactionCurrency().getObjectID(),
                getConsolidationArea().getObjectID(),
                IdentifiableUtil.getURIPath(this));
          
        n.setSymbol(symbol);
        n.setRowFormatID(rowFormatID);
    
        // The child/parent support adds its tree data after symbol and row format are set.
        getChildParentSupport().fillTreeDataNode(n);
        n.setShowChangeEventProtocolEnabled();
    
        return n;
    }
    
    @Override
    public @NotNull
    PersistentConsolidationArea getConsolidationArea() 
    {
        return ConsolidationAreaElementManager.findConsolidationArea(this);
    }
     
    @Override
    public ConsolidationAreaElementMetaData getMetaData() 
    {
        return ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP;
    }
    
    /**
     * Teilweises Value Caching hier aktiviert. 
     */
    @Override
    public void activateValueCaching() 
    {
        // Writes true to field 10 through the current transaction's change manager: offset 2 plus
        // 8 reaches case 2 of _ln_setFieldValue.
        Transaction currentTransaction = Transaction.current();
        
        setCachingFlag(true, partialValueCachingIndex, currentTransaction);
    }
    
    @Override
    public boolean isPartialValueCachingActivated() 
    {
        Transaction currentTransaction = Transaction.current();
        
        // Reads field 10 through the same change manager and unboxes it as a Boolean.
        return (Boolean) getCachingFlag(partialValueCachingIndex, currentTransaction);
    }
    
    @Override
    public boolean isFullValueCachingActivated() 
    {
        // Full value caching is never offered; only the partial flag can be switched on.
        return false;
    }
    
    @Override
    public List<OrganisationElementReference> getReferences() 
    {
        return this.referenceTargetSupport.getReferences();
    }
    
    /**
     * Verarbeitet die von der GUI gelieferte Sortierreihenfolge.
     *
     * @param sortOrder Geänderte Sortierreihenfolge von Unterkomponenten.
     */
    public void handleSort(List<ConsolidationAreaElement> sortOrder) 
    { 
        // Sort order, adding and removing references are all handled by the reference target
        // support.
        this.referenceTargetSupport.handleSort(sortOrder);
    }
    
    /**
     * Fügt eine Instanz der Referenz-Liste bei.
     * @param ref ConsolidationUnitGroupReference-Instanz
     */
    @Override
    public void addReference(ConsolidationUnitGroupReference ref) 
    { 
        this.referenceTargetSupport.addReference(ref);
    }
    
    /**
     * Entfernt eine Instanz aus der Referenz-Liste.
     * @param ref ConsolidationUnitGroupReference-Instanz
     */
    @Override
    public void removeReference(ConsolidationUnitGroupReference ref) 
    { 
        this.referenceTargetSupport.removeReference(ref);
    }
    
    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) 
    {
        // Bookings block the kill only when the area itself is not being killed.
        if (!this.getFinancialArea().isWithinKillContext() && bookingEntryCounter.isBookingPresent()) 
        {
            addBookedTimeLevelsWarning(reasons);
        }
        
        // Superclass reasons are gathered only if no reason is listed yet, so a booking warning or
        // reasons passed in suppress them.
        if (reasons.isEmpty()) 
        {
            super.fillWithKillRejectingReasons(reasons);
        }
    }

    private void addBookedTimeLevelsWarning(List<MediaBlock> reasons) 
    {

        // Collects up to ten time levels as hyperlinked bullets but counts all of them. With 13
        // booked levels, ten bullets are listed, pos ends at 13, and a final bullet reads "3
        // weitere...".
        Set<TimeLevel> timeLevels = this.bookingEntryCounter.getBookedTimeLevels();
        int MAX_TIME_LEVELS_IN_MESSAGE = 10;

        ListBlock list = new ListBlock(false);
        int pos = 0;
        for (TimeLevel timeLevel : timeLevels)
        {
            if (pos < MAX_TIME_LEVELS_IN_MESSAGE)
            {
                NameData timeLevelName = timeLevel.getModelLocaleName();

                HyperlinkContent hc = new HyperlinkContent(timeLevelName, InternalURL.create(timeLevel.getObjectID())
                        .toString());

                ParagraphBlock pb = new ParagraphBlock(hc);
                list.addBullet(new ListBulletBlock(pb));
            }
            pos++;
        }

        // With no booked time levels nothing is added, not even the heading paragraph.
        if (list.getChildCount() <= 0)
            return;

        // The heading paragraph is added before the list so that it appears above the bullets.
        reasons.add(new ParagraphBlock(new TextContent(UIText.textDE("Die Konsolidierungseinheitengruppe '%1' "
                + "enthält eine oder mehrere Konsolidierungseinheit(en) aus folgenden Datenebenen, "
                + "die in Buchungen verwendet wird bzw. werden:").param("%1", this.getModelLocaleName()).build())));

        if (pos > MAX_TIME_LEVELS_IN_MESSAGE)
        {
            list.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...")
                    .param("%1", pos - MAX_TIME_LEVELS_IN_MESSAGE).build()))));
        }

        reasons.add(list);
    }
    
    
    @Override
    protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() 
    {
        // Every group returns the same shared workspace delegate instance.
        return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
    }
    
    /**
     * Kills the references to this instance and then the instance itself. Without value children,
     * parent values are not updated.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) 
    {
        // Without value children, the hints are copied into a new set that adds
        // DO_NOT_UPDATE_PARENT_VALUES, leaving the caller's set unchanged.
        if (!getValueChildren().hasNext()) 
        {
            hints = new HashSet<OptionalStructureChangeHint>(hints) 
            {{add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);}};
        }
    
        // References to this group are killed before the group itself, with the same hints.
        referenceTargetSupport.kill(hints);
        
        super.doKill(hints);
    }
    
    public Iterator<ElementUser> getPossibleElementUsers() 
    {
        // Currently only the references are possible users.
        return new IteratorUtil.MultipleIterator(new Iterator[]{getReferences().iterator()});
    }

    @Override
    public Object _ln_getFieldValue(int index) 
    {
        // Indexes 0 to 7 belong to the superclass; 8, 9 and 10 map to counter, reference support
        // and partial caching flag, and anything else throws IllegalStateException.
        if (index < 8) 
        {
            return super._ln_getFieldValue(index);
        }
        switch (index - 8) 
        {
        case 0:
            return bookingEntryCounter;
        case 1:
            return referenceTargetSupport;
         case 2:
            return partialValueCachingActivated;
        default:
            throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) 
    {
        if (index < 8) 
        {
            // Superclass fields are set there, and the return keeps them out of the local switch.
            super._ln_setFieldValue(index, value);
            return;
        }
        // Casts each value to the declared field type; a value of the wrong type throws
        // ClassCastException.
        switch (index - 8) 
        {
        case 0:
            bookingEntryCounter = (ConsolidatableBookingEntryCounter) value;
            return;
        case 1:
            referenceTargetSupport = (ReferenceTargetSupport<OrganisationElementReference>) value;
            return;
        case 2:
            partialValueCachingActivated = (Boolean) value;
            return;
        default:
            throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() 
    {
        // Eight superclass fields plus this class's three.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int index) 
    {
        // Field names follow the same index layout as the value accessors.
        if (index < 8) 
        {
            return super._ln_getFieldName(index);
        }
        switch (index - 8) 
        {
        case 0:
            return "bookingEntryCounter";
        case 1:
            return "referenceTargetSupport";
        case 2:
            return "isPartialValueCachingActivated";
        default:
            throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) 
    {
        // None of this class's three fields is swapped.
        if (index < 8) 
        {
            return super._ln_isSwappedField(index);
        }
        switch (index - 8) 
        {
        case 0:
            return false;
        case 1:
            return false;
        case 2:
            return false;
        default:
            throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getCachingFlag(int index, Transaction transaction) 
    {
        // Adds the superclass's eight fields to the offset, so offset 2 reads persistent field 10
        // within the given transaction.
        return this._ln_getChangeManager(transaction).getFieldValue(this, index + 8, transaction);
    }

    private void setCachingFlag(Object value, int index, Transaction transaction) 
    {
        // Uses the same offset as getCachingFlag and writes through the change manager of the
        // given transaction.
        this._ln_getChangeManager(transaction).setFieldValue(this, index + 8, value, transaction);
    }

    private Object readSwapValue(int index, Transaction transaction) 
    {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int index, Transaction transaction) 
    {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }
    
    /**
     * Konstruktor
     */
    public PersistentConsolidationUnitGroup(LogConstructorElement constructorElement) 
    {
        // The constructor-element constructors only delegate to the superclass, so the counter and
        // reference support fields stay unassigned until set by index.
        super(constructorElement);
    }

    /**
     * Konstruktor
     */
    public PersistentConsolidationUnitGroup(InstanceConstructorElement constructorElement) 
    {
        super(constructorElement);
    }
}
