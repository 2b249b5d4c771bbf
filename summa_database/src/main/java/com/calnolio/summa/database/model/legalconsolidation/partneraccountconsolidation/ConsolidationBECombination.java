/*
 * Models a persistent pairing of two consolidation units: the unit-specific account entries for
 * each side, the difference entries between them, a quote, and an optional media document. It can
 * be built from an XML element or from a container object, and written back to XML or a container.
 * Scalar state (quote, media document) is read and written through the transaction's change
 * manager, at indexes offset past the six superclass fields, while the three entry lists are used
 * directly. Booking, account replacement and transaction-category changes walk the entry lists and
 * hand each entry the shared context.
 */
package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.database.model.legalconsolidation.TransactionTypeChangeHelper;
import com.calnolio.summa.database.model.legalconsolidation.entry.DefaultConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.ExtendedConsolidationValueEntry;
import com.calnolio.summa.database.model.legalconsolidation.entry.XMLValueEntryFactory;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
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
 * Object-graph fields 6 to 10 belong to this class and are exposed through the _ln_ methods below;
 * lower indexes are delegated to the superclass.
 */
public class ConsolidationBECombination
        extends ConsolidationConfigCombination
        implements MediaDocumentProvider, ValueDescriptionUtil.ValueDescriptionHolder, DefaultObjectGraphMember {

    /**
     * Backing value for field index 6, set by _ln_setFieldValue; code in this class reads the
     * current value through readField(quoteIndex, ...), and it is passed as the quote to each unit
     * entry when booking.
     */
    private double quote;

    /**
     * Entries belonging to the first consolidation unit; kept aligned with
     * getFinancialConsolidatable1(), which is why swapConsolidationUnits exchanges lists and units
     * together.
     */
    private PersistentList<DefaultConsolidationValueEntry> consolidationUnit1Entries;

    private PersistentList<DefaultConsolidationValueEntry> consolidationUnit2Entries;

    /**
     * Entries booked against the difference between the two units; the only list used by
     * transactionCategoryChange and getValueDescription.
     */
    private PersistentList<ExtendedConsolidationValueEntry> differenceEntries;

    /**
     * Backing value for field index 10; code in this class goes through readField/writeField with
     * mediaDocumentIndex rather than this field directly.
     */
    private PersistentMediaDocument persistentMediaDocument;

    // ----------------
    // Field indexes
    // ----------------

    private static int quoteIndex = 0;

    /**
     * Local indexes 0 to 4 are turned into object-graph indexes 6 to 10 by readField/writeField;
     * each must match the case order in the _ln_ switch statements.
     */
    private static int consolidationUnit1EntriesIndex = quoteIndex + 1; // 1

    private static int consolidationUnit2EntriesIndex = consolidationUnit1EntriesIndex + 1; // 2

    private static int differenceEntriesIndex = consolidationUnit2EntriesIndex + 1; // 3

    private static int mediaDocumentIndex = differenceEntriesIndex + 1; // 4

    /**
     * Evaluates to 5, one past the last local index, which together with the six superclass fields
     * gives the 11 returned by _ln_getFieldCount.
     */
    private static int spareIndex4 = mediaDocumentIndex + 1; // 5

    public ConsolidationBECombination(LNElement source, long time, ConsolidationMainType type) {
        // The three lists must exist before readFromXMLElement runs, because it appends to them
        // rather than assigning them.
        super(source, type);
        this.consolidationUnit1Entries = new PersistentArrayList<>();
        this.consolidationUnit2Entries = new PersistentArrayList<>();
        this.differenceEntries = new PersistentArrayList<>();
        this.readFromXMLElement(source, time);
    }

    public ConsolidationBECombination(LNElement xmlElement, long updateTime,
            ConsolidationCircle container, ConsolidationMainType type) {
        // Same setup as the constructor above, with the owning circle also passed to the
        // superclass.
        super(xmlElement, container, type);

        this.consolidationUnit1Entries = new PersistentArrayList<>();
        this.consolidationUnit2Entries = new PersistentArrayList<>();
        this.differenceEntries = new PersistentArrayList<>();
        this.readFromXMLElement(xmlElement, updateTime);
    }

    ConsolidationBECombination(ConsolidationBECombinationContainer container, long createTime) {
        // Lists are created empty first because updateFromContainer clears and refills them.
        super(container);
        this.consolidationUnit1Entries = new PersistentArrayList<>();
        this.consolidationUnit2Entries = new PersistentArrayList<>();
        this.differenceEntries = new PersistentArrayList<>();
        this.updateFromContainer(container, createTime);
    }

    @Override
    public void transactionCategoryChange(TransactionTypeChangeHelper helper) {
        // Only the difference entries receive the helper here; unit entries are left unchanged by
        // this class.
        super.transactionCategoryChange(helper);
        Iterator<ExtendedConsolidationValueEntry> it = this.differenceEntries.iterator();
        while (it.hasNext()) {
            (it.next()).transactionCategoryChange(helper);
        }
    }

    @Override
    public MediaDocument getMediaDocument() {
        // Reads the stored media document through the change manager and converts it to the
        // document type exposed by MediaDocumentProvider.
        return PersistentMediaDocument.toMediaDocument(
                (PersistentMediaDocument) this.readField(mediaDocumentIndex, Transaction.current()));
    }

    Iterator<ExtendedConsolidationValueEntry> iterateDifferenceEntries() {
        return this.differenceEntries.iterator();
    }

    /**
     * Merges the given document into the stored one via PersistentMediaDocument.updateBy and
     * writes the result back; updateFromContainer passes null when the container has no document
     * or an empty one.
     */
    void updateMediaDocument(MediaDocument documentToPersist, long createTime) {
        Transaction transaction = Transaction.current();
        PersistentMediaDocument persistentMediaDocument = (PersistentMediaDocument) this
                .readField(mediaDocumentIndex, transaction);
        persistentMediaDocument =
                PersistentMediaDocument.updateBy(persistentMediaDocument, documentToPersist, createTime);
        this.writeField(persistentMediaDocument, mediaDocumentIndex, transaction);
    }

    void deleteMediaDocument() {
        Transaction transaction = Transaction.current();
        PersistentMediaDocument persistent = (PersistentMediaDocument) this
                .readField(mediaDocumentIndex, transaction);
        // The value returned by delete is written back, so the field holds whatever representation
        // delete produces.
        persistent = PersistentMediaDocument.delete(persistent);
        this.writeField(persistent, mediaDocumentIndex, transaction);
    }

    /**
     * @param quote the quote to set
     */
    void setQuote(double quote) {
        // Stored through the change manager at object-graph index 6, not into the quote field
        // directly.
        Transaction tx = Transaction.current();
        this.writeField(quote, quoteIndex, tx);
    }

    /**
     * @return the quote
     */
    public double getQuote() {
        final Transaction tx = Transaction.current();
        // The stored value is a boxed Double, matching what setQuote and readFromXMLElement write.
        return ((Double) this.readField(quoteIndex, tx)).doubleValue();
    }

    /**
     * Returns the live persistent list, so changes by the caller go straight into this object's
     * state.
     */
    List<DefaultConsolidationValueEntry> getConsolidationUnit1Entries() {
        return this.consolidationUnit1Entries;
    }

    List<DefaultConsolidationValueEntry> getConsolidationUnit2Entries() {
        return this.consolidationUnit2Entries;
    }

    /**
     * Builds a container snapshot: unit views, template containers, quote, limit and tax rate
     * first, then difference entries, unit 1 entries, unit 2 entries, and the media document last.
     * Each entry creates its own container for the given periods.
     */
    ConsolidationBECombinationContainer createContainer3(Period[] periodsBackward) {
        final Transaction tx = Transaction.current();
        try {
            ConsolidationBECombinationContainer result =
                    new ConsolidationBECombinationContainer(this.getFinancialConsolidatable1().createIdentifiableView(),
                            this.getFinancialConsolidatable2().createIdentifiableView(),
                            this.getTemplateDifferenceOrDebit().createContainer(), this
                                    .getTemplateDifferenceCredit().createContainer(),
                            ((Double) this.readField(quoteIndex, tx)).doubleValue(), this.getLimitValue(), this.getTaxRateValue());
            result.setDifferenceAccountEntries(
                    this.createDifferenceContainers(this.differenceEntries, periodsBackward));
            Iterator<DefaultConsolidationValueEntry> it = this.consolidationUnit1Entries.iterator();

            while (it.hasNext()) {
                result.addConsolidationUnit1DefaultEntryContainer((it.next()).createContainer(periodsBackward));
            }

            it = this.consolidationUnit2Entries.iterator();
            while (it.hasNext()) {
                result.addConsolidationUnit2DefaultEntryContainer((it.next()).createContainer(periodsBackward));
            }

            // The media document is optional; when none is stored, the container's document is
            // left unset.
            if ((PersistentMediaDocument) this
                    .readField(mediaDocumentIndex, tx) != null) {
                result.setMediaDocument(((PersistentMediaDocument) this
                        .readField(mediaDocumentIndex, tx)).createMediaDocument());
            }

            return result;

        } catch (IllegalStateException exc) {
            // wrapStateException returns the same exception, so the original IllegalStateException
            // reaches the caller.
            throw wrapStateException(exc);
        }
    }

    /**
     * Replaces any of oldAccounts with newAccount in all entries and in both difference templates,
     * and returns true if at least one of them reported a replacement.
     */
    boolean replaceAccounts2(Set<Account> oldAccounts, Account newAccount) {
        Iterator<ExtendedConsolidationValueEntry> it = this.differenceEntries.iterator();
        boolean result = false;

        while (it.hasNext()) {
            // The replace call stands before || result so that it runs for every entry; with the
            // operands swapped, the first true result would skip all later replacements.
            result = (it.next()).replaceAccount(oldAccounts, newAccount) || result;
        }

        Iterator<DefaultConsolidationValueEntry> it4 = this.consolidationUnit1Entries.iterator();

        while (it4.hasNext()) {
            result = it4.next().replaceAccount(oldAccounts,
                            newAccount) || result;
        }

        it4 = this.consolidationUnit2Entries.iterator();
        while (it4.hasNext()) {
            result = it4.next().replaceAccount(oldAccounts,
                            newAccount) || result;
        }
        result = this.getTemplateDifferenceOrDebit().replaceAccounts(oldAccounts, newAccount)
                || result;
        result = this.getTemplateDifferenceCredit().replaceAccounts(oldAccounts, newAccount)
                || result;
        return result;
    }

    /**
     * @see com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil.ValueDescriptionHolder#getValueDescription(com.calnolio.summa.database.model.businessevent.BookingEntry)
     */
    @Override
    public String getValueDescription(@NotNull BookingEntry entry) {
        // Only the difference entries are searched for the booking entry's description.
        return ValueDescriptionUtil.findValueDescription(entry, this.differenceEntries);
    }

    /**
     * Convenience overload that books with null periods backward.
     */
    void bookLiabilitiesConsolidation(final SchukoWizardBookingHandler handler,
            final boolean bookingStorno, final Month month, final PartnerAccountConsolidationBE partnerBE,
            final boolean isScheduledProcessTriggered) {
        this.bookLiabilitiesConsolidation(handler, bookingStorno, month, partnerBE, null,
                isScheduledProcessTriggered);
    }

    /**
     * Books the pair: difference entries first, then the entries of both units, then the template
     * accounts and partners are registered with the handler for partnerBE. All entries share one
     * booking text naming both units.
     */
    void bookLiabilitiesConsolidation(final SchukoWizardBookingHandler handler,
            final boolean bookingStorno, final Month month, final PartnerAccountConsolidationBE partnerBE,
            final Period[] periodsBackward, final boolean isScheduledProcessTriggered) {
        final Transaction tx = Transaction.current();
        // The booking text names both units, e.g. units "A" and "B" give "A vs. B".
        UIText text = (UIText) UIText.textGlobal("%1 vs. %2")
                .param("%1", this.getFinancialConsolidatable1().getNameData())
                .param("%2", this.getFinancialConsolidatable2().getNameData()).build();
        BookingTextData btd;
        // A storno booking carries the partner business event's object ID as well as the text; a
        // normal booking carries only the text.
        if (bookingStorno) {
            btd = new SchukoStornoBookingData(text, partnerBE.getObjectID());
        } else {
            btd = new BookingTextData(text);
        }
        Iterator<ExtendedConsolidationValueEntry> it17 = this.differenceEntries.iterator();

        while (it17.hasNext()) {
            (it17.next()).updateLiabilitiesConsolidation(handler, month, btd, false, partnerBE,
                    periodsBackward, isScheduledProcessTriggered);
        }

        Iterator<DefaultConsolidationValueEntry> it = this.consolidationUnit1Entries.iterator();

        while (it.hasNext()) {
            (it.next()).updateLiabilitiesConsolidation(handler, month, btd, true, partnerBE,
                    ((Double) this.readField(quoteIndex, tx)).doubleValue(),
                    periodsBackward, isScheduledProcessTriggered);
        }

        it = this.consolidationUnit2Entries.iterator();

        while (it.hasNext()) {
            (it.next()).updateLiabilitiesConsolidation(handler, month, btd, true, partnerBE,
                    ((Double) this.readField(quoteIndex, tx)).doubleValue(),
                    periodsBackward, isScheduledProcessTriggered);
        }

        // Both template accounts are registered unconditionally, so neither template may return a
        // null template from getTemplateDifferenceOrDebit or getTemplateDifferenceCredit here.
        handler.registerAccount(partnerBE,
                this.getTemplateDifferenceOrDebit().getBookableAccount());
        handler.registerAccount(partnerBE,
                this.getTemplateDifferenceCredit().getBookableAccount());
        // Legal entity partners are optional on the templates and are registered only when
        // present.
        if (this.getTemplateDifferenceOrDebit().getLegalEntityPartner() != null) {
            handler.registerLegalEntityPartner(partnerBE,
                    this.getTemplateDifferenceOrDebit().getLegalEntityPartner());
        }

        // Early return when the credit template has no partner; same effect as the null check used
        // for the debit template.
        if (this.getTemplateDifferenceCredit().getLegalEntityPartner() == null) {
            return;
        }

        handler.registerLegalEntityPartner(partnerBE,
                this.getTemplateDifferenceCredit().getLegalEntityPartner());
    }

    /**
     * Rebuilds this object from a container: superclass state, quote, difference entries, then
     * unit entries matched to unit order, then the media document. Lists are cleared before
     * refilling, so repeated updates never duplicate entries.
     */
    void updateFromContainer(ConsolidationBECombinationContainer container, long updateTime) {
        try {
            super.initFromContainer(container);
            this.setQuote(container.getQuote());
            this.differenceEntries.clear();
            this.differenceEntries.addAll(
                    this.createDifferenceEntries(container.getCombinationDifferenceEntries()));
            this.consolidationUnit1Entries.clear();
            this.consolidationUnit2Entries.clear();
            // Units are compared by object ID after the superclass init: same order means the
            // entries are copied as given; reversed order means they are copied crosswise and the
            // units swapped; any other pairing throws.
            if (container.getConsolidationUnit1().getObjectID() == this.getFinancialConsolidatable1().getObjectID()
                    && container.getConsolidationUnit2().getObjectID() == this.getFinancialConsolidatable2()
                            .getObjectID()) {
                this.addUnitEntries(container.getConsolidationUnit1DefaultEntryContainer(),
                        container.getConsolidationUnit2DefaultEntryContainer());
            } else {
                if (container.getConsolidationUnit1()
                        .getObjectID() == this.getFinancialConsolidatable2().getObjectID()
                        && container.getConsolidationUnit2()
                                .getObjectID() == this.getFinancialConsolidatable1().getObjectID()) {
                    // Example: container units (B, A) and this object (A, B). The container's B
                    // entries go into unit 2 and its A entries into unit 1, matching A and B;
                    // swapping then gives units (B, A) with B's entries in unit 1, the container's
                    // orientation.
                    this.addUnitEntries(container.getConsolidationUnit2DefaultEntryContainer(),
                            container.getConsolidationUnit1DefaultEntryContainer());
                    this.swapConsolidationUnits();
                } else {
                    throw new IllegalStateException("snh: consolidation units not match:\n"
                            + container.getConsolidationUnit1() + "/"
                            + container.getConsolidationUnit2() + "\n"
                            + this.getFinancialConsolidatable1() + "/"
                            + this.getFinancialConsolidatable2());
                }
            }
            MediaDocument mediaDocumentForUpdate = null;
            // A null or empty container document becomes null, so both cases reach
            // updateMediaDocument the same way.
            if (container.getMediaDocument() != null && !container.getMediaDocument().isEmpty()) {
                mediaDocumentForUpdate = container.getMediaDocument();
            }
            this.updateMediaDocument(mediaDocumentForUpdate, updateTime);
        } catch (IllegalStateException exc) {
            throw wrapStateException(exc);
        }
    }

    /**
     * Exchanges the two entry lists and the two units in one step so that each list stays paired
     * with its unit. The copy of unit 1 is needed because that list is cleared before it is
     * refilled.
     */
    private void swapConsolidationUnits() {
        List<DefaultConsolidationValueEntry> unit1Entries =
                new ArrayList<>(this.consolidationUnit1Entries);
        this.consolidationUnit1Entries.clear();
        this.consolidationUnit1Entries.addAll(this.consolidationUnit2Entries);
        this.consolidationUnit2Entries.clear();
        this.consolidationUnit2Entries.addAll(unit1Entries);

        FinancialConsolidatable unit1 = this.getFinancialConsolidatable1();
        this.setFinancialConsolidatable1(this.getFinancialConsolidatable2());
        this.setFinancialConsolidatable2(unit1);
    }

    /**
     * Appends new entries built from the containers to the two unit lists; it does not clear them,
     * which updateFromContainer does beforehand.
     */
    private void addUnitEntries(
            List<DefaultConsolidationValueEntryContainer> consolidationUnit1AccountEntries,
            List<DefaultConsolidationValueEntryContainer> consolidationUnit2AccountEntries) {
        Iterator<DefaultConsolidationValueEntryContainer> it7 =
                consolidationUnit1AccountEntries.iterator();

        DefaultConsolidationValueEntryContainer container;

        while (it7.hasNext()) {
            container = it7.next();
            this.consolidationUnit1Entries.add(new DefaultConsolidationValueEntry(container));
        }

        it7 = consolidationUnit2AccountEntries.iterator();
        while (it7.hasNext()) {
            container = it7.next();
            this.consolidationUnit2Entries.add(new DefaultConsolidationValueEntry(container));
        }
    }

    private List<ExtendedConsolidationValueEntry> createDifferenceEntries(
            List<ExtendedConsolidationValueEntryContainer> differenceEntriesContainers) {
        List<ExtendedConsolidationValueEntry> result = new ArrayList<>();
        Iterator<ExtendedConsolidationValueEntryContainer> it3 =
                differenceEntriesContainers.iterator();

        while (it3.hasNext()) {
            ExtendedConsolidationValueEntryContainer container =
                    it3
                    .next();
            // Containers without an account or a value map are skipped, so the result can be
            // shorter than the input list.
            if (container.getAccount() != null && container.getValueMap() != null) {
                result.add(new ExtendedConsolidationValueEntry(container));
            }
        }
        return result;
    }

    /**
     * Converts each difference entry to its container for the given periods, keeping list order.
     */
    private List<ExtendedConsolidationValueEntryContainer> createDifferenceContainers(
            List<ExtendedConsolidationValueEntry> differenceEntries, Period[] periodsBackward) {
        List<ExtendedConsolidationValueEntryContainer> result =
                new ArrayList<>(differenceEntries.size());
        Iterator<ExtendedConsolidationValueEntry> it15 = differenceEntries.iterator();

        while (it15.hasNext()) {
            result.add((it15.next()).createContainer(periodsBackward));
        }

        return result;
    }

    /**
     * Fills the lists from three optional child sections, each holding AccountEntry children, then
     * writes the quote and the media document. A missing section leaves that list as it was, which
     * is empty when called from the constructors.
     */
    private void readFromXMLElement(final LNElement element, final long updateTime) {
        Transaction tx = Transaction.current();
        if (element.getChild("ConsolidationUnit1AccountEntries") != null) {
            for (final Iterator<LNElement> i = element.getChild("ConsolidationUnit1AccountEntries")
                    .getChildren("AccountEntry").iterator(); i.hasNext();) {
                final LNElement ae = i.next();
                // A legacy-format entry can expand into several entries, so addAll is used;
                // otherwise exactly one entry is built from the element.
                if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(ae)) {
                    this.consolidationUnit1Entries.addAll(
                            XMLValueEntryFactory.legacyCreate(ae, DefaultConsolidationValueEntry.class, false));
                } else {
                    this.consolidationUnit1Entries.add(new DefaultConsolidationValueEntry(ae));
                }
            }
        }
        if (element.getChild("ConsolidationUnit2AccountEntries") != null) {
            for (final Iterator<LNElement> i = element.getChild("ConsolidationUnit2AccountEntries")
                    .getChildren("AccountEntry").iterator(); i.hasNext();) {
                final LNElement ae = i.next();
                if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(ae)) {
                    this.consolidationUnit2Entries.addAll(
                            XMLValueEntryFactory.legacyCreate(ae, DefaultConsolidationValueEntry.class, false));
                } else {
                    this.consolidationUnit2Entries.add(new DefaultConsolidationValueEntry(ae));
                }
            }
        }
        if (element.getChild("differenceEntries") != null) {
            for (final Iterator<LNElement> i = element.getChild("differenceEntries")
                    .getChildren("AccountEntry").iterator(); i.hasNext();) {
                final LNElement ae = i.next();
                if (XMLValueEntryFactory.isMasterSaldoSwitchLegacyCase(ae)) {
                    this.differenceEntries.addAll(
                            XMLValueEntryFactory.legacyCreate(ae, ExtendedConsolidationValueEntry.class, false));
                } else {
                    final ExtendedConsolidationValueEntry evae = new ExtendedConsolidationValueEntry(ae);
                    if (evae.getLegalEntityPartner() == null) {
                        // Difference entries read without a legal entity partner get the
                        // identifiable with ID 4201, looked up through IdentifiableManager.
                        evae.legacySetLegalEntityPartner((LegalEntityPartnerItem) IdentifiableManager.current()
                                        .getIdentifiableThrowRuntimeException(4201L));
                    }
                    this.differenceEntries.add(evae);
                }
            }
        }
        // The quote is read from "quote", the same name getXMLElement writes as an attribute, so
        // XML output can be read back.
        this.writeField(
                XMLUtil.getDouble(element, "quote"), quoteIndex, tx);

        // media document
        this.writeField(
                PersistentMediaDocument.fromXMLElement(element, "DescriptionMediaDocument",
                        "description", updateTime),
                mediaDocumentIndex, tx);
    }

    @Override
    public LNElement getXMLElement(final String tagname) {
        Transaction tx = Transaction.current();
        final LNElement result = super.getXMLElement(tagname);

        result.setAttribute("quote",
                XMLUtil.toString(((Double) this.readField(quoteIndex, tx)).doubleValue()));
        // Sections are always written, even when empty; readFromXMLElement finds them by name, so
        // their order does not matter on reading.
        final LNElement entriesElement = new LNElement("differenceEntries");
        result.addChild(entriesElement);
        Iterator<ExtendedConsolidationValueEntry> it = this.differenceEntries.iterator();

        while (it.hasNext()) {
            entriesElement.addChild((it.next()).getXMLElement("AccountEntry"));
        }

        final LNElement a1Element = new LNElement("ConsolidationUnit1AccountEntries");
        result.addChild(a1Element);
        Iterator<DefaultConsolidationValueEntry> it5 = this.consolidationUnit1Entries.iterator();

        while (it5.hasNext()) {
            a1Element.addChild(it5.next().getXMLElement("AccountEntry"));
        }

        final LNElement a2Element = new LNElement("ConsolidationUnit2AccountEntries");
        result.addChild(a2Element);
        it5 = this.consolidationUnit2Entries.iterator();
        while (it5.hasNext()) {
            a2Element.addChild(it5.next().getXMLElement("AccountEntry"));
        }

        // Writes the stored media document under "DescriptionMediaDocument", the name read back in
        // readFromXMLElement.
        PersistentMediaDocument.fillXMLElement(result,
                (PersistentMediaDocument) this.readField(mediaDocumentIndex, tx),
                "DescriptionMediaDocument");

        return result;
    }

    /**
     * @see DefaultObjectGraphMember#_ln_getFieldValue(int)
     */
    @Override
    public Object _ln_getFieldValue(final int index) {

        try {
            // Indexes 0 to 5 belong to the superclass; 6 to 10 map to cases 0 to 4, e.g. index 8
            // gives case 2, the unit 2 entries.
            if (index < 6) {
                return super._ln_getFieldValue(index);
            }
            switch (index - 6) {
                case 0:
                    return Double.valueOf(this.quote);
                case 1:
                    return this.consolidationUnit1Entries;
                case 2:
                    return this.consolidationUnit2Entries;
                case 3:
                    return this.differenceEntries;
                case 4:
                    return this.persistentMediaDocument;
                default:
                    // Any index of 11 or more ends here.
                    Integer i = Integer.valueOf(index);
                    throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                            .append(i).toString());
            }
        } catch (IllegalStateException exc) {
            throw wrapStateException(exc);
        }
    }

    /**
     * @see DefaultObjectGraphMember#_ln_setFieldValue(int, Object)
     */
    @Override
    public void _ln_setFieldValue(final int index, final Object value) {
        try {
            // Same index split as _ln_getFieldValue; the casts assume the value type stored for
            // each field.
            if (index < 6) {
                super._ln_setFieldValue(index, value);
                return;
            }
            switch (index - 6) {
                case 0:
                    this.quote = ((Double) value).doubleValue();
                    break;
                case 1:
                    this.consolidationUnit1Entries =
                            (PersistentList<DefaultConsolidationValueEntry>) value;
                    break;
                case 2:
                    this.consolidationUnit2Entries =
                            (PersistentList<DefaultConsolidationValueEntry>) value;
                    break;
                case 3:
                    this.differenceEntries = (PersistentList<ExtendedConsolidationValueEntry>) value;
                    break;
                case 4:
                    this.persistentMediaDocument = (PersistentMediaDocument) value;
                    break;
                default:
                    Integer i = Integer.valueOf(index);
                    throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                            .append(i).toString());
            }
            return;
        } catch (IllegalStateException exc) {
            throw wrapStateException(exc);
        }
    }

    /**
     * @see DefaultObjectGraphMember#_ln_getFieldCount()
     */
    @Override
    public int _ln_getFieldCount() {
        // Six superclass fields plus the five of this class.
        return 11;
    }

    /**
     * @see DefaultObjectGraphMember#_ln_getFieldName(int)
     */
    @Override
    public String _ln_getFieldName(final int index) {
        try {
            // Names returned here are the Java field names for indexes 6 to 10.
            if (index < 6) {
                return super._ln_getFieldName(index);
            }
            switch (index - 6) {
                case 0:
                    return "quote";
                case 1:
                    return "consolidationUnit1Entries";
                case 2:
                    return "consolidationUnit2Entries";
                case 3:
                    return "differenceEntries";
                case 4:
                    return "persistentMediaDocument";
                default:
                    Integer i = Integer.valueOf(index);
                    throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                            .append(i).toString());
            }
        } catch (IllegalStateException exc) {
            throw wrapStateException(exc);
        }
    }

    /**
     * @see DefaultObjectGraphMember#_ln_isSwappedField(int)
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        try {
            // None of the five fields of this class is marked as swapped.
            if (index < 6) {
                return super._ln_isSwappedField(index);
            }
            switch (index - 6) {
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
                    Integer i = Integer.valueOf(index);
                    throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                            .append(i).toString());
            }
        } catch (IllegalStateException exc) {
            throw wrapStateException(exc);
        }
    }

    // the fields of this class follow the 6 fields handled by the superclass
    private Object readField(int index, Transaction tx) {
        return _ln_getChangeManager(tx).getFieldValue(this, (index + 6), tx);
    }

    private void writeField(Object val, int index, Transaction tx) {
        // Writes through the change manager with the same offset of 6 as readField.
        _ln_getChangeManager(tx).setFieldValue(this, (index + 6), val, tx);
    }

    private Object readSwappedField(int index, Transaction tx) {
        // Swap data is addressed by the superclass field count instead of the fixed offset of 6.
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object val, int index, Transaction tx) {
        // The value is cast to Data, so only Data instances can be stored as swap data.
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) val);
    }

    public ConsolidationBECombination(LogConstructorElement logConstructorElement) {
        // Builds the object from a log element through the superclass alone; the fields of this
        // class are then set through _ln_setFieldValue.
        super(logConstructorElement);
    }

    public ConsolidationBECombination(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * Returns the given exception unchanged, so callers rethrow the original.
     */
    private static IllegalStateException wrapStateException(IllegalStateException exc) {
        return exc;
    }
}
