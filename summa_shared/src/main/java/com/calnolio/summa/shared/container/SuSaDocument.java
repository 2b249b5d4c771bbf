/*
 * Holds one imported accounting document as a list of business events, each carrying entries with
 * debit and credit amounts, plus import options such as the import type and the merge flags.
 * Callers fill events and entries through setters that take either a name (NameParameter) or an
 * object id (ObjectIDParameter). validate() walks every event and entry in order, and
 * checkAndUpdate registers each name-based reference in an AssignmentTableContainer.
 * getAssignmentState reads that container to count names still lacking an assignment.
 * checkAndUpdate needs init to have stored an id other than -1 first, and the duplicate check
 * during validation depends on the import type and the mergeDuplicateEntries flag.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.summa.shared.AssignmentKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;
import ln.base_util.FormatUtil;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutators work on the live event list. getBusinessEvents only hands out a read-only view, so
 * events are added and removed through addBusinessEvent and removeBusinessEvent.
 */
public final class SuSaDocument implements AutoExecutableResult {
    /**
     * Import type codes stored in importType; any byte outside 1 to 5 makes both label methods
     * below throw.
     */
    public static final byte TYPE_AUTOBOOKING = 1;
    public static final byte TYPE_VERKEHRSZAHLEN = 2;
    public static final byte TYPE_SUSA_SALDO = 3;
    public static final byte TYPE_ANALYSIS_SALDO = 4;
    public static final byte TYPE_OPENING_BALANCE = 5;

    /**
     * Maps an import type code to a German description label. An unknown code throws
     * IllegalStateException here, while getImportTypeName throws IllegalArgumentException for the
     * same input.
     */
    @NotNull
    public static UIText createImportTypeDescription(byte importType) {
        switch (importType) {
            case SuSaDocument.TYPE_AUTOBOOKING:
                return UIText.DE("automatische Gegenbuchungen");
            case SuSaDocument.TYPE_VERKEHRSZAHLEN:
                return UIText.DE("Verkehrszahlen");
            case SuSaDocument.TYPE_SUSA_SALDO:
                return UIText.DE("Salden (kumulierte Werte)");
            case SuSaDocument.TYPE_ANALYSIS_SALDO:
                return UIText.DE("Salden (Spiegel)");
            case SuSaDocument.TYPE_OPENING_BALANCE:
                return UIText.DE("Eröffnungsbilanzwerte");
            default:
                throw new IllegalStateException("snh: " + importType);
        }
    }

    /**
     * -1 marks a document whose id has not been set; checkAndUpdate refuses to run while it still
     * holds -1.
     */
    private long documentId = -1L;

    /**
     * Events in insertion order; validation numbers them from 1 in this order.
     */
    private List<BusinessEvent> businessEvents;

    /**
     * Defaults to TYPE_VERKEHRSZAHLEN in the constructor. It decides which events get the
     * duplicate-entry check and whether merging business events may be switched on.
     */
    private byte importType;

    private boolean useDefaultProfitCenterForBalanceAccounts;

    private boolean initialConsolidation;

    private IdentifiableView carryForwardAccount;

    private IdentifiableView subLedger;

    /**
     * When true, validateEvent skips the duplicate-key check that saldo imports otherwise get.
     */
    private boolean mergeDuplicateEntries;

    /**
     * Starts as true, which setMergeBusinessEvents forbids for the cumulative types, so moving to
     * such a type also means setting this to false.
     */
    private boolean mergeBusinessEvents;

    public SuSaDocument() {
        this.businessEvents = new ArrayList<BusinessEvent>();
        this.importType = TYPE_VERKEHRSZAHLEN;
        this.useDefaultProfitCenterForBalanceAccounts = true;
        this.initialConsolidation = false;
        this.carryForwardAccount = null;
        this.mergeDuplicateEntries = false;
        this.mergeBusinessEvents = true;
    }

    /**
     * A second call is refused only once a positive id is stored. While the stored id is zero or
     * negative, a further call overwrites it, and passing -1 leaves the document counted as not
     * initialised.
     */
    public void init(long documentId) {
        if (this.documentId > 0) {
            throw new UnsupportedOperationException("Already set!");
        }
        this.documentId = documentId;
    }

    /**
     * NameParameter runs every non-null name through this, so names held in parameters are the
     * enhanced form rather than the raw input.
     */
    @NotNull
    public static String validateSourceName(@Nullable String name) {
        return XMLUtil.enhanceName(name);
    }

    public boolean isInitialConsolidation() {
        return initialConsolidation;
    }

    /**
     * Sets the same booking day on every event present at the time of the call. Events added
     * afterwards keep their own day, so this belongs after all events are in place.
     */
    public void activateInitialConsolidation(@NotNull Date bookingDay) {
        this.initialConsolidation = true;
        for (BusinessEvent businessEvent : this.businessEvents) {
            businessEvent.setBookingDay(bookingDay);
        }
    }

    public boolean isMergeBusinessEvents() {
        return mergeBusinessEvents;
    }

    /**
     * Enabling merging is refused for TYPE_SUSA_SALDO, TYPE_ANALYSIS_SALDO and
     * TYPE_OPENING_BALANCE, while disabling is always allowed. The check looks only at the current
     * import type, and setImportType does not revisit this flag, so the type has to be set before
     * the flag.
     */
    public void setMergeBusinessEvents(boolean mergeBusinessEvents) {
        if((this.importType == TYPE_SUSA_SALDO) || (this.importType == TYPE_ANALYSIS_SALDO) || (this.importType == TYPE_OPENING_BALANCE)){
            if (mergeBusinessEvents){
                throw new UnsupportedOperationException("Merging unavailable for cumulated values.");
            }
        }
        this.mergeBusinessEvents = mergeBusinessEvents;
    }

    public boolean isMergeDuplicateEntries() {
        return mergeDuplicateEntries;
    }

    public void setMergeDuplicateEntries(boolean mergeDuplicateEntries) {
        this.mergeDuplicateEntries = mergeDuplicateEntries;
    }

    public boolean isUseDefaultProfitCenterForBalanceAccounts() {
        return useDefaultProfitCenterForBalanceAccounts;
    }

    public void setUseDefaultProfitCenterForBalanceAccounts(boolean useDefaultProfitCenterForBalanceAccounts) {
        this.useDefaultProfitCenterForBalanceAccounts = useDefaultProfitCenterForBalanceAccounts;
    }

    public byte getImportType() {
        return this.importType;
    }

    /**
     * Stores any byte without checking it; an unknown code only fails later, in the label methods.
     */
    public void setImportType(byte importType) {
        this.importType = importType;
    }

    /**
     * True when no event holds an entry, including when there are no events at all. Events with no
     * entries may still be in the list.
     */
    public boolean isEmpty() {
        for (BusinessEvent businessEvent1 : this.businessEvents) {
            if (!businessEvent1.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first failing event. eventNumber counts from 1 so messages match the visible
     * order, e.g. the third event reports "BusinessEvent # 3".
     */
    public void validate() throws ImportValidationException {
        int eventNumber = 0;
        for (BusinessEvent businessEvent : this.businessEvents) {
            eventNumber++;
            businessEvent.validateEvent(eventNumber, getImportType(), this.mergeDuplicateEntries);
        }
    }

    /**
     * Entry does not override equals or hashCode, so the set keeps every entry object, including
     * entries with identical values, and the event order is lost.
     */
    public Set<BusinessEvent.Entry> getAllEntries() {
        Set<BusinessEvent.Entry> entries = new HashSet<BusinessEvent.Entry>();
        for (BusinessEvent bos : this.businessEvents) {
            entries.addAll(bos.getEntries());
        }
        return entries;
    }

    /**
     * Passes the document id to every event, which uses it as the key for recorded technical
     * configurations. Requires init with an id other than -1 first.
     */
    public void checkAndUpdate(AssignmentTableContainer assignments) {
        if (this.documentId == -1L) {
            throw new UnsupportedOperationException("Not initialised!");
        }
        for (BusinessEvent businessEvent : this.businessEvents) {
            businessEvent.checkAndUpdate2(this.documentId, assignments);
        }
    }

    /**
     * No duplicate check is made, so the same event object can be added twice.
     */
    public void addBusinessEvent(BusinessEvent be) {
        this.businessEvents.add(be);
    }

    /**
     * BusinessEvent does not override equals, so only that same object is removed, and only its
     * first occurrence.
     */
    public void removeBusinessEvent(BusinessEvent be) {
        this.businessEvents.remove(be);
    }

    /**
     * The list is read-only, but the events inside it stay mutable.
     */
    public List<BusinessEvent> getBusinessEvents() {
        return Collections.unmodifiableList(this.businessEvents);
    }

    /**
     * Returns the first event whose booking day equals the argument. Throws
     * IllegalArgumentException rather than returning null when none matches.
     */
    public BusinessEvent getBusinessEvent(Date bookingDay) {
        for (BusinessEvent slavePerson : this.businessEvents) {
            if (slavePerson.getBookingDay().equals(bookingDay)) {
                return slavePerson;
            }
        }
        throw new IllegalArgumentException("bookingDay " + bookingDay + " not found!");
    }

    /**
     * Events whose booking day is NIL are passed over until one with a real day seeds both ends;
     * later days then widen from and through. For days D2, D1, D3 with D1 < D2 < D3, D2 seeds
     * both, D1 lowers from and D3 raises through, giving D1 to D3. With no events or only NIL
     * days, DateInterval.NIL comes back.
     */
    @NotNull
    public DateInterval getBusinessEventDateRange() {
        Date from = Date.NIL;
        Date through = Date.NIL;
        for (BusinessEvent businessEvent : this.businessEvents) {
            // Seeds both ends from the first non-NIL day; once they are seeded this branch cannot
            // run again.
            if (from.isNIL() && through.isNIL() && !businessEvent.getBookingDay().isNIL()) {
                from = businessEvent.getBookingDay();
                through = businessEvent.getBookingDay();
            }
            if (!from.isNIL() && from.compareTo(businessEvent.getBookingDay()) > 0) {
                from = businessEvent.getBookingDay();
            }
            if (!through.isNIL() && through.compareTo(businessEvent.getBookingDay()) < 0) {
                through = businessEvent.getBookingDay();
            }
        }
        if (from.isNIL() || through.isNIL()) {
            return DateInterval.NIL;
        }
        return DateInterval.valueOf(from, through);
    }

    /**
     * Short German name per type code, used alongside the longer text from
     * createImportTypeDescription.
     */
    @NotNull
    public static UIText getImportTypeName(byte importType) {
        switch (importType) {
            case SuSaDocument.TYPE_AUTOBOOKING:
                return UIText.DE("Auto-Buchung");
            case SuSaDocument.TYPE_VERKEHRSZAHLEN:
                return UIText.DE("Verkehrszahlen");
            case SuSaDocument.TYPE_SUSA_SALDO:
                return UIText.DE("Summen- und Saldenliste");
            case SuSaDocument.TYPE_ANALYSIS_SALDO:
                return UIText.DE("Spiegel");
            case SuSaDocument.TYPE_OPENING_BALANCE:
                return UIText.DE("Eröffnungsbilanzwerte");
            default:
                throw new IllegalArgumentException("unknown importType: " + importType);
        }
    }

    /**
     * Builds a fresh state on each call by letting every event report its name-based references to
     * it.
     */
    public AssignmentState getAssignmentState(AssignmentTableContainer assignments) {
        AssignmentState state = new AssignmentState(assignments);

        for (BusinessEvent businessEvent : businessEvents) {
            businessEvent.collectAssignments(state);
        }

        return state;
    }

    public IdentifiableView getCarryForwardAccount() {
        return carryForwardAccount;
    }

    public void setCarryForwardAccount(IdentifiableView carryForwardAccount) {
        this.carryForwardAccount = carryForwardAccount;
    }

    public IdentifiableView getSubLedger() {
        return subLedger;
    }

    public void setSubLedger(IdentifiableView subLedger) {
        this.subLedger = subLedger;
    }

    /**
     * Removes zero-balance entries from each event, then drops any event left with no entries. The
     * iterator's remove keeps the loop valid while the list shrinks.
     */
    public void deleteEmptyEntries() {
        Iterator<BusinessEvent> iterator = this.businessEvents.iterator();
        while (iterator.hasNext()) {
            BusinessEvent businessEvent = iterator.next();
            businessEvent.deleteEmptyEntries();
            if (businessEvent.isEmpty()) {
                iterator.remove();
            }
        }
    }


    /**
     * A reference given either by name or by object id; validate tells whether the reference is
     * complete enough to import.
     */
    public interface Parameter extends Serializable {
        boolean validate();
    }

    /**
     * Name-based reference with an optional TechnicalConfig. Equality and hash use only the name,
     * so two parameters with the same name but different configurations count as equal, and the
     * duplicate-entry check relies on that.
     */
    public static class NameParameter implements Parameter {
        private String name;
        private TechnicalConfig technicalConfig;

        /**
         * Creates the reference without a technical configuration.
         */
        public NameParameter(String name) {
            this(name, null);
        }

        public NameParameter(String name, TechnicalConfig technicalConfig) {
            // A null name stays null, which makes validate return false.
            if (name != null) {
                this.name = validateSourceName(name);
            }
            this.technicalConfig = technicalConfig;
        }

        public String getName() {
            return this.name;
        }

        public TechnicalConfig getTechnicalConfig() {
            return this.technicalConfig;
        }

        @Override
        public boolean validate() {
            // Checks the stored, enhanced name; an empty string fails as well as null.
            return (this.name != null) && (this.name.length() > 0);
        }

        @Override
        public String toString() {
            // Returns null when no name was given.
            return this.name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NameParameter)) return false;

            NameParameter that = (NameParameter) o;

            if (name != null ? !name.equals(that.name) : that.name != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }

    /**
     * Reference by numeric object id. Only ids above zero validate, so the -1 default and 0 both
     * fail.
     */
    public static class ObjectIDParameter implements Parameter {
        private long objectID = -1L;

        /**
         * Any value is accepted here; validate decides later whether it counts.
         */
        public ObjectIDParameter(long objectID) {
            this.objectID = objectID;
        }

        @Override
        public boolean validate() {
            return this.objectID > 0L;
        }

        public long getObjectID() {
            return this.objectID;
        }

        @Override
        public String toString() {
            return "" + this.objectID;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ObjectIDParameter)) return false;

            ObjectIDParameter that = (ObjectIDParameter) o;

            if (objectID != that.objectID) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the long into an int the same way Long.hashCode does, XOR of the upper and
            // lower 32 bits; id 5 gives 5.
            return (int) (objectID ^ (objectID >>> 32));
        }
    }

    /**
     * One booking group: time level, valuation level, optional transaction currency and a booking
     * day shared by its entries. The natural order sorts by booking day, then transaction
     * currency, then name.
     */
    public static class BusinessEvent implements Serializable, Comparable<BusinessEvent> {
        private List<Entry> entries;

        private String name;

        private String description;

        /**
         * Required by validateEvent; given by name or by object id depending on the constructor or
         * setter used.
         */
        private Parameter valuationLevel;

        private Parameter timeLevel;

        /**
         * Optional. The setters only ever store a NameParameter or an ObjectIDParameter here.
         */
        private Parameter transactionCurrency;

        /**
         * NIL until set; validateEvent rejects an event whose day is still NIL.
         */
        @NotNull
        private Date bookingDay;

        /**
         * Leaves both levels null, so such an event fails validation until they are set.
         */
        public BusinessEvent() {
            this.entries = new ArrayList<Entry>();
            this.bookingDay = Date.NIL;
        }

        /**
         * Takes only the object id of the time level; the valuation level stays null.
         */
        public BusinessEvent(IdentifiableView timeLevelObject) {
            this();
            this.timeLevel = new ObjectIDParameter(timeLevelObject.getObjectID());
        }

        public BusinessEvent(@NotNull IdentifiableView timeLevelObject, @NotNull IdentifiableView valuationLevelObject) {
            this(timeLevelObject, valuationLevelObject, Date.NIL);
        }

        public BusinessEvent(@NotNull IdentifiableView timeLevelObject, @NotNull IdentifiableView valuationLevelObject,
                             @NotNull Date bookingDay) {
            this();
            this.timeLevel = new ObjectIDParameter(timeLevelObject.getObjectID());
            this.valuationLevel = new ObjectIDParameter(valuationLevelObject.getObjectID());
            this.bookingDay = bookingDay;
        }

        public BusinessEvent(@NotNull IdentifiableView timeLevelObject, String valuationLevelName,
                             @NotNull Date bookingDay) {
            this(timeLevelObject, valuationLevelName, bookingDay, null);
        }

        /**
         * The valuation level is kept by name, which checkAndUpdate2 later registers for
         * assignment; the time level is kept by object id.
         */
        public BusinessEvent(@NotNull IdentifiableView timeLevelObject, String valuationLevelName,
                             @NotNull Date bookingDay, TechnicalConfig valuationTechnicalConfig) {
            this();
            this.timeLevel = new ObjectIDParameter(timeLevelObject.getObjectID());
            this.valuationLevel = new NameParameter(valuationLevelName, valuationTechnicalConfig);
            this.bookingDay = bookingDay;
        }

        /**
         * Builds a header line with name, booking day and description (a null prints as "null"), a
         * separator line, and then one fixed-width line per entry.
         */
        public String getContent() {
            StringBuilder res = new StringBuilder();
            res.append("\nBusinessEvent: ").append(this.name).append(' ').append(getBookingDay()).append(' ').append(this.description);
            res.append("\n=============\n");
            for (Entry entry : this.entries) {
                res.append(entry.getContent());
            }
            return res.toString();
        }

        /**
         * Requires a valid time level, a valid valuation level and a non-NIL booking day, then
         * validates each entry, numbered from 1. For TYPE_ANALYSIS_SALDO and TYPE_SUSA_SALDO,
         * unless duplicates are merged, two entries with equal account, profit center, transaction
         * type and partner raise an error. For example, two entries on account "4000" with the
         * same profit center and no type or partner fail here.
         */
        private void validateEvent(int eventNumber, byte importType, boolean mergeDuplicateEntries) throws ImportValidationException {
            if ((this.timeLevel == null) || !this.timeLevel.validate()) {
                throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber
                    + ": TimeLevel missing"));
            }
            if ((this.valuationLevel == null) || !this.valuationLevel.validate()) {
                throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber
                    + ": ValuationLevelDelta missing"));
            }
            if (this.bookingDay.isNIL()) {
                throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber
                    + ": BookingDay missing"));
            }

            // Keys compare through the Parameter equals methods, so names match by name alone and
            // ids by id alone.
            Set<EntryKey> keys = new HashSet<EntryKey>();
            int entryNo = 0;
            for (Entry entry : entries) {
                entryNo++;
                entry.validateEntry(eventNumber, entryNo);
                // Each entry has already been checked by validateEntry at this point; only the
                // duplicate check is bypassed.
                if (mergeDuplicateEntries) continue;
                 if((importType == TYPE_ANALYSIS_SALDO) || (importType == TYPE_SUSA_SALDO)) {
                     EntryKey key = new EntryKey(entry);
                     if (keys.contains(key)) {
                         throw new ImportValidationException(duplicateEntryMessage(key));
                     }
                     keys.add(key);
                }
            }
        }

        @NotNull
        private Data duplicateEntryMessage(EntryKey key) {
            if((key.getLegalEntityPartner() != null) && (key.getLegalEntityPartner().validate())
                    && (key.getTransactionType() != null) && (key.getTransactionType().validate())){
                return UITextBlock.textDE("Die Datenquelle enthält mehrere Salden für den Partner '%1', die Bewegungsart '%2' auf dem Konto '%3' in dem Buchungskreis bzw. Kostenstelle '%4'.\n" +
                        "Beim Import von kumulierten Salden darf je Partner, Bewegungsart, Konto und Buchungskreis bzw. Kostenstelle nur ein Saldo vorhanden sein!")
                        .param("%1", Text.safeValueOf(key.getLegalEntityPartner().toString()))
                        .param("%2", Text.safeValueOf(key.getTransactionType().toString()))
                        .param("%3", Text.safeValueOf(key.getAccount().toString()))
                        .param("%4", Text.safeValueOf(key.getProfitCenter().toString()))
                        .build();
            }
            // Reached when the partner is missing or invalid but the transaction type is valid.
            if((key.getTransactionType() != null) && (key.getTransactionType().validate())){
                return UITextBlock.textDE("Die Datenquelle enthält mehrere Salden für die Bewegungsart '%1' auf dem Konto '%2' in dem Buchungskreis bzw. der Kostenstelle '%3'.\n" +
                        "Beim Import von kumulierten Salden darf je Bewegungsart, Konto und Buchungskreis bzw. Kostenstelle nur ein Saldo vorhanden sein!")
                        .param("%1", Text.safeValueOf(key.getTransactionType().toString()))
                        .param("%2", Text.safeValueOf(key.getAccount().toString()))
                        .param("%3", Text.safeValueOf(key.getProfitCenter().toString()))
                        .build();
            }

            if((key.getLegalEntityPartner() != null) && (key.getLegalEntityPartner().validate())){
                return UITextBlock.textDE("Die Datenquelle enthält mehrere Salden für den Partner '%1' und das Konto '%2' in dem Buchungskreis bzw. Kostenstelle '%3'.\n" +
                        "Beim Import von kumulierten Salden darf je Partner, Konto und Buchungskreis bzw. Kostenstelle nur ein Saldo vorhanden sein!")
                        .param("%1", Text.safeValueOf(key.getLegalEntityPartner().toString()))
                        .param("%2", Text.safeValueOf(key.getAccount().toString()))
                        .param("%3", Text.safeValueOf(key.getProfitCenter().toString()))
                        .build();
            }

            // Fallback when neither partner nor transaction type is usable.
            return UITextBlock.textDE("Die Datenquelle enthält mehrere Salden für das Konto '%1' in dem Buchungskreis bzw. der Kostenstelle '%2'.\n" +
                    "Beim Import von kumulierten Salden darf je Konto und Buchungskreis bzw. Kostenstelle nur ein Saldo vorhanden sein!")
                    .param("%1", Text.safeValueOf(key.getAccount().toString()))
                    .param("%2", Text.safeValueOf(key.getProfitCenter().toString()))
                    .build();
        }

        public void addEntry(Entry entry) {
            this.entries.add(entry);
        }

        /**
         * Read-only view over the live list; addEntry is the way to add.
         */
        public List<Entry> getEntries() {
            return Collections.unmodifiableList(this.entries);
        }

        public void deleteEmptyEntries() {
            // An entry counts as empty when debit minus credit is zero as judged by
            // MathUtil.isZero. An entry with debit 100 and credit 100 is removed even though
            // hasValues would return true for it.
            this.entries.removeIf(entry -> MathUtil.isZero(entry.getDebit() - entry.getCredit()));
        }

        /**
         * Counts only entries, so an event without valuation level or day still is not empty while
         * it has an entry.
         */
        public boolean isEmpty() {
            return this.entries.isEmpty();
        }

        public void setBookingDay(@NotNull Date bookingDay) {
            this.bookingDay = bookingDay;
        }

        @Nullable
        public Parameter getTransactionCurrency() {
            return transactionCurrency;
        }

        /**
         * Null or empty names are ignored and keep the previous currency.
         */
        public void setTransactionCurrency(@Nullable String transactionCurrencyName) {
            if (StringUtil.isEmpty(transactionCurrencyName)) return;

            setTransactionCurrencyByName(new NameParameter(transactionCurrencyName));
        }

        /**
         * Dispatches on the concrete type. Null leaves the current value in place rather than
         * clearing it, and any other Parameter implementation throws.
         */
        public void setTransactionCurrency(@Nullable Parameter transactionCurrency) {
            if(transactionCurrency instanceof NameParameter) {
                setTransactionCurrencyByName((NameParameter) transactionCurrency);
            }
            else if(transactionCurrency instanceof ObjectIDParameter) {
                setTransactionCurrencyById((ObjectIDParameter) transactionCurrency);
            }
            else if(transactionCurrency == null) {}
            else {
                throw new IllegalArgumentException("unsupported type for transactionCurrency: " + transactionCurrency.getClass());
            }
        }

        /**
         * A parameter whose stored name is empty is ignored.
         */
        private void setTransactionCurrencyByName(@NotNull NameParameter transactionCurrency) {
            if (!StringUtil.isEmpty(transactionCurrency.getName())) {
                this.transactionCurrency = transactionCurrency;
            }
        }

        private void setTransactionCurrencyById(@NotNull ObjectIDParameter transactionCurrency) {
            long objectID = transactionCurrency.getObjectID();
            // object id 1356 is skipped and leaves the transaction currency unchanged
            if (objectID == 1356L) {
                return;
            }
            // Any remaining id of zero or below is rejected with an exception instead of being
            // stored.
            if (objectID <= 0L) {
                throw new IllegalStateException("snh: object id of selected transaction currency is not correct!");
            }
            this.transactionCurrency = transactionCurrency;
        }

        @NotNull
        public Date getBookingDay() {
            return this.bookingDay;
        }

        public Parameter getTimeLevel() {
            return this.timeLevel;
        }

        public Parameter getValuationLevel() {
            return this.valuationLevel;
        }

        public void setValuationLevel(String valuationName) {
            setValuationLevel(valuationName, null);
        }

        /**
         * Empty names are ignored and keep the previous valuation level.
         */
        public void setValuationLevel(String valuationName, TechnicalConfig technicalConfig) {
            if (StringUtil.isEmpty(valuationName)) return;

            this.valuationLevel = new NameParameter(valuationName, technicalConfig);
        }

        public void setValuationLevel(IdentifiableView valuationLevel) {
            this.valuationLevel = new ObjectIDParameter(valuationLevel.getObjectID());
        }

        /**
         * Unlike the other overloads, this one stores its argument as given, null included.
         */
        public void setValuationLevel(Parameter valuationLevel) {
            this.valuationLevel = valuationLevel;
        }

        public void setTimeLevel(IdentifiableView timeLevel) {
            this.timeLevel = new ObjectIDParameter(timeLevel.getObjectID());
        }

        /**
         * An empty name is ignored and keeps the previous time level.
         */
        public void setTimeLevel(String timeLevel) {
            if (!StringUtil.isEmpty(timeLevel)) {
                this.timeLevel = new NameParameter(timeLevel);
            }
        }

        public void setTimeLevel(String timeLevel, TechnicalConfig technicalConfig) {
            if (!StringUtil.isEmpty(timeLevel)) {
                this.timeLevel = new NameParameter(timeLevel, technicalConfig);
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return this.description;
        }

        /**
         * For each level or currency given by name, makes sure the matching assignment map has an
         * entry for that name, and records any technical configuration against the given id.
         * References given by object id need no assignment and are skipped. After that, each entry
         * does the same for its own references.
         */
        private void checkAndUpdate2(long businessEventId, AssignmentTableContainer assignments) {
            if (this.valuationLevel instanceof NameParameter) {
                AssignmentTableContainer.AssignmentMap mapValuation = assignments.getValuationLevelAssignments();
                NameParameter namedValuation = (NameParameter) this.valuationLevel;
                boolean useTechnicalConfig = namedValuation.getTechnicalConfig() != null;
                // Asking with true relies on the map returning a TechnicalConfigAssignment,
                // because the cast below needs that type.
                AssignmentTableContainer.Assignment assignmentValuation = mapValuation.getOrCreateAssignment(new AssignmentKey(namedValuation
                        .getName()), useTechnicalConfig);
                if (useTechnicalConfig) {
                    ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentValuation)
                            .setTechnicalConfig(businessEventId, namedValuation.getTechnicalConfig());
                }
            }
            if (this.timeLevel instanceof NameParameter) {
                AssignmentTableContainer.AssignmentMap mapTimes = assignments.getTimeLevelAssignments();
                NameParameter namedTimes = (NameParameter) this.timeLevel;
                boolean useTechnicalConfig = namedTimes.getTechnicalConfig() != null;
                AssignmentTableContainer.Assignment assignmentTimes = mapTimes.getOrCreateAssignment(new AssignmentKey(namedTimes
                        .getName()), useTechnicalConfig);
                if (useTechnicalConfig) {
                    ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentTimes)
                            .setTechnicalConfig(businessEventId, namedTimes.getTechnicalConfig());
                }
            }
            if (this.transactionCurrency instanceof NameParameter) {
                AssignmentTableContainer.AssignmentMap mapTransactionCurrencies = assignments.getTransactionCurrencyAssignments();
                NameParameter namedCurrencies = (NameParameter) this.transactionCurrency;
                // Registered with false whatever the parameter carries, so no technical
                // configuration is recorded for currencies.
                mapTransactionCurrencies.getOrCreateAssignment(new AssignmentKey(namedCurrencies.getName()), false);
            }
            for (Entry entry : getEntries()) {
                entry.checkAndUpdate(businessEventId, assignments);
            }
        }

        /**
         * Reports every name-based reference of the event and of its entries to the state, and
         * skips object-id references. The state keeps names in sets, so a name repeated across
         * events is counted once.
         */
        private void collectAssignments(AssignmentState state) {
            if (this.valuationLevel instanceof NameParameter) {
                state.trackValuationLevel((NameParameter) this.valuationLevel);
            }
            if (this.timeLevel instanceof NameParameter) {
                state.trackTimeLevel((NameParameter) this.timeLevel);
            }
            if (this.transactionCurrency instanceof NameParameter) {
                state.trackTransactionCurrency((NameParameter) this.transactionCurrency);
            }
            for (Entry entry : this.entries) {
                if (entry.getAccount() instanceof NameParameter) {
                    state.trackAccount((NameParameter) entry.getAccount(), entry.getAccountType());
                }
                // getProfitCenter is already typed NameParameter, so this test only filters out
                // null.
                if (entry.getProfitCenter() instanceof NameParameter) {
                    state.trackProfitCenter(entry.getProfitCenter());
                }
                if (entry.getTransactionType() instanceof NameParameter) {
                    state.trackTransactionType((NameParameter) entry.getTransactionType());
                }
                if (entry.getLegalEntityPartner() instanceof NameParameter) {
                    state.checkLegalEntityPartner((NameParameter) entry.getLegalEntityPartner());
                }
            }
        }

        @Override
        public String toString() {
            return getName();
        }

        /**
         * Orders by booking day, then by compareCurrency, then by name with null names first. Of
         * two events on the same day, one without currency sorts before one with a currency, and
         * between two named currencies the names decide.
         */
        @Override
        public int compareTo(@NotNull BusinessEvent o) {
            // The sign of the difference of the getDateAsInteger values puts earlier days first.
            int diff = (int) (this.bookingDay.getDateAsInteger() - o.bookingDay.getDateAsInteger());
            if (diff != 0) {
                return diff;
            }

            diff = compareCurrency(o);
            if (diff != 0) {
                return diff;
            }

            if (this.name == null && o.name == null) {
                return 0;
            }

            if (this.name != null && o.name == null) {
                return 1;
            }

            if (this.name == null) {
                return -1;
            }

            return this.name.compareTo(o.name);
        }

        /**
         * Null sorts before any currency. Two names compare as strings and two ids numerically,
         * and an id sorts after a name. Names "CHF" and "EUR" give a negative result; ids 7 and 3
         * give a positive one.
         */
        private int compareCurrency(BusinessEvent o) {
            if(this.transactionCurrency != null && o.transactionCurrency == null) {
                return 1;
            }

            if(this.transactionCurrency == null && o.transactionCurrency != null) {
                return -1;
            }

            if(this.transactionCurrency == null) {
                return 0;
            }

            int diff;
            if (this.transactionCurrency instanceof NameParameter && o.transactionCurrency instanceof NameParameter) {
                diff = ((NameParameter) this.transactionCurrency).getName().compareTo(((NameParameter) o.transactionCurrency).getName());
                if (diff != 0) {
                    return diff;
                }
                return 0;
            }

            if (this.transactionCurrency instanceof ObjectIDParameter && o.transactionCurrency instanceof ObjectIDParameter) {
                diff = Long.compare(((ObjectIDParameter) this.transactionCurrency).getObjectID(),
                        ((ObjectIDParameter) o.transactionCurrency).getObjectID());
                if (diff != 0) {
                    return diff;
                }

                return 0;
            }

            if (this.transactionCurrency instanceof ObjectIDParameter) {
                return 1;
            }

            return -1;
        }

        /**
         * One line of an event. Account and profit center are required at validation, while
         * transaction type and partner are optional. setDoubleValue can split a signed amount into
         * the separate debit and credit fields.
         */
        public static class Entry implements Serializable {
            /**
             * Forms the account's assignment key together with the account name.
             */
            private String accountType;

            private Parameter account;

            /**
             * Always a name, unlike account, type and partner, which may also be object ids.
             */
            private NameParameter profitCenter;

            private Parameter transactionType;

            private Parameter legalEntityPartner;

            private String bookingText;

            private String companyIdentifier;

            private String category;
            
            private String folder;

            private double debit;

            private double credit;

            /**
             * Account and profit center must be present and valid; transaction type and partner
             * may be absent but must validate when set. Object ids of zero or below fail here,
             * since setAccountOID and the other id setters store any value.
             */
            private void validateEntry(int eventNumber, int entryNumber) throws ImportValidationException {
                if ((this.account == null) || !this.account.validate()) {
                    throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber + ", Entry # "
                            + entryNumber + ": account missing in entry"));
                }
                if ((this.profitCenter == null) || !this.profitCenter.validate()) {
                    throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber + ", Entry # "
                            + entryNumber + ": profitcenter missing in entry"));
                }
                if ((this.transactionType != null) && !this.transactionType.validate()) {
                    throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber + ", Entry # "
                            + entryNumber + ": invalide transactionType"));
                }
                if ((this.legalEntityPartner != null) && !this.legalEntityPartner.validate()) {
                    throw new ImportValidationException(Text.valueOf("BusinessEvent # " + eventNumber + ", Entry # "
                            + entryNumber + ": invalide legalEntityPartner"));
                }

            }

            /**
             * Pads the profit center to 20 columns and the account to 40, right-aligns debit and
             * credit in 22 columns each via FormattedNumber, and ends with the booking text.
             */
            public String getContent() {
                StringBuilder result = new StringBuilder();
                result.append(FormatUtil.left(profitCenter, 20)).append("| ");
                result.append(FormatUtil.left(account, 40)).append("  | ");
                result.append(FormatUtil.right(new FormattedNumber(debit, 10, false), 22)).append("| ");
                result.append(FormatUtil.right(new FormattedNumber(credit, 10, false), 22)).append("| ");
                result.append(bookingText).append("\n");
                return result.toString();
            }

            public void setAccountName(String localAccountName) {
                setAccountName(localAccountName, null);
            }

            /**
             * Null or empty names are ignored, keeping any earlier account reference.
             */
            public void setAccountName(String localAccountName, TechnicalConfig technicalConfig) {
                if ((localAccountName == null) || (localAccountName.length() == 0)) {
                    return;
                }
                this.account = new NameParameter(localAccountName, technicalConfig);
            }

            /**
             * Replaces any name-based account; the id is checked only at validation.
             */
            public void setAccountOID(long localAccountID) {
                this.account = new ObjectIDParameter(localAccountID);
            }

            public Parameter getAccount() {
                return this.account;
            }

            public void setProfitCenterName(String profitCenterName) {
                setProfitCenterName(profitCenterName, null);
            }

            /**
             * Null or empty names are ignored, keeping any earlier profit center.
             */
            public void setProfitCenterName(String profitCenterName, TechnicalConfig technicalConfig) {
                if ((profitCenterName == null) || (profitCenterName.length() == 0)) {
                    return;
                }
                this.profitCenter = new NameParameter(profitCenterName, technicalConfig);
            }

            public NameParameter getProfitCenter() {
                return this.profitCenter;
            }

            public Parameter getTransactionType() {
                return this.transactionType;
            }

            public Parameter getLegalEntityPartner() {
                return this.legalEntityPartner;
            }

            /**
             * Null or empty names are ignored, keeping any earlier transaction type.
             */
            public void setTransactionType(String transactionType, TechnicalConfig technicalConfig) {
                if ((transactionType == null) || (transactionType.isEmpty())) {
                    return;
                }

                this.transactionType = new NameParameter(transactionType, technicalConfig);
            }

            public void setTransactionType(String transactionType) {
                setTransactionType(transactionType, null);
            }

            public void setTransactionTypeOID(long transactionTypeID) {
                this.transactionType = new ObjectIDParameter(transactionTypeID);
            }

            /**
             * Null or empty names are ignored, keeping any earlier partner.
             */
            public void setLegalEntityPartner(String legalEntityPartner, TechnicalConfig technicalConfig) {
                if ((legalEntityPartner == null) || (legalEntityPartner.isEmpty())) {
                    return;
                }

                this.legalEntityPartner = new NameParameter(legalEntityPartner, technicalConfig);
            }

            public void setLegalEntityPartner(String legalEntityPartner) {
                setLegalEntityPartner(legalEntityPartner, null);
            }

            public void setLegalEntityPartnerOID(long legalEntityPartner) {
                this.legalEntityPartner = new ObjectIDParameter(legalEntityPartner);
            }

            public void setBookingText(String bookingText) {
                this.bookingText = bookingText;
            }

            public String getBookingText() {
                return this.bookingText;
            }

            public void setCompanyIdentifier(String companyIdentifier) {
                this.companyIdentifier = companyIdentifier;
            }

            public String getCompanyIdentifier() {
                return this.companyIdentifier;
            }

            /**
             * The field is null until this is called, hence the nullable getter.
             */
            public void setCategory(@NotNull String category) {
                this.category = category;
            }

            @Nullable
            public String getCategory() {
                return category;
            }

            public void setFolder(@NotNull String folder) {
                this.folder = folder;
            }

            public String getFolder() {
                return this.folder;
            }

            public String getAccountType() {
                return this.accountType;
            }

            public void setAccountType(String accountType) {
                this.accountType = accountType;
            }

            @Override
            public String toString() {
                return (this.account == null) ? "" : this.account.toString();
            }

            public void setDebit(double debit) {
                this.debit = debit;
            }

            public double getDebit() {
                return debit;
            }

            public void setCredit(double credit) {
                this.credit = credit;
            }

            public double getCredit() {
                return credit;
            }

            /**
             * Zero and positive amounts go to debit; negative ones are negated into credit. The
             * other side keeps whatever it held, so -250 sets credit to 250 and leaves debit
             * unchanged.
             */
            public void setDoubleValue(double entryAmount) {
                if (entryAmount >= 0) {
                    this.debit = entryAmount;
                } else {
                    this.credit = -entryAmount;
                }
            }

            /**
             * True if either side is nonzero, even when both are equal and deleteEmptyEntries
             * would remove the entry.
             */
            public boolean hasValues() {
                return (this.debit != 0d) || (this.credit != 0d);
            }

            /**
             * Registers each name-based reference of the entry in its assignment map, and records
             * any technical configuration under the given id. Profit centers go into the
             * accounting area map. Account keys also carry the account type, so the same name
             * under two types yields two assignments.
             */
            public void checkAndUpdate(long businessEventId, AssignmentTableContainer assignments) {
                if (this.profitCenter != null) {
                    AssignmentTableContainer.AssignmentMap mapProfitCenter = assignments.getAccountingAreaAssignments();
                    String nameProfitCenter = this.profitCenter.getName();
                    boolean useTechnicalConfig = this.profitCenter.getTechnicalConfig() != null;
                    AssignmentTableContainer.Assignment assignmentProfitCenter = mapProfitCenter.getOrCreateAssignment(
                            new AssignmentKey(nameProfitCenter), useTechnicalConfig);
                    if (useTechnicalConfig) {
                        ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentProfitCenter)
                                .setTechnicalConfig(businessEventId, this.profitCenter.getTechnicalConfig());
                    }
                }

                if (this.account instanceof NameParameter) {
                    AssignmentTableContainer.AssignmentMap mapAccount = assignments.getAccountAssignments();
                    NameParameter namedAccount = (NameParameter) this.account;
                    boolean useTechnicalConfig = namedAccount.getTechnicalConfig() != null;
                    String nameAccount = ((NameParameter) this.account).getName();
                    AssignmentTableContainer.Assignment assignmentAccount = mapAccount.getOrCreateAssignment(
                            new AssignmentKey(nameAccount, accountType), useTechnicalConfig);
                    if (useTechnicalConfig) {
                        ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentAccount)
                                .setTechnicalConfig(businessEventId, namedAccount.getTechnicalConfig());
                    }
                }

                if (this.transactionType instanceof NameParameter) {
                    AssignmentTableContainer.AssignmentMap mapTransactionType = assignments.getTransactionTypeAssignments();
                    NameParameter namedTransactionType = (NameParameter) this.transactionType;
                    String nameTransactionType = ((NameParameter) this.transactionType).getName();
                    boolean useTechnicalConfig = namedTransactionType.getTechnicalConfig() != null;
                    AssignmentTableContainer.Assignment assignmentTransactionType = mapTransactionType
                            .getOrCreateAssignment(new AssignmentKey(nameTransactionType), useTechnicalConfig);
                    if (useTechnicalConfig) {
                        ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentTransactionType)
                                .setTechnicalConfig(businessEventId, namedTransactionType.getTechnicalConfig());
                    }
                }

                if (this.legalEntityPartner instanceof NameParameter) {
                    AssignmentTableContainer.AssignmentMap mapLegalEntityPartner = assignments
                            .getLegalEntityPartnerAssignments();
                    NameParameter namedLegalEntityPartner = (NameParameter) this.legalEntityPartner;
                    String nameLegalEntityPartner = ((NameParameter) this.legalEntityPartner).getName();
                    boolean useTechnicalConfig = namedLegalEntityPartner.getTechnicalConfig() != null;
                    AssignmentTableContainer.Assignment assignmentLegalEntityPartner = mapLegalEntityPartner
                            .getOrCreateAssignment(new AssignmentKey(nameLegalEntityPartner), useTechnicalConfig);
                    if (useTechnicalConfig) {
                        ((AssignmentTableContainer.TechnicalConfigAssignment) assignmentLegalEntityPartner)
                                .setTechnicalConfig(businessEventId, namedLegalEntityPartner.getTechnicalConfig());
                    }
                }
            }
        }

        /**
         * Wraps the entry itself rather than copying its fields, so equality and hash follow the
         * entry's current references. Entries must not change while their keys sit in the set.
         */
        private static class EntryKey {
            private Entry e;

            public EntryKey(Entry entry) {
                this.e = entry;
            }

            public Parameter getAccount() {
                return this.e.getAccount();
            }

            public Parameter getProfitCenter() {
                return this.e.getProfitCenter();
            }

            public Parameter getTransactionType() {
                return this.e.getTransactionType();
            }

            public Parameter getLegalEntityPartner() {
                return this.e.getLegalEntityPartner();
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof EntryKey)) return false;

                EntryKey entryKey = (EntryKey) o;

                if (getAccount() != null ? !getAccount().equals(entryKey.getAccount()) : entryKey.getAccount() != null)
                    return false;
                if (getProfitCenter() != null ? !getProfitCenter().equals(entryKey.getProfitCenter()) : entryKey
                        .getProfitCenter() != null) return false;
                if (getTransactionType() != null ? !getTransactionType().equals(entryKey.getTransactionType()) : entryKey
                        .getTransactionType() != null) return false;
                if (getLegalEntityPartner() != null ? !getLegalEntityPartner().equals(entryKey.getLegalEntityPartner()) : entryKey
                        .getLegalEntityPartner() != null) return false;

                return true;
            }

            @Override
            public int hashCode() {
                // Combines the four parts with multiplier 29 in the same order as equals, so keys
                // that are equal also hash equal; a null part adds 0.
                int result = getAccount() != null ? getAccount().hashCode() : 0;
                result = 29 * result + (getProfitCenter() != null ? getProfitCenter().hashCode() : 0);
                result = 29 * result + (getTransactionType() != null ? getTransactionType().hashCode() : 0);
                result = 29 * result + (getLegalEntityPartner() != null ? getLegalEntityPartner().hashCode() : 0);
                return result;
            }
        }
    }

    /**
     * Result of getAssignmentState. For each category it holds the distinct names not yet assigned
     * in the container, plus flags that some named valuation level, transaction type or partner
     * occurred at all.
     */
    public static class AssignmentState {
        private AssignmentTableContainer assignments;
        /**
         * Set as soon as one named value of this kind is seen, whether or not it is assigned.
         */
        private boolean valuationLevelsPending;
        private boolean transactionTypesPending;
        private boolean legalEntityPartnersPending;
        private Set<String> notAssignedAccounts = new HashSet<String>();
        private Set<String> notAssignedProfitCenters = new HashSet<String>();
        private Set<String> notAssignedTransactionTypes = new HashSet<String>();
        private Set<String> notAssignedValuationLevels = new HashSet<String>();
        private Set<String> notAssignedTimeLevels = new HashSet<String>();
        private Set<String> notAssignedLegalEntityPartners = new HashSet<String>();
        private Set<String> notAssignedTransactionCurrencies = new HashSet<String>();

        public AssignmentState(AssignmentTableContainer assignments) {
            this.assignments = assignments;
        }

        public boolean hasValuationLevelsToAssign() {
            return this.valuationLevelsPending;
        }

        public boolean hasTransactionTypesToAssign() {
            return this.transactionTypesPending;
        }

        public boolean hasLegalEntityPartnersToAssign() {
            return this.legalEntityPartnersPending;
        }

        public int getNotAssignedValuationLevelsCount() {
            return notAssignedValuationLevels.size();
        }

        public int getNotAssignedTransactionTypesCount() {
            return notAssignedTransactionTypes.size();
        }

        public int getNotAssignedLegalEntityPartnersCount() {
            return notAssignedLegalEntityPartners.size();
        }

        public int getNotAssignedProfitCentersCount() {
            return this.notAssignedProfitCenters.size();
        }

        public int getNotAssignedAccountsCount() {
            return this.notAssignedAccounts.size();
        }

        public int getNotAssignedTimeLevelsCount() {
            return notAssignedTimeLevels.size();
        }

        public int getNotAssignedTransactionCurrenciesCount() {
            return notAssignedTransactionCurrencies.size();
        }

        /**
         * Marks valuation levels as pending, then records the name if the container has no
         * assignment for it.
         */
        private void trackValuationLevel(NameParameter valuation) {
            this.valuationLevelsPending = true;
            if (!assignments.getValuationLevelAssignments().isAssigned(new AssignmentKey(valuation.getName()))) {
                this.notAssignedValuationLevels.add(valuation.getName());
            }
        }

        private void trackTransactionType(NameParameter transactionType) {
            this.transactionTypesPending = true;
            if (!assignments.getTransactionTypeAssignments().isAssigned(new AssignmentKey(transactionType.getName()))) {
                this.notAssignedTransactionTypes.add(transactionType.getName());
            }
        }

        public void checkLegalEntityPartner(NameParameter legalEntityPartner) {
            this.legalEntityPartnersPending = true;
            if (!assignments.getLegalEntityPartnerAssignments().isAssigned(
                    new AssignmentKey(legalEntityPartner.getName()))) {
                this.notAssignedLegalEntityPartners.add(legalEntityPartner.getName());
            }
        }

        /**
         * The lookup key includes the account type, but the set records only the name, so the same
         * name missing under two types counts once.
         */
        private void trackAccount(NameParameter account, String accountType) {
            if (!this.assignments.getAccountAssignments().isAssigned(new AssignmentKey(account.getName(), accountType))) {
                this.notAssignedAccounts.add(account.getName());
            }
        }

        /**
         * The profit center is looked up in the accounting area map, the same map
         * Entry.checkAndUpdate fills.
         */
        private void trackProfitCenter(NameParameter profitCenter) {
            if (!assignments.getAccountingAreaAssignments().isAssigned(new AssignmentKey(profitCenter.getName()))) {
                this.notAssignedProfitCenters.add(profitCenter.getName());
            }
        }

        private void trackTimeLevel(NameParameter timeLevel) {
            if (!assignments.getTimeLevelAssignments().isAssigned(new AssignmentKey(timeLevel.getName()))) {
                this.notAssignedTimeLevels.add(timeLevel.getName());
            }
        }

        private void trackTransactionCurrency(NameParameter transactionCurrency) {
            if (!assignments.getTransactionCurrencyAssignments().isAssigned(new AssignmentKey(transactionCurrency.getName()))) {
                this.notAssignedTransactionCurrencies.add(transactionCurrency.getName());
            }
        }

        /**
         * Complete when no category has unassigned names. Time levels count only when the license
         * enables planning time levels, and the pending flags play no part.
         */
        public boolean isAssignmentComplete(License license) {
            if (getNotAssignedAccountsCount() != 0) return false;
            if (getNotAssignedProfitCentersCount() != 0) return false;
            if (getNotAssignedTransactionTypesCount() != 0) return false;
            if (getNotAssignedValuationLevelsCount() != 0) return false;
            if (getNotAssignedLegalEntityPartnersCount() != 0) return false;

            if (license.isPlanningTimeLevelsEnabled() && getNotAssignedTimeLevelsCount() != 0) return false;

            if (getNotAssignedTransactionCurrenciesCount() != 0) return false;

            return true;
        }
    }
}
