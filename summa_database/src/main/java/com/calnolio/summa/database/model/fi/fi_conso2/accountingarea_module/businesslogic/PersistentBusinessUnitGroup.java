/*
 * Models a persistent group inside an accounting area that is referenced by organisation element
 * references, counts the bookings made on its consolidatables, and contributes values to a parent
 * element. Booking counter changes and booking optimisations are passed up the parent chain.
 * Renames, sorting, panel edits and kills are passed on to the reference target support. Its
 * accounting area and value caching flag live in persistent slots. Those slots are read and
 * written through the current transaction's change manager, at indices after the superclass's
 * first eight fields.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ParentUpdateOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.ConsolidatableBookingEntryCounter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitGroupTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class PersistentBusinessUnitGroup extends AbstractConsolidatableElement<AccountingAreaElement>
        implements Chapter, BusinessUnitGroup, BusinessUnitGroupRQLCapable, ParentUpdateOptimizationDetailHandler, DefaultObjectGraphMember {

    /**
     * Holds the OrganisationElementReference objects that point at this group; rename, sort, kill
     * and panel edits are forwarded to it.
     */
    private ReferenceTargetSupport<OrganisationElementReference> referenceTargetSupport;

    private LegalEntityPartnerSupport legalEntityPartnerSupport;

    /**
     * Counts which consolidatables are used in bookings and on which time levels; it answers
     * hasNoBookingEntry and supplies the kill rejection reasons.
     */
    private ConsolidatableBookingEntryCounter bookingEntryCounter;

    private boolean fullValueCachingFlag;

    private AccountingArea accountingArea;

    /**
     * The accounting area is stored through writeField11, so reads via getFinancialArea see it
     * within the transaction; value caching always starts off, and handleDomainID runs only after
     * all supports exist.
     */
    public PersistentBusinessUnitGroup(NameData name, boolean isLongDescriptionRequired, AccountingArea area) {
        super(name, isLongDescriptionRequired);
        Transaction transaction = Transaction.current();
        legalEntityPartnerSupport = new LegalEntityPartnerSupport();
        bookingEntryCounter = new ConsolidatableBookingEntryCounter();
        writeField11(false, fullValueCachingIndex, transaction);
        writeField11(area, accountingAreaIndex, transaction);
        referenceTargetSupport = new ReferenceTargetSupport<>(this);
        handleDomainID();
    }

    /**
     * Restores from XML; unlike the other constructor, the accounting area comes from the
     * "legalEntityOID" attribute written by getLNXMLElement, so it fails if that identifiable
     * cannot be resolved.
     */
    public PersistentBusinessUnitGroup(LNElement lnElement) {
        super(lnElement);
        Transaction transaction = Transaction.current();
        legalEntityPartnerSupport = new LegalEntityPartnerSupport();
        bookingEntryCounter = new ConsolidatableBookingEntryCounter();
        writeField11(false, fullValueCachingIndex, transaction);
        referenceTargetSupport = new ReferenceTargetSupport<>(this);
        restoreAccountingArea(lnElement);
        handleDomainID();
    }

    @Override
    public boolean hasNoBookingEntry() {
        return !bookingEntryCounter.isBookingPresent();
    }
    
    /**
     * @return all consolidatables which are currently used in bookings
     */
    Set<AbstractConsolidatableElement> getBookedConsolidatables() {
        return bookingEntryCounter.getAllBookedConsolidatables();
    }
    
    @Override
    public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement consolidatableElement) {
        // The parent's counter is removed first, so the whole ancestor chain drops the element;
        // the returned map is the one this group's own counter held.
        getChildParentSupport().getParent().removeCounterFor(consolidatableElement);
        return bookingEntryCounter.removeCounterFor(consolidatableElement);
    }
    
    @Override
    public void addCounterFor(ConsolidatableElement consolidatableElement, PersistentMap<TimeLevel, Integer> counter) {
        // Registers the same counter map on the parent chain and then locally, which mirrors
        // removeCounterFor.
        getChildParentSupport().getParent().addCounterFor(consolidatableElement, counter);
        bookingEntryCounter.addCounterFor(consolidatableElement, counter);
    }
    
    @Override
    public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason optimizationReason, BookingEntry bookingEntry, AbstractConsolidatableElement updatedChild) {
        // Only booking creation and deletion are handled. For each, the local counter is updated
        // before the parent is told, so the change moves up level by level.
        AccountingAreaElement parent = getChildParentSupport().getParent();
        switch(optimizationReason) {
            case CHILD_UPDATED_BY_BOOKING_CREATION: {
                bookingEntryCounter.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION, bookingEntry, updatedChild);
                parent.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION, bookingEntry, updatedChild);
                return;
            }
            case CHILD_UPDATED_BY_BOOKING_DELETION: {
                bookingEntryCounter.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, bookingEntry, updatedChild);
                parent.handleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, bookingEntry, updatedChild);
                return;
            }
            default: {
                // Any other optimisation reason is treated as a programming error rather than
                // ignored.
                throw new IllegalArgumentException("snh: Unexpected OptimizationDetail '" + optimizationReason + "'!");
            }
        }
    }

    public Set<? extends UsageOwner> getUsedObjects() {
        return legalEntityPartnerSupport.getUsedObjects();
    }

    @Override
    public Iterator<FinancialValueHolder> getValueChildren() {
        // Keeps only the children that are FinancialValueHolder instances and casts them. The
        // filtering is lazy, so the child iterator is walked only as the caller advances.
        Iterator<AccountingAreaElement> allChildIt = getChildParentSupport().getChildIterator();
        Iterator<AccountingAreaElement> filtered = new IteratorUtil.FilterIterator<>(allChildIt) {
            @Override
            public boolean accept(AccountingAreaElement accountingAreaElement) {
                return (accountingAreaElement instanceof FinancialValueHolder);
            }
        };
        return new IteratorUtil.UnwrapIterator<>(filtered) {
            @Override
            public FinancialValueHolder unwrap(AccountingAreaElement accountingAreaElement) {
                return (FinancialValueHolder) accountingAreaElement;
            }
        };
    }

    @NotNull
    @Override
    public WorkspaceReferenceLogic getWorkspaceReferenceLogic() {
        return getAreaWorkspaceDelegate().getReferenceLogicFactory();
    }

    @NotNull
    @Override
    public BusinessUnitGroupChildParentSupport createChildParentSupport(@NotNull ChildParentSupportHolder<AccountingAreaElement> parentSupportHolder) {
        return new BusinessUnitGroupChildParentSupport((PersistentBusinessUnitGroup) parentSupportHolder);
    }

    @Override
    public FinancialValueHolder getValueParent() {
        // Casts the parent directly, so a parent that is not a FinancialValueHolder raises
        // ClassCastException.
        return (FinancialValueHolder) getChildParentSupport().getParent();
    }

    @Override
    public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
        return false;
    }

    @NotNull
    @Override
    public FinancialAreaCurrencySupport getCurrencySupport() {
        Transaction transaction = Transaction.current();
        // The currency support is taken from the stored accounting area; the group has no currency
        // settings of its own.
        return ((AccountingArea) readField11(accountingAreaIndex, transaction)).getCurrencySupport();
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        // Adds usage information and a media document listing legal entity partners to the
        // superclass panel data.
        Map<String, Object> panelData = super.getPanelData();
        UsageFactory.addUsageToPanelData(this, panelData);
        panelData.put("legalEntityPartnersMediaDocument", legalEntityPartnerSupport.createLegalEntityPartnerMediaDocument());
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        super.setPanelData(panelData);
        // After the superclass applies the edits, references get a model edit event scheduled so
        // they can reflect the change.
        referenceTargetSupport.scheduleModelEditEvent();
    }

    public final short getChangeEventCategoryID() {
        return 75;
    }

    @NotNull
    @Override
    public AccountingArea getFinancialArea() {
        Transaction transaction = Transaction.current();
        return (AccountingArea) readField11(accountingAreaIndex, transaction);
    }

    @NotNull
    @Override
    public AccountingAreaElement createCopy(@NotNull AccountingAreaElement newParent, Set<OptionalStructureChangeHint> changeHints) {
        // Copying a group under a new parent is refused for every input.
        throw new UnsupportedOperationException("Not supported for " + getClass().getName());
    }

    @Override
    public BusinessUnitGroupTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
        // The node carries the object ID, the name, the class name, the general ledger and
        // accounting area IDs, the default transaction currency ID and the URI path.
        BusinessUnitGroupTreeDataNode treeDataNode = new BusinessUnitGroupTreeDataNode(
                getObjectID(),
                (NameData) getGlobalName(),
                getClass().getName(),
                getFinancialArea().getGeneralLedger().getObjectID(),
                getFinancialArea().getObjectID(),
                getCurrencySupport().getDefaultTransactionCurrency().getObjectID(),
                IdentifiableUtil.getURIPath(this)
        );

        treeDataNode.setSymbol(getSymbol());

        // Reference object IDs are listed in the order getReferences returns them.
        List<Long> referenceOIDList = new ArrayList<>();
        for (OrganisationElementReference reference: getReferences()){
            referenceOIDList.add(reference.getObjectID());
        }
        treeDataNode.setReferenceOIDs(referenceOIDList);
        // Child data is filled in by the child-parent support, not by this method.
        getChildParentSupport().fillTreeDataNode(treeDataNode);

        treeDataNode.setRowFormatID(this.getRowFormatID());

        treeDataNode.setShowChangeEventProtocolEnabled();

        return treeDataNode;
    }
   
    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return AccountingAreaElementMetaData.BUSINESS_UNIT_GROUP;
    }
    
    @Override
    public void activateValueCaching() {
        Transaction transaction = Transaction.current();
        // Writes true only; no method shown here switches value caching off again.
        writeField11(true, fullValueCachingIndex, transaction);
    }
    
    @Override
    public boolean isFullValueCachingActivated() {
        Transaction transaction = Transaction.current();
        // Unboxes the stored Boolean; the constructors always write false first, so the slot is
        // never unset once constructed.
        return (Boolean) readField11(fullValueCachingIndex, transaction);
    }
    
    /**
    * Overrides the {@link AbstractConsolidatableElement#setName}
    * to inform all references that are pointing to this BusinessUnitGroup
    * about its name change.
    */
    @Override
    public boolean setName(NameData nameData, boolean createLongDescription) {
        boolean setName = super.setName(nameData, createLongDescription);
        // Rename propagation is skipped while referenceTargetSupport is still null; otherwise
        // every reference gets the new name after the superclass has accepted it.
        if (referenceTargetSupport != null){
               referenceTargetSupport.handleRename(nameData);
        }
        return setName;
    }

    @Override
    public List<OrganisationElementReference> getReferences() {
        return referenceTargetSupport.getReferences();
    }

    @Override
    public List<FinancialConsolidatable> getFinancialConsolidatables() {
        // Each reference is cast to FinancialConsolidatable, so a reference of any other kind
        // fails with ClassCastException.
        List<FinancialConsolidatable> financialConsolidatables = new ArrayList<>();
        List<OrganisationElementReference> references = getReferences();
        for (OrganisationElementReference reference: references) {
            financialConsolidatables.add((FinancialConsolidatable) reference);
        }
        return financialConsolidatables;
    }
    
    @NotNull
    @Override
    public UIName getType() {
        Transaction transaction = Transaction.current();
        // Builds a German type name with the accounting area's current name substituted for %1.
        return UIName.nameDE("Kostenstellengruppe des Buchungskreises '%1'")
                .param("%1", ((AccountingArea) readField11(accountingAreaIndex, transaction)).getName()).build();
    }
   
    @Override
    public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
        return legalEntityPartnerSupport;
    }
    
    @Override
    public void addReference(BusinessUnitGroupReference reference) {
        referenceTargetSupport.addReference(reference);
    }
    
    @Override
    public void removeReference(BusinessUnitGroupReference reference) {
        referenceTargetSupport.removeReference(reference);
    }
    
    /*
    =========================================
    Chapter Support
    =========================================
     */

    @Override
    public Chapter[] getChapterChildren() {
        return Chapter.no_children;
    }

    @Override
    public NameData getName(UITranslationService translationService) {
        // The translation service is ignored; the same name data is returned for every locale.
        return getNameData();
    }


    public void handleSort(List<AccountingAreaElement> elementsSorted) {
        // Passes the new child order to the references so they can follow it.
        referenceTargetSupport.handleSort(elementsSorted);
    }

    @Override
    public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
        // Always present, because Optional.of is given the area's default transaction currency; a
        // null default would throw NullPointerException.
        return Optional.of(getCurrencySupport().getDefaultTransactionCurrency());
    }

    @Override
    public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
        return legalEntityPartnerSupport.getUnambiguousPartner();
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> rejectingReasonBlocks) {
        // Booking reasons are added only when the accounting area is not itself being killed and
        // at least one booking exists.
        if (!getFinancialArea().isWithinKillContext() && bookingEntryCounter.isBookingPresent()) {
            fillBookedTimeLevelReasons(rejectingReasonBlocks);
        }
        // Superclass reasons are consulted only when no booking reason was added, so at most one
        // kind of reason is reported.
        if (rejectingReasonBlocks.isEmpty()) {
            super.fillWithKillRejectingReasons(rejectingReasonBlocks);
        }
    }

    private void fillBookedTimeLevelReasons(List<MediaBlock> rejectingReasonBlocks) {
        Set<TimeLevel> bookedTimeLevels = bookingEntryCounter.getBookedTimeLevels();
        ListBlock bookedTimeLevelLinks = new ListBlock(false);
        // At most ten time level links are shown; i still counts every booked time level so the
        // overflow can be reported.
        int usageCountReasonsShowLimit = 10;
        int i = 0;
        for (TimeLevel timeLevel: bookedTimeLevels) {
            // For example, with 13 booked time levels, links are made for the first 10 and i ends
            // at 13.
            if (i < usageCountReasonsShowLimit) {
                HyperlinkContent content = new HyperlinkContent(timeLevel.getModelLocaleName(),
                        InternalURL.create(timeLevel.getObjectID()).toString());
                bookedTimeLevelLinks.addBullet(new ListBulletBlock(new ParagraphBlock(content)));
            }
            i++;
        }
        if (bookedTimeLevelLinks.getChildCount() > 0) {
            rejectingReasonBlocks.add(new ParagraphBlock(
                    new TextContent(
                            UITextBlock.textDE("Die Kostenstellengruppe '%1' enthält eine oder mehrere Kostenstelle(n) aus folgenden\n" +
                                    "Datenebenen, die in Buchungen verwendet wird bzw. werden:").param("%1", getModelLocaleName()).build())));
            // In the 13-level example this adds one extra bullet reading "3 weitere...", that is,
            // 13 minus 10.
            if (i > usageCountReasonsShowLimit) {
                bookedTimeLevelLinks.addBullet(new ListBulletBlock(new ParagraphBlock(
                        new TextContent(UIText.textDE("%1 weitere...").param("%1", i - usageCountReasonsShowLimit).build()))));
            }
            rejectingReasonBlocks.add(bookedTimeLevelLinks);
        }
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
        // The caller's hint set is copied, not modified. DO_NOT_UPDATE_PARENT_VALUES is added only
        // when there are no value children.
        if (!getValueChildren().hasNext()) { // no value children: parent values are not updated
            changeHints = new HashSet<>(changeHints) {{
                add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
            }};
        }
        // References are killed before the superclass kill, and they get the same possibly
        // extended hint set.
        referenceTargetSupport.kill(changeHints);
        super.doKill(changeHints);
    }

    @Override
    protected WorkspaceDelegate<AccountingAreaElement> getAreaWorkspaceDelegate() {
        // All groups share a single workspace delegate instance.
        return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE;
    }
    
    @NotNull
    @Override
    public LNElement getLNXMLElement(@NotNull String xmlElementName) {
        Transaction transaction = Transaction.current();
        LNElement lnElement = super.getLNXMLElement(xmlElementName);
        // The attribute name must match the one restoreAccountingArea reads, or the XML cannot be
        // restored.
        lnElement.setAttribute("legalEntityOID",
                XMLUtil.toString(((AccountingArea) readField11(accountingAreaIndex, transaction)).getObjectID()));
        return lnElement;
    }
    
    private void restoreAccountingArea(LNElement lnElement) {
        Transaction transaction = Transaction.current();
        // The object is resolved through the XML restore context, which throws a runtime exception
        // if the referenced identifiable cannot be found.
        writeField11((AccountingArea) XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "legalEntityOID"),
                accountingAreaIndex, transaction);
    }
    
    // indices of the own persistent fields, relative to the superclass field count
    private static int referenceTargetSupportIndex = 0;
    /**
     * Each index is turned into an absolute field number by adding 8 in readField11 and
     * writeField11, so index 3 maps to field 11.
     */
    private static int legalEntityPartnerSupportIndex = 1;
    private static int bookingEntryCounterIndex = 2;
    private static int fullValueCachingIndex = 3;
    private static int accountingAreaIndex = 4;
    private static int spareIndex = 5;

    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        return getReferences().iterator();
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // Fields 0 to 7 belong to the superclass. Fields 8 to 12 map to this class's fields; for
        // example, i = 11 gives case 3, the caching flag.
        if (i < 8) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 8) {
            case 0:
                return referenceTargetSupport;
            case 1:
                return legalEntityPartnerSupport;
            case 2:
                return bookingEntryCounter;
            case 3:
                return fullValueCachingFlag;
            case 4:
                return accountingArea;
            default:
                break;
        }
        // Indices past the last own field fall through the switch and end here.
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        // Uses the same split at 8 as _ln_getFieldValue, so a value set at index i is read back at
        // the same i.
        if (i < 8) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 8) {
            case 0:
                referenceTargetSupport = (ReferenceTargetSupport<OrganisationElementReference>) o;
                return;
            case 1:
                legalEntityPartnerSupport = (LegalEntityPartnerSupport) o;
                return;
            case 2:
                bookingEntryCounter = (ConsolidatableBookingEntryCounter) o;
                return;
            case 3:
                // Unboxes the Boolean, so a null value here throws NullPointerException.
                fullValueCachingFlag = (Boolean) o;
                return;
            case 4:
                accountingArea = (AccountingArea) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Eight superclass fields plus the five own fields handled in the switches.
        return 13;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 8) {
            return super._ln_getFieldName(i);
        }
        switch (i - 8) {
            case 0:
                return "referenceTargetSupport";
            case 1:
                return "legalEntityPartnerSupport";
            case 2:
                return "bookingEntryCounter";
            case 3:
                // The caching flag is reported under this name, not under the Java field name.
                return "isFullValueCachingActivated";
            case 4:
                return "accountingArea";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // None of the five own fields is swapped; only superclass fields may be.
        if (i < 8) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 8) {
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
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField11(int index, Transaction transaction) {
        // Reads go through the transaction's change manager at absolute field index + 8, the same
        // numbering that _ln_getFieldValue uses.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 8, transaction);
    }

    private void writeField11(Object value, int index, Transaction transaction) {
        // Writes are recorded by the change manager of the given transaction at index + 8, not by
        // assigning the Java field directly.
        _ln_getChangeManager(transaction).setFieldValue(this, index + 8, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // Swap data is addressed by index plus the superclass field count, using the transaction's
        // swap storage.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        // The value is cast to Data, so a value of any other type fails with ClassCastException.
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PersistentBusinessUnitGroup(LogConstructorElement element) {
        // Delegates entirely to the superclass and initialises none of this class's own fields.
        super(element);
    }

    public PersistentBusinessUnitGroup(InstanceConstructorElement element) {
        // Like the log constructor, it sets none of the own fields here.
        super(element);
    }
}
