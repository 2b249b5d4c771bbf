/*
 * Stores a posting in two forms. Each non-zero cell value becomes a booking entry tagged with an
 * Appendix, and each block keeps its own record of months, descriptions, sub block order,
 * value-less rows and debit/credit order. updateBookingHandler validates a generator and writes
 * both forms; the generator comes from a client container, from generateUpdateContainer, or is
 * rebuilt from the stored data. createDefaultBEGenerator reassembles the editable form by grouping
 * entries by block, sub block OID and row index. Properties live in six slots after the
 * superclass's ten fields, and most maintenance hooks rebuild a generator, change it and return it
 * for rebooking.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthFactory;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.AuditTrailCheckableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.cancellation.CancellationBE;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.BookingRow;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The general posting: one or more blocks of booking rows (account, profit center, transaction
 * type, partner) with a value per booking month. Rows carrying values are stored as booking
 * entries whose {@link AppendixManager.Appendix} records block, sub block (position model OID),
 * row and column; rows without any value are kept by the block's
 * {@link RowsNotContainingBookingValueHandler}. {@link #createDefaultBEGenerator()} rebuilds the
 * editable {@link DefaultBusinessEventGenerator} from both.
 */
public class DefaultBusinessEvent extends TaskableBusinessEvent
        implements com.calnolio.summa.database.model.businessevent.rql.DefaultPostingRQLCapable, DefaultObjectGraphMember,
        AuditTrailCheckableBusinessEvent, KillingVetoer, CancellationBE {

    /** The event checked against the audit trail is this one. */
    @Override
    public BusinessEvent getBusinessEvent() {
        return this;
    }

    /** Sub block OIDs of the debit and the credit block of a debit=credit position model. */
    public static final long DEBIT_POSITION_MODEL_OID = 1717L;
    public static final long CREDIT_POSITION_MODEL_OID = 1818L;
    /** Temporary OIDs the client uses for new auto-complete debit/credit rows. */
    private static final long TEMPORARY_AUTO_COMPLETE_DEBIT_OID = -17001700L;
    private static final long TEMPORARY_AUTO_COMPLETE_CREDIT_OID = -18001800L;

    /**
     * Own slots are shifted by this count, and every index below it goes to the superclass, so it
     * must equal the superclass's field count.
     */
    private static final int SUPER_FIELD_COUNT = 10;

    /**
     * Slot numbers 0 to 5 map to field indexes 10 to 15. FIELD_COUNT must stay one above the
     * highest slot, since _ln_isSwappedField and _ln_getFieldCount rely on it.
     */
    private static final int DEFAULT_BE_TYPE_SLOT = 0;
    private static final int VALUATION_LEVEL_DELTA_SLOT = 1;
    private static final int TRANSACTION_CURRENCY_SLOT = 2;
    private static final int CANCEL_BOOKING_OPTION_SLOT = 3;
    private static final int ADDITIONAL_NAME_SLOT = 4;
    private static final int BLOCKS_SLOT = 5;
    private static final int FIELD_COUNT = 6;

    /** Ordinal of the {@link DefaultBEType}. */
    private Integer defaultBEType;
    private ValuationLevelDelta valuationLevelDelta;
    private TransactionCurrency transactionCurrency;
    /** Ordinal of the {@link CancelBookingOption} or null. */
    private Integer cancelBookingOption;
    private String additionalName;
    private PersistentList<DefaultBusinessEventBlock> blocks;

    public DefaultBusinessEvent(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
        // Events created without a type are SLAVE events.
        this(timeLevel, financialArea, DefaultBEType.SLAVE);
    }

    public DefaultBusinessEvent(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea,
            @NotNull DefaultBEType defaultBEType) {
        super(timeLevel, financialArea);
        Transaction t = Transaction.current();
        // Only type and block list are set here. Valuation level, currency, cancel option and
        // additional name stay null until updateBookingHandler writes them.
        setSlot(defaultBEType.ordinal(), DEFAULT_BE_TYPE_SLOT, t);
        setSlot(new PersistentArrayList<DefaultBusinessEventBlock>(), BLOCKS_SLOT, t);
    }

    // ---------------------------------------------------------------------------------------------
    // static helpers of the position model OIDs

    /**
     * The OID of the sub block the account's rows belong to: the debit (1717) or credit (1818)
     * block for accounts of a non-statistic general ledger or a sub ledger, otherwise the OID of
     * the account's position model. Auto-complete rows use the negative OID.
     */
    public static long getPositionModelOID(@NotNull Account account, boolean autoComplete) {
        FinancialPositionModel positionModel = account.getPositionModel();
        PositionModelType type = positionModel.getPositionModelType();
        long oid;
        // && binds tighter than ||, so the statistic-book check applies only to general ledgers,
        // and any sub ledger gets the debit or credit block. The cast to GeneralLedger runs only
        // when the type is General_Ledger.
        if (type == PositionModelType.General_Ledger && !((GeneralLedger) positionModel).isStatisticBook()
                || type == PositionModelType.Sub_Ledger) {
            oid = account.getDebitCreditType() == DebitCreditType.CREDIT ? CREDIT_POSITION_MODEL_OID : DEBIT_POSITION_MODEL_OID;
        } else {
            oid = positionModel.getObjectID();
        }
        // Example: a credit account of a non-statistic general ledger gives 1818, or -1818 as
        // auto-complete. An account of a statistic book gives its position model's own OID.
        return autoComplete ? -oid : oid;
    }

    public static long getPositionModelOID(@NotNull Account account) {
        return getPositionModelOID(account, false);
    }

    /** Auto-complete sub blocks are marked by a negative OID. */
    public static boolean isAutoComplete(long positionModelOID) {
        return positionModelOID < 0;
    }

    /** Rows of the debit and credit blocks carry a row ID, which keys their debit/credit order. */
    public static boolean requiresRowID(long positionModelOID) {
        long oid = Math.abs(positionModelOID);
        // The absolute value covers auto-complete OIDs. For example, -1717 gives 1717 and needs a
        // row ID, and the temporary OID -17001700 gives 17001700, which equals
        // -TEMPORARY_AUTO_COMPLETE_DEBIT_OID.
        return oid == DEBIT_POSITION_MODEL_OID || oid == CREDIT_POSITION_MODEL_OID
                || oid == -TEMPORARY_AUTO_COMPLETE_DEBIT_OID || oid == -TEMPORARY_AUTO_COMPLETE_CREDIT_OID;
    }

    /**
     * Completes a block built by a program: each month's auto-complete row (the first row of a
     * negative sub block) receives the value balancing all other rows of that month.
     */
    public static void completeGeneratedBlockCreation(@NotNull GeneratedBlock block) {
        BookingRow autoCompleteRow = null;
        // Takes the first auto-complete sub block with rows, in the block's OID order, and only
        // its first row. Without one the block is left unchanged.
        for (Long oid : block.getPositionModelOIDs()) {
            if (isAutoComplete(oid) && !block.getBookingRows(oid).isEmpty()) {
                autoCompleteRow = block.getBookingRows(oid).get(0);
                break;
            }
        }
        if (autoCompleteRow == null) {
            return;
        }
        int columns = block.getBookingMonthContainers().size();
        // Example: other rows hold 100 and -30 in column 0, so the auto-complete row gets -70
        // there. Missing values count as 0, other auto-complete rows are summed as well, and every
        // column gets a value even when it balances to 0.
        for (int column = 0; column < columns; column++) {
            long sum = 0;
            for (BookingRow row : block.getAllPositionModelsBookingRowsList()) {
                if (row == autoCompleteRow) {
                    continue;
                }
                BookingValueContainer value = row.getBookingValues().get(column);
                if (value != null) {
                    sum += value.getValue();
                }
            }
            BookingValueContainer old = autoCompleteRow.getBookingValues().get(column);
            // The old comment of the cell is kept; only the value is replaced.
            autoCompleteRow.putBookingValueContainer(column,
                    new BookingValueContainer(-sum, old != null ? old.getComment() : null));
        }
    }

    /** Hands out the row IDs of the rows of one update. */
    public static final class RowIDManager {
        /**
         * Starts at 0. updateBookingHandler creates one manager per call, so row IDs are unique
         * only within one update and are assigned again from 0 each time.
         */
        private int next;

        public int nextRowID() {
            return next++;
        }
    }

    /** The REST view of a posting is the posting itself. */
    @Override
    public DefaultBusinessEvent getCastedInstance() {
        return this;
    }

    // ---------------------------------------------------------------------------------------------
    // properties

    public DefaultBEType getDefaultBEType() {
        Integer ordinal = (Integer) getSlot(DEFAULT_BE_TYPE_SLOT, Transaction.current());
        // Stored as an ordinal, so reordering the constants of DefaultBEType would change the type
        // of stored events. An empty slot gives null.
        return ordinal == null ? null : DefaultBEType.values()[ordinal];
    }

    public void setDefaultBEType(@NotNull DefaultBEType type) {
        setSlot(type.ordinal(), DEFAULT_BE_TYPE_SLOT, Transaction.current());
    }

    public ValuationLevelDelta getValuationLevelDelta() {
        return (ValuationLevelDelta) getSlot(VALUATION_LEVEL_DELTA_SLOT, Transaction.current());
    }

    @Override
    public TransactionCurrency getTransactionCurrency() {
        return (TransactionCurrency) getSlot(TRANSACTION_CURRENCY_SLOT, Transaction.current());
    }

    @Nullable
    public CancelBookingOption getCancelBookingOption() {
        Integer ordinal = (Integer) getSlot(CANCEL_BOOKING_OPTION_SLOT, Transaction.current());
        // Same ordinal storage as the type; null means no cancel booking option.
        return ordinal == null ? null : CancelBookingOption.values()[ordinal];
    }

    public String getAdditionalName() {
        return (String) getSlot(ADDITIONAL_NAME_SLOT, Transaction.current());
    }

    /** With a cancel booking option, the month after the last booking month: the last month a reversal books in. */
    @Override
    @Nullable
    public Month getCancellationMonth() {
        // Example: booking months January to March with an option give April. Without an option or
        // without any booking month the result is null.
        MonthRange months = getCancelBookingOption() == null ? null : getMonthRange();
        return months == null ? null : months.getLastMonth().createMonth(1);
    }

    /**
     * The reversal that falls into the month: each row's amount of the month before it, or, cumulated, of all months; none
     * where the month is not the entry's cancellation month (no longer, once its option or months changed).
     */
    @Override
    public void addCancellationBookings(Month cancellationMonth, CancellationBE.Handler handler) {
        // Comparing with the current cancellation month means a caller holding an outdated month
        // gets no bookings.
        if (!cancellationMonth.equals(getCancellationMonth())) {
            return;
        }
        // Every reversal of this call carries the same booking data holding this event's OID.
        SchukoStornoBookingData stornoBookingData = new SchukoStornoBookingData(getObjectID());
        for (Iterator<BookingEntry> it = EntryManager.getEntries(this); it.hasNext();) {
            BookingEntry entry = it.next();
            // Only value entries count: no Appendix or a cancel entry is skipped.
            // AFTER_LAST_BOOKING_MONTH reverses every month. Otherwise only entries whose month is
            // directly before the cancellation month are reversed. For example, with January to
            // March and AFTER_EACH_BOOKING_MONTH, only the March entries are reversed in April.
            if (entry.getAdditionalBookingData() instanceof AppendixManager.Appendix
                    && !((AppendixManager.Appendix) entry.getAdditionalBookingData()).isCancelEntry()
                    && (getCancelBookingOption() == CancelBookingOption.AFTER_LAST_BOOKING_MONTH
                    || Month.create(entry.getDay().getYear(), entry.getDay().getMonth()).createMonth(1).equals(cancellationMonth))) {
                // Each qualifying entry is reversed with its negated value and its own account,
                // profit center, transaction type, partner and currency.
                handler.addEntry(entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(), entry.getLegalEntityPartnerItem(),
                        -entry.getValue(), stornoBookingData, entry.getTransactionCurrency());
            }
        }
    }

    @Override
    public ValuationLevelDelta getBookingValuationLevel() {
        return getValuationLevelDelta();
    }

    @SuppressWarnings("unchecked")
    private PersistentList<DefaultBusinessEventBlock> getBlockList() {
        return (PersistentList<DefaultBusinessEventBlock>) getSlot(BLOCKS_SLOT, Transaction.current());
    }

    public int getBlockCount() {
        return getBlockList().size();
    }

    /** The name of the block with the given index ("" for an unnamed or unknown block). */
    public String getBlockName(int blockIndex) {
        List<DefaultBusinessEventBlock> list = getBlockList();
        // Negative or too large indexes give "" instead of throwing, as does a null or NIL block
        // name.
        if (blockIndex < 0 || blockIndex >= list.size()) {
            return "";
        }
        Name name = list.get(blockIndex).getName();
        return name == null || name.isNIL() ? "" : name.toString();
    }

    /**
     * The booking text of an entry of this event: the comment of its value, else the description
     * of its row.
     */
    public String getBookingText(BookingEntry bookingEntry) {
        // Entries without an Appendix, or with a block index no longer in the list, give "".
        if (!(bookingEntry.getAdditionalBookingData() instanceof AppendixManager.Appendix)) {
            return "";
        }
        AppendixManager.Appendix appendix = (AppendixManager.Appendix) bookingEntry.getAdditionalBookingData();
        List<DefaultBusinessEventBlock> list = getBlockList();
        if (appendix.getBlockIndex() < 0 || appendix.getBlockIndex() >= list.size()) {
            return "";
        }
        DescriptionHandler descriptions = list.get(appendix.getBlockIndex()).getDescriptionHandler();
        // The cell comment for the entry's column takes precedence; the row description is the
        // fallback.
        String comment = descriptions.getTwoPartDescription(appendix.getColumnIndex(), appendix.getRowIndex(),
                appendix.getPositionModelOID());
        if (!StringUtil.isEmpty(comment)) {
            return comment;
        }
        String description = descriptions.getDescription(appendix.getRowIndex(), appendix.getPositionModelOID());
        return description == null ? "" : description;
    }

    /** The range from the first to the last booking month of all blocks, or null without months. */
    @Nullable
    public MonthRange calculateCompleteJoinedMonthRange() {
        MonthRange result = null;
        for (DefaultBusinessEventBlock block : getBlockList()) {
            for (Iterator<BookingMonthContainer> it = block.iterateBookingMonthContainers(); it.hasNext();) {
                Month month = it.next().getMonth();
                // The range grows over the months of every block. For example, block A with
                // February and March and block B with June give February to June.
                result = result == null ? new MonthRange(month, month) : result.join(month);
            }
        }
        return result;
    }

    /** The months booked by this event (see {@link #calculateCompleteJoinedMonthRange()}). */
    @Nullable
    public MonthRange getMonthRange() {
        return calculateCompleteJoinedMonthRange();
    }

    /** Whether any booking value of this event has a historical rate fixed. */
    public boolean hasHistoricalRates() {
        // Builds the full generator on each call, so the cost grows with entries and rows; it
        // stops at the first value with historical rates.
        for (GeneratedBlock block : createDefaultBEGenerator().getBlocks()) {
            for (BookingRow row : block.getAllPositionModelsBookingRowsList()) {
                for (BookingValueContainer value : row.getBookingValues().values()) {
                    if (value.hasHistoricalRates()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------------
    // generator

    /** Rebuilds the editable data of this event. */
    public DefaultBusinessEventGenerator createDefaultBEGenerator() {
        return createDefaultBEGenerator(getTimeLevel(), getFinancialArea());
    }

    private DefaultBusinessEventGenerator createDefaultBEGenerator(TimeLevel timeLevel, FinancialArea financialArea) {
        // The generator is assembled in three passes over empty per-block maps: booking entries
        // supply rows with values, the value-less row handlers supply the rest, and each block's
        // maps are then turned into a GeneratedBlock.
        DefaultBusinessEventGenerator generator = new DefaultBusinessEventGenerator(getValuationLevelDelta(),
                getCancelBookingOption(), getNameData().getGlobalName(), financialArea, timeLevel, getDefaultBEType(),
                getTransactionCurrency(), this);
        generator.setAdditionalName(getAdditionalName());
        if (getDefaultBEType() == DefaultBEType.SLAVE) {
            // Only SLAVE events hand their master to the generator.
            generator.setMasterCapable(getMaster());
        }

        List<DefaultBusinessEventBlock> blockList = getBlockList();
        List<Map<Long, TreeMap<Integer, RowData>>> rowsPerBlock = new ArrayList<>();
        for (int b = 0; b < blockList.size(); b++) {
            // The insertion-ordered map keeps sub blocks in the order of the stored sub block
            // indexes, so sub blocks without rows are kept too. Each TreeMap orders its rows by
            // row index.
            Map<Long, TreeMap<Integer, RowData>> rows = new java.util.LinkedHashMap<>();
            for (Long oid : blockList.get(b).getSubBlockIndexes().values()) {
                rows.put(oid, new TreeMap<>());
            }
            rowsPerBlock.add(rows);
        }
        // rows with values
        for (Iterator<BookingEntry> it = EntryManager.getEntries(this); it.hasNext();) {
            BookingEntry entry = it.next();
            if (!(entry.getAdditionalBookingData() instanceof AppendixManager.Appendix)) {
                continue;
            }
            AppendixManager.Appendix appendix = (AppendixManager.Appendix) entry.getAdditionalBookingData();
            // Cancel entries are left out so reversals never appear as editable values. Entries
            // naming a block that no longer exists are skipped.
            if (appendix.isCancelEntry() || appendix.getBlockIndex() >= rowsPerBlock.size()) {
                continue;
            }
            // An OID missing from the stored sub block indexes is added at the end of the block's
            // map.
            RowData row = rowsPerBlock.get(appendix.getBlockIndex())
                    .computeIfAbsent(appendix.getPositionModelOID(), k -> new TreeMap<>())
                    .computeIfAbsent(appendix.getRowIndex(), k -> new RowData());
            row.fill(entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(),
                    entry.getLegalEntityPartnerItem(), appendix.getGroup(), appendix.getRowID());
            // Each entry of the row overwrites this OID, so the last entry read wins.
            row.originalCounterBookingProfitCenterOID = appendix.getOriginalCounterBookingProfitCenterOID();
            Long old = row.values.get(appendix.getColumnIndex());
            // Several entries of the same cell are summed; for example, 50 and 25 become 75.
            row.values.put(appendix.getColumnIndex(), (old == null ? 0 : old) + entry.getValue());
        }
        // rows without values
        for (int b = 0; b < blockList.size(); b++) {
            RowsNotContainingBookingValueHandler handler = blockList.get(b).getRowsNotContainingBookingValueHandler();
            for (Long oid : handler.getPositionModelOIDs()) {
                for (DefaultBusinessEventEntryCapable entry : handler.getRowsByOID(oid)) {
                    RowData row = rowsPerBlock.get(b).computeIfAbsent(oid, k -> new TreeMap<>())
                            .computeIfAbsent(entry.getRowIndex(), k -> new RowData());
                    // Only rows of the value-less row type carry a group and row ID; other rows
                    // pass null and -1, and fill keeps an earlier row ID when given -1.
                    String group = null;
                    int rowID = -1;
                    if (entry instanceof RowsNotContainingBookingValueHandler.RowNotContainingBookingValue) {
                        RowsNotContainingBookingValueHandler.RowNotContainingBookingValue r =
                                (RowsNotContainingBookingValueHandler.RowNotContainingBookingValue) entry;
                        group = r.getGroup();
                        rowID = r.getRowID();
                    }
                    row.fill(entry.getAccount(), entry.getProfitCenter(), entry.getTransactionType(),
                            entry.getLegalEntityPartnerItem(), group, rowID);
                }
            }
        }

        List<GeneratedBlock> generatedBlocks = new ArrayList<>();
        for (int b = 0; b < blockList.size(); b++) {
            DefaultBusinessEventBlock block = blockList.get(b);
            GeneratedBlock generatedBlock = new GeneratedBlock(block.getName(), block.getBookingMonthContainers());
            for (Map.Entry<Long, TreeMap<Integer, RowData>> subBlock : rowsPerBlock.get(b).entrySet()) {
                long oid = subBlock.getKey();
                // a sub block the user shows without rows stays
                generatedBlock.addPositionModelOID(oid);
                for (Map.Entry<Integer, RowData> rowEntry : subBlock.getValue().entrySet()) {
                    int rowIndex = rowEntry.getKey();
                    RowData data = rowEntry.getValue();
                    GeneratedBlock.BookingRowParameter parameter = generatedBlock.createParameterForBookingRowCreation();
                    parameter.initialize(oid, data.account)
                            .setProfitCenter(data.profitCenter)
                            .setTransactionType(data.transactionType)
                            .setLegalEntityPartnerItem(data.legalEntityPartnerItem)
                            .setGroup(StringUtil.isEmpty(data.group) ? null : data.group)
                            .setRowDescription(block.getDescriptionHandler().getDescription(rowIndex, oid));
                    // An OID of 0 means no original counter booking profit center.
                    if (data.originalCounterBookingProfitCenterOID > 0) {
                        parameter.setOriginalCounterBookingProfitCenter(
                                com.calnolio.identifiable.database.model.IdentifiableManager.current()
                                        .getIdentifiableThrowRuntimeException(data.originalCounterBookingProfitCenterOID));
                    }
                    if (data.rowID >= 0) {
                        // A row ID leads to the debit/credit order recorded for it; only a
                        // non-negative recorded order is applied.
                        int order = block.getDebitCreditOrderHandler().getRecordedValue(data.rowID);
                        if (order >= 0) {
                            parameter.setDebitCreditOrder(order);
                        }
                    }
                    for (Map.Entry<Integer, Long> value : data.values.entrySet()) {
                        String comment = block.getDescriptionHandler().getTwoPartDescription(value.getKey(), rowIndex, oid);
                        // Each value gets the comment of its cell, with an empty comment passed as
                        // null.
                        parameter.addBookingValue(value.getKey(), value.getValue(), StringUtil.isEmpty(comment) ? null : comment);
                    }
                    generatedBlock.addBookingRow(parameter);
                }
            }
            generatedBlocks.add(generatedBlock);
        }
        generator.setBlocks(generatedBlocks);
        return generator;
    }

    /** The generator of the data a client edited: the container's properties, and its blocks taken into generated blocks. */
    private DefaultBusinessEventGenerator createDefaultBEGenerator(@NotNull DefaultBEContainer container) {
        // Identifiables are resolved from the container, while financial area and time level come
        // from this event; no master is set here.
        DefaultBusinessEventGenerator generator = new DefaultBusinessEventGenerator(
                SarahServerUtil.getIdentifiableOrNull(container.getValuationLevelDelta()), container.getCancelBookingOption(),
                container.getName(), getFinancialArea(), getTimeLevel(), container.getDefaultBEType(),
                SarahServerUtil.getIdentifiableOrNull(container.getTransactionCurrency()), this);
        generator.setAdditionalName(container.getAdditionalName());
        for (BlockContainer block : container.getBlockContainers()) {
            generator.createNewBlockByContainer(block);
        }
        return generator;
    }

    /**
     * Collects one row's attributes and its per-column sums while the generator is rebuilt.
     */
    private static final class RowData {
        Account account;
        ProfitCenter profitCenter;
        com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType transactionType;
        com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem legalEntityPartnerItem;
        String group;
        int rowID = -1;
        long originalCounterBookingProfitCenterOID;
        final TreeMap<Integer, Long> values = new TreeMap<>();

        void fill(Account account, ProfitCenter profitCenter,
                com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType transactionType,
                com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem legalEntityPartnerItem,
                String group, int rowID) {
            this.account = account;
            this.profitCenter = profitCenter;
            this.transactionType = transactionType;
            this.legalEntityPartnerItem = legalEntityPartnerItem;
            this.group = group;
            // A row ID of -1 leaves an ID set by an earlier source in place.
            if (rowID >= 0) {
                this.rowID = rowID;
            }
        }
    }

    /**
     * Takes over the data of the generator: the properties, the blocks with their months,
     * descriptions and value-less rows, and a booking entry for every non-zero value.
     */
    @Override
    protected void updateBookingHandler(BusinessEventDataContainer dataContainer, EntryUpdateHandler handler) {
        if (dataContainer instanceof DefaultBEContainer) {
            // A client container becomes a generator first, so both paths below book the same way.
            dataContainer = createDefaultBEGenerator((DefaultBEContainer) dataContainer);
        }
        if (!(dataContainer instanceof DefaultBusinessEventGenerator)) {
            // the result markers (DEFAULT, NO_CHANGES) re-book the current data
            if (dataContainer != null && dataContainer != BusinessEventDataContainer.DEFAULT) {
                // Only null and DEFAULT go on to be rebuilt from the stored data; any other
                // container that is not a generator ends the update with nothing written.
                return;
            }
            dataContainer = createDefaultBEGenerator();
        }
        DefaultBusinessEventGenerator generator = (DefaultBusinessEventGenerator) dataContainer;
        // Validation runs before any slot is written, so refused data throws and leaves the stored
        // properties unchanged.
        validateRows(generator);
        Transaction t = Transaction.current();

        setSlot(generator.getDefaultBEType().ordinal(), DEFAULT_BE_TYPE_SLOT, t);
        setSlot(generator.getValuationLevelDelta(), VALUATION_LEVEL_DELTA_SLOT, t);
        setSlot(generator.getTransactionCurrency(), TRANSACTION_CURRENCY_SLOT, t);
        setSlot(generator.getCancelBookingOption() == null ? null : generator.getCancelBookingOption().ordinal(),
                CANCEL_BOOKING_OPTION_SLOT, t);
        setSlot(generator.getAdditionalName(), ADDITIONAL_NAME_SLOT, t);
        Name name = generator.getName();
        // The name is set only when it is present and differs from the current global name.
        if (name != null && !name.isNIL() && !name.equals(getNameData().getGlobalName())) {
            setName(name, true);
        }
        // A master is set and registered only once, while the event has none.
        if (generator.getDefaultBEType() == DefaultBEType.SLAVE && generator.getMasterCapable() != null
                && getMaster() == null) {
            setMaster(generator.getMasterCapable());
            SummaRoot.current().getMasterSlaveFacade().register(generator.getMasterCapable(), this);
        }

        ValuationLevelDelta delta = generator.getValuationLevelDelta();
        TransactionCurrency currency = generator.getTransactionCurrency();
        handler.registerValuationLevel(this, delta);
        handler.registerTransactionCurrency(this, currency);
        EntryUpdateHandler.BEHandler beHandler = handler.getBEHandler(this, delta);
        CancelBookingOption cancelBookingOption = generator.getCancelBookingOption();
        // The latest month of all blocks sets the month of the AFTER_LAST_BOOKING_MONTH reversal.
        // It stays null only when no block has months, and then no value is booked and no reversal
        // uses it.
        Month lastMonth = null;
        for (GeneratedBlock generatedBlock : generator.getBlocks()) {
            for (BookingMonthContainer month : generatedBlock.getBookingMonthContainers()) {
                lastMonth = lastMonth == null || month.getMonth().after(lastMonth) ? month.getMonth() : lastMonth;
            }
        }

        // The blocks are rebuilt from scratch and replace the old list only at the end.
        PersistentList<DefaultBusinessEventBlock> newBlocks = new PersistentArrayList<>();
        RowIDManager rowIDManager = new RowIDManager();
        List<GeneratedBlock> generatedBlocks = generator.getBlocks();
        for (int blockIndex = 0; blockIndex < generatedBlocks.size(); blockIndex++) {
            GeneratedBlock generatedBlock = generatedBlocks.get(blockIndex);
            DefaultBusinessEventBlock block = new DefaultBusinessEventBlock(generatedBlock.getName());
            newBlocks.add(block);
            List<BookingMonthContainer> months = generatedBlock.getBookingMonthContainers();
            for (BookingMonthContainer month : months) {
                block.addBookingMonth(month.getMonth().toPersistent(), month.getComment());
            }
            int subBlockIndex = 0;
            // A sub block's index is its position in the generated block's OID list.
            for (Long oid : generatedBlock.getPositionModelOIDs()) {
                block.putSubBlockIndex(subBlockIndex++, oid);
                List<BookingRow> rows = generatedBlock.getBookingRows(oid);
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                    BookingRow row = rows.get(rowIndex);
                    // Empty rows are skipped entirely but keep their position, so later row
                    // indexes can leave gaps.
                    if (row.isEmpty()) {
                        continue;
                    }
                    registerRow(handler, row);
                    if (!StringUtil.isEmpty(row.getRowDescription())) {
                        block.setPositionDescription(rowIndex, row.getRowDescription(), oid);
                    }
                    for (Map.Entry<Integer, BookingValueContainer> value : row.getBookingValues().entrySet()) {
                        if (!StringUtil.isEmpty(value.getValue().getComment())) {
                            block.addPositionDescription(value.getKey(), rowIndex, value.getValue().getComment(), oid);
                        }
                    }
                    // Rows without values book nothing and are recorded in the block, with their
                    // order, so createDefaultBEGenerator can restore them.
                    if (!row.isAnyValue()) {
                        block.addRowNotContainingValue(rowIndex, oid, row.getAccount(), row.getUsedProfitCenter(),
                                row.getLegalEntityPartnerItem(), row.getTransactionType(), rowIDManager,
                                row.getDebitCreditOrder(), row.getGroup());
                        continue;
                    }
                    int rowID = -1;
                    // Only debit/credit sub blocks draw a row ID, and their order is recorded
                    // under it.
                    if (requiresRowID(oid)) {
                        rowID = rowIDManager.nextRowID();
                        block.addDebitCreditOrder(rowID, row.getDebitCreditOrder());
                    }
                    ProfitCenter counterCenter = row.getOriginalCounterBookingProfitCenter();
                    long rowSum = 0;
                    AppendixManager.Appendix.Builder lastBuilder = null;
                    for (Map.Entry<Integer, BookingValueContainer> value : row.getBookingValues().entrySet()) {
                        long amount = value.getValue().getValue();
                        int column = value.getKey();
                        // Zero values and columns outside the block's months book nothing.
                        if (amount == 0 || column < 0 || column >= months.size()) {
                            continue;
                        }
                        AppendixManager.Appendix.Builder builder = new AppendixManager.Appendix.Builder()
                                .setBlockIndex(blockIndex)
                                .setColumnIndex(column)
                                .setRowIndex(rowIndex)
                                .setPositionModelOID(oid)
                                .setRowID(rowID)
                                .setForAutoCompletePurposes(isAutoComplete(oid))
                                .setGroup(row.getGroup() == null ? "" : row.getGroup());
                        if (counterCenter != null) {
                            builder.setOriginalCounterBookingProfitCenterOID(counterCenter.getObjectID());
                        }
                        AppendixManager.Appendix appendix = AppendixManager.current().getOrCreateAppendix(builder);
                        // A value is dated to the last day of its booking month.
                        beHandler.addEntry(row.getAccount(), row.getUsedProfitCenter(),
                                LisaTimeUtil.toDate(months.get(column).getMonth().getLastDay()), row.getTransactionType(),
                                row.getLegalEntityPartnerItem(), amount, appendix, currency);
                        if (cancelBookingOption == CancelBookingOption.AFTER_EACH_BOOKING_MONTH) {
                            // Example: 100 in January is reversed as -100 at the end of February,
                            // provided February lies in the usable range.
                            bookCancellation(beHandler, row, builder, months.get(column).getMonth().createMonth(1), -amount, currency);
                        }
                        rowSum += amount;
                        lastBuilder = builder;
                    }
                    if (cancelBookingOption == CancelBookingOption.AFTER_LAST_BOOKING_MONTH && lastBuilder != null) {
                        // One reversal per row holds the sum of all its booked values and is
                        // placed in the month after the latest month of any block. For example,
                        // 100 in January plus 50 in March with blocks ending in March gives -150
                        // in April. The cancel entry reuses the builder of the row's last booked
                        // column.
                        bookCancellation(beHandler, row, lastBuilder, lastMonth.createMonth(1), -rowSum, currency);
                    }
                }
            }
        }
        setSlot(newBlocks, BLOCKS_SLOT, t);
    }

    /**
     * Books the reversal of a row's amount in the month as its cancel entry, where the month lies in the time level; a
     * later month is left to the cancellation code of the planning level ({@link CancellationBE}).
     */
    private void bookCancellation(EntryUpdateHandler.BEHandler beHandler, BookingRow row, AppendixManager.Appendix.Builder builder,
            Month month, long amount, TransactionCurrency currency) {
        // A zero amount or a month outside the usable range books nothing here. The builder is
        // marked as a cancel entry before its appendix is fetched.
        if (amount != 0 && getTimeLevel().getUsableMonthRange().contains(month)) {
            beHandler.addEntry(row.getAccount(), row.getUsedProfitCenter(), LisaTimeUtil.toDate(month.getLastDay()), row.getTransactionType(),
                    row.getLegalEntityPartnerItem(), amount, AppendixManager.current().getOrCreateAppendix(builder.setCancelEntry(true)), currency);
        }
    }

    /** Refuses the generator's data with the messages of its rows' checks (account, ledger, partner, profit center, transaction type). */
    private void validateRows(DefaultBusinessEventGenerator generator) {
        List<GeneratedBlock> generatedBlocks = generator.getBlocks();
        BookingRowValidationHelper helper = new BookingRowValidationHelper(generator.getDefaultBEType(), getFinancialArea(),
                generatedBlocks.size() > 1);
        List<UIUnicodeData<?, ?>> messages = new ArrayList<>();
        for (int blockIndex = 0; blockIndex < generatedBlocks.size(); blockIndex++) {
            helper.setBlockIndex(blockIndex);
            for (Long oid : generatedBlocks.get(blockIndex).getPositionModelOIDs()) {
                helper.setAreaName(PositionModelNameFetcher.fetchNameData(oid));
                List<BookingRow> rows = generatedBlocks.get(blockIndex).getBookingRows(oid);
                for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
                    // Rows are numbered from 1 in the messages.
                    messages.addAll(helper.validateRow(rows.get(rowIndex), rowIndex + 1, oid, generatedBlocks.get(blockIndex), generator));
                }
            }
        }
        // All messages are collected first, so one exception reports every faulty row at once.
        if (!messages.isEmpty()) {
            MediaDocument document = convertMissingPropertiesList(messages);
            throw new IllegalUserActionException((Data) document.getTextBlock(), null, document);
        }
    }

    private void registerRow(EntryUpdateHandler handler, BookingRow row) {
        // The account is always registered; profit center, transaction type and partner only when
        // set.
        handler.registerAccount(this, row.getAccount());
        if (row.getUsedProfitCenter() != null) {
            handler.registerProfitCenter(this, row.getUsedProfitCenter());
        }
        if (row.getTransactionType() != null) {
            handler.registerTransactionType(this, row.getTransactionType());
        }
        if (row.getLegalEntityPartnerItem() != null) {
            handler.registerLegalEntityPartnerValueProvider(this, row.getLegalEntityPartnerItem());
        }
    }

    /**
     * The accounts and partners of the rows, as a booking data detail vetoes its own, while the
     * event is stored in its journal (a cancelled one books nothing).
     */
    @Override
    public void fillKillingVetos(KillingVetoableSet vetoables) {
        // An event that is not stored adds no vetoes. A stored one rebuilds the generator and adds
        // every row's account and partner.
        if (!isStored()) {
            return;
        }
        for (GeneratedBlock block : createDefaultBEGenerator().getBlocks()) {
            for (BookingRow row : block.getAllPositionModelsBookingRowsList()) {
                vetoables.add(row.getAccount());
                vetoables.add(row.getLegalEntityPartnerItem());
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // BusinessEvent

    @Override
    protected boolean isClosable() {
        // Postings are closable.
        return true;
    }

    @Override
    public BusinessEventDataContainer generateDataContainer() {
        return createDefaultBEGenerator().toContainer(true);
    }

    @Override
    public BusinessEvent newInstance(Journal targetJournal) {
        // The new event takes over only the type; blocks and properties are not copied here.
        return new DefaultBusinessEvent(targetJournal.getTimeLevel(), targetJournal.getFinancialArea(), getDefaultBEType());
    }

    @Override
    public BusinessEventDataContainer createCopyFor(Journal targetJournal) {
        // The generator gets the target journal's time level and area and is fitted to its usable
        // range; whether fitting changed anything is ignored.
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator(targetJournal.getTimeLevel(),
                targetJournal.getFinancialArea());
        generator.fitToNewMonthRange(targetJournal.getTimeLevel().getUsableMonthRange());
        return generator;
    }

    @Override
    protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange monthRange) {
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        // When fitting changes nothing, NO_CHANGES is returned, and updateBookingHandler writes
        // nothing for it.
        return generator.fitToNewMonthRange(monthRange) ? generator : BusinessEventDataContainer.NO_CHANGES;
    }

    @Override
    @NotNull
    public UIText getBusinessEventType() {
        return UIText.DE("Buchung");
    }

    @Override
    public BusinessEventDataContainer decimalDigitsChanged(Set<Account>[] filteredValueAccountSet, int[] oldDigitsPerCurrency,
            int[] newDigitsPerCurrency) {
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        generator.decimalDigitsChanged(filteredValueAccountSet, oldDigitsPerCurrency, newDigitsPerCurrency);
        return generator;
    }

    @Override
    public BusinessEventDataContainer replaceAccounts(Set<Account> selectedElements, Account replaceWith) {
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        generator.replaceAccounts(selectedElements, replaceWith);
        return generator;
    }

    @Override
    public BusinessEventDataContainer replaceProfitCenters(Set<ProfitCenter> selectedElements, ProfitCenter replaceWith) {
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        generator.replaceProfitCenters(selectedElements, replaceWith);
        return generator;
    }

    @Override
    public void validateAccountPlacementChanged(ValidateBusinessEventAccountPlacementHelper handler) {
        // the rows keep their sub block; nothing to validate beyond the booking entries
    }

    @Override
    public BusinessEventDataContainer transactionCategoryChange(Set<Account>[] previousAccountsPerCurrency,
            TransactionCategory[] oldTxCategoryPerCurrency, TransactionCategory newCategory) {
        // The accounts of all currencies are joined and null sets are skipped.
        Set<Account> accounts = new HashSet<>();
        for (Set<Account> set : previousAccountsPerCurrency) {
            if (set != null) {
                accounts.addAll(set);
            }
        }
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        generator.transactionCategoryChanged(accounts);
        return generator;
    }

    @Override
    public BusinessEventDataContainer replaceValuationLevelDelta(Set<ValuationLevelDelta> selectedElements,
            ValuationLevelDelta replaceWith) {
        // A posting whose delta is not among the selected ones gets NO_CHANGES.
        if (!selectedElements.contains(getValuationLevelDelta())) {
            return BusinessEventDataContainer.NO_CHANGES;
        }
        DefaultBusinessEventGenerator generator = createDefaultBEGenerator();
        generator.setValuationLevelDelta(replaceWith);
        return generator;
    }

    @Override
    public PermittedTimeLevelType getPermittedTimeLevelType() {
        // Postings are allowed in actual and planning time levels.
        return PermittedTimeLevelType.ACTUAL_AND_PLANNING;
    }

    @Override
    public String[] getDPSectionJavaClassNamesForTaskView() {
        return new String[0];
    }

    @Override
    protected void fillXMLElement(LNElement result) {
        // The XML is written from the rebuilt generator, so values appear summed per cell, cancel
        // entries are left out, and enums are stored by name rather than by ordinal.
        com.calnolio.identifiable.database.model.util.PersistentMediaDocument.fillXMLElement(result,
                getPersistentMediaDocument(), "DescriptionMediaDocument");
        result.setAttribute("defaultBEType", getDefaultBEType().name());
        if (getValuationLevelDelta() != null) {
            result.setAttribute("valuationLevelOID", XMLUtil.toString(getValuationLevelDelta().getObjectID()));
        }
        if (getTransactionCurrency() != null) {
            result.setAttribute("transactionCurrencyOID", XMLUtil.toString(getTransactionCurrency().getObjectID()));
        }
        if (getCancelBookingOption() != null) {
            result.setAttribute("cancelBookingOption", getCancelBookingOption().name());
        }
        if (getAdditionalName() != null) {
            result.setAttribute("additionalName", getAdditionalName());
        }
        for (GeneratedBlock block : createDefaultBEGenerator().getBlocks()) {
            LNElement blockElement = new LNElement("Block");
            if (!block.getName().isNIL()) {
                blockElement.setAttribute("name", block.getName().toString());
            }
            for (BookingMonthContainer month : block.getBookingMonthContainers()) {
                LNElement monthElement = new LNElement("BookingMonth");
                monthElement.setAttribute("month", XMLUtil.toString(month.getMonth().toPersistent()));
                monthElement.setAttribute("comment", month.getComment());
                blockElement.addChild(monthElement);
            }
            for (Long oid : block.getPositionModelOIDs()) {
                for (BookingRow row : block.getBookingRows(oid)) {
                    blockElement.addChild(getXMLElement(row, oid));
                }
            }
            result.addChild(blockElement);
        }
    }

    private static LNElement getXMLElement(BookingRow row, long positionModelOID) {
        // Null identifiables leave their attribute out. The attribute names must match what
        // generateUpdateContainer reads.
        LNElement rowElement = new LNElement("Row");
        rowElement.setAttribute("positionModelOID", XMLUtil.toString(positionModelOID));
        setOIDAttribute(rowElement, "accountOID", row.getAccount());
        setOIDAttribute(rowElement, "profitCenterOID", row.getUsedProfitCenter());
        setOIDAttribute(rowElement, "originalCounterBookingProfitCenterOID", row.getOriginalCounterBookingProfitCenter());
        setOIDAttribute(rowElement, "transactionTypeOID", row.getTransactionType());
        setOIDAttribute(rowElement, "legalEntityPartnerOID", row.getLegalEntityPartnerItem());
        rowElement.setAttribute("group", row.getGroup());
        rowElement.setAttribute("description", row.getRowDescription());
        rowElement.setAttribute("debitCreditOrder", XMLUtil.toString(row.getDebitCreditOrder()));
        for (Map.Entry<Integer, BookingValueContainer> value : row.getBookingValues().entrySet()) {
            LNElement valueElement = new LNElement("Value");
            valueElement.setAttribute("column", XMLUtil.toString(value.getKey().intValue()));
            valueElement.setAttribute("value", XMLUtil.toString(value.getValue().getValue()));
            valueElement.setAttribute("comment", value.getValue().getComment());
            rowElement.addChild(valueElement);
        }
        return rowElement;
    }

    private static void setOIDAttribute(LNElement element, String attributeName, @Nullable Identifiable identifiable) {
        if (identifiable != null) {
            element.setAttribute(attributeName, XMLUtil.toString(identifiable.getObjectID()));
        }
    }

    /** The data of the element {@link #fillXMLElement(LNElement)} wrote, as the journal's reading books it. */
    @Override
    public BusinessEventDataContainer generateUpdateContainer(LNElement xml) {
        // The type attribute is required, while the cancel option, valuation level and currency
        // may be absent and become null. The name is taken from the event's current global name,
        // not from the XML.
        DefaultBEType type = DefaultBEType.valueOf(XMLUtil.getString(xml, "defaultBEType"));
        String cancelBookingOption = xml.getAttribute("cancelBookingOption");
        DefaultBusinessEventGenerator generator = new DefaultBusinessEventGenerator(getIdentifiable(xml, "valuationLevelOID"),
                cancelBookingOption == null ? null : CancelBookingOption.valueOf(cancelBookingOption), getNameData().getGlobalName(),
                getFinancialArea(), getTimeLevel(), type, getIdentifiable(xml, "transactionCurrencyOID"), this);
        generator.setAdditionalName(xml.getAttribute("additionalName"));
        if (type == DefaultBEType.SLAVE) {
            generator.setMasterCapable(getMaster());
        }
        List<GeneratedBlock> blocks = new ArrayList<>();
        for (LNElement blockElement : xml.getChildren("Block")) {
            List<BookingMonthContainer> months = new ArrayList<>();
            for (LNElement month : blockElement.getChildren("BookingMonth")) {
                months.add(new BookingMonthContainer(MonthFactory.createMonth(XMLUtil.getInteger(month, "month")), month.getAttribute("comment")));
            }
            // A block without a name attribute goes through Name.safeValueOf.
            GeneratedBlock block = new GeneratedBlock(Name.safeValueOf(blockElement.getAttribute("name")), months);
            for (LNElement row : blockElement.getChildren("Row")) {
                // Every row needs its debitCreditOrder attribute, which getXMLElement always
                // writes.
                GeneratedBlock.BookingRowParameter parameter = block.createParameterForBookingRowCreation()
                        .initialize(XMLUtil.getLong(row, "positionModelOID"), getIdentifiable(row, "accountOID"))
                        .setProfitCenter(getIdentifiable(row, "profitCenterOID"))
                        .setOriginalCounterBookingProfitCenter(getIdentifiable(row, "originalCounterBookingProfitCenterOID"))
                        .setTransactionType(getIdentifiable(row, "transactionTypeOID"))
                        .setLegalEntityPartnerItem(getIdentifiable(row, "legalEntityPartnerOID"))
                        .setGroup(row.getAttribute("group"))
                        .setRowDescription(row.getAttribute("description"))
                        .setDebitCreditOrder(XMLUtil.getInteger(row, "debitCreditOrder"));
                for (LNElement value : row.getChildren("Value")) {
                    parameter.addBookingValue(XMLUtil.getInteger(value, "column"), XMLUtil.getLong(value, "value"), value.getAttribute("comment"));
                }
                block.addBookingRow(parameter);
            }
            blocks.add(block);
        }
        generator.setBlocks(blocks);
        return generator;
    }

    @Nullable
    private static <T extends Identifiable> T getIdentifiable(LNElement element, String attributeName) {
        // An absent attribute gives null; a present one must resolve, or the restore context
        // throws.
        return XMLUtil.containsAttribute(element, attributeName) ? XMLRestoreContext.getIdentifiableThrowRuntimeException(element, attributeName) : null;
    }

    // ---------------------------------------------------------------------------------------------
    // persistence

    private Object getSlot(int slot, Transaction t) {
        // Shifts the slot by SUPER_FIELD_COUNT, so slot 0 is field index 10.
        return _ln_getChangeManager(t).getFieldValue(this, slot + SUPER_FIELD_COUNT, t);
    }

    private void setSlot(Object value, int slot, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, slot + SUPER_FIELD_COUNT, value, t);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_getFieldValue(index);
        }
        // Offsets 0 to 5 return the raw fields; anything beyond throws.
        switch (index - SUPER_FIELD_COUNT) {
        case DEFAULT_BE_TYPE_SLOT: return defaultBEType;
        case VALUATION_LEVEL_DELTA_SLOT: return valuationLevelDelta;
        case TRANSACTION_CURRENCY_SLOT: return transactionCurrency;
        case CANCEL_BOOKING_OPTION_SLOT: return cancelBookingOption;
        case ADDITIONAL_NAME_SLOT: return additionalName;
        case BLOCKS_SLOT: return blocks;
        default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < SUPER_FIELD_COUNT) {
            super._ln_setFieldValue(index, value);
            return;
        }
        // The only assignments of the six fields; the persistence layer delivers their values
        // through here.
        switch (index - SUPER_FIELD_COUNT) {
        case DEFAULT_BE_TYPE_SLOT: defaultBEType = (Integer) value; break;
        case VALUATION_LEVEL_DELTA_SLOT: valuationLevelDelta = (ValuationLevelDelta) value; break;
        case TRANSACTION_CURRENCY_SLOT: transactionCurrency = (TransactionCurrency) value; break;
        case CANCEL_BOOKING_OPTION_SLOT: cancelBookingOption = (Integer) value; break;
        case ADDITIONAL_NAME_SLOT: additionalName = (String) value; break;
        case BLOCKS_SLOT: blocks = (PersistentList<DefaultBusinessEventBlock>) value; break;
        default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Ten superclass fields plus six own fields, sixteen in all.
        return SUPER_FIELD_COUNT + FIELD_COUNT;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_getFieldName(index);
        }
        switch (index - SUPER_FIELD_COUNT) {
        case DEFAULT_BE_TYPE_SLOT: return "defaultBEType";
        case VALUATION_LEVEL_DELTA_SLOT: return "valuationLevelDelta";
        case TRANSACTION_CURRENCY_SLOT: return "transactionCurrency";
        case CANCEL_BOOKING_OPTION_SLOT: return "cancelBookingOption";
        case ADDITIONAL_NAME_SLOT: return "additionalName";
        case BLOCKS_SLOT: return "blocks";
        default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < SUPER_FIELD_COUNT) {
            return super._ln_isSwappedField(index);
        }
        // No own field is swapped; indexes from 16 on throw.
        if (index - SUPER_FIELD_COUNT < FIELD_COUNT) {
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /** Restores the event the journal's reading finds; its blocks are booked from {@link #generateUpdateContainer(LNElement)}. */
    public DefaultBusinessEvent(LNElement element) {
        super(element);
        Transaction t = Transaction.current();
        // Only type and an empty block list are set; the other slots stay null until the restored
        // data is booked. The description media document is restored under this event's OID.
        setSlot(DefaultBEType.valueOf(XMLUtil.getString(element, "defaultBEType")).ordinal(), DEFAULT_BE_TYPE_SLOT, t);
        setSlot(new PersistentArrayList<DefaultBusinessEventBlock>(), BLOCKS_SLOT, t);
        setPersistentMediaDocument(com.calnolio.identifiable.database.model.util.PersistentMediaDocument.fromXMLElement(element,
                "DescriptionMediaDocument", null, getObjectID()));
    }

    public DefaultBusinessEvent(LogConstructorElement ctor) {
        // These persistence constructors set no slot; they only pass the element to the
        // superclass.
        super(ctor);
    }

    public DefaultBusinessEvent(InstanceConstructorElement ctor) {
        super(ctor);
    }
}
