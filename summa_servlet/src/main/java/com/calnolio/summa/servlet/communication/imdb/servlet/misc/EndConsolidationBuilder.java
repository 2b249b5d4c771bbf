/*
 * Creates the data container for a final consolidation event. It covers one booking month and
 * contains one booking row per bookable account, booked legal entity partner and transaction group
 * whose cumulative value is non-zero, and each row books the negated value. Account values are
 * read through AccountValueAccessBridge with a key built from a template key. Amounts that an
 * earlier final consolidation event already booked up to that month are subtracted before the row
 * is created. collectPreviousBookings gathers those amounts into a BookingValueMap keyed by
 * account, transaction group and partner.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.wizard.FinalConsolidationWizardConfig;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;

class EndConsolidationBuilder {
    /**
     * Works in a fixed order: create the generator and an empty block, collect earlier bookings,
     * build the template key, add a row for each non-zero remaining value, complete the block, and
     * convert the generator into a container.
     */
    @SuppressWarnings("unchecked")
    static DefaultBEContainer buildEndConsolidationContainer(
            Name timeLevelText,
            FinancialArea consolidatable,
            TimeLevel timeLevel,
            ValuationLevelDelta valuationLevelDelta,
            DefaultBEType defaultBeType,
            CancelBookingOption cancelBookingOption,
            TransactionCurrency transactionCurrency,
            FinalConsolidationWizardConfig configuration,
            DefaultBusinessEvent finalConsolidationEvent
    ) {
        Month finalConsolidationMonth = configuration.getMonth();
        // The block gets exactly one month container, so every booking row writes its value at
        // month index 0.
        List<BookingMonthContainer> bookingMonthContainers = new ArrayList<>(1);
        bookingMonthContainers.add(new BookingMonthContainer(finalConsolidationMonth));
        DefaultBusinessEventGenerator generator = new DefaultBusinessEventGenerator(
                valuationLevelDelta,
                cancelBookingOption,
                timeLevelText,
                consolidatable,
                timeLevel,
                defaultBeType,
                transactionCurrency,
                null
        );

        GeneratedBlock generatedBlock = generator.createEmptyNewBlock(timeLevelText, bookingMonthContainers);
        // Null when there is no earlier event or when collectPreviousBookings gives up. In both
        // cases nothing is subtracted below.
        BookingValueMap previousBookingValueMap = collectPreviousBookings(finalConsolidationEvent, finalConsolidationMonth);
        // Fields shared by every value lookup are set once here and frozen into accountValueKey.
        // Because resetFields clears the holder on each pass, the loop copies these fields back
        // from that key.
        AccountValueKey.ParameterHolder accountValueKeyPh = new AccountValueKey.ParameterHolder();
        accountValueKeyPh.setConsolidatableOID(consolidatable.getObjectID());
        accountValueKeyPh.setTimeLevelOID(timeLevel.getObjectID());
        accountValueKeyPh.setValuationLevelOID(configuration.getBaseValuationLevel().getObjectID());
        accountValueKeyPh.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID());
        accountValueKeyPh.setDisplayCurrencyOID(transactionCurrency.getDisplayCurrency().getObjectID());
        // Fixed object IDs for the year-to-date setting, the partner provider and the transaction
        // types. The loop replaces the partner provider for each partner, and replaces the
        // transaction types when the category has several groups.
        accountValueKeyPh.setYearToDateOID(4001L);
        accountValueKeyPh.setLegalEntityPartnerValueProviderOID(4203L);
        accountValueKeyPh.setTransactionTypeOIDs(new long[] {-9999L});
        AccountValueKey accountValueKey = AccountValueKey.create(accountValueKeyPh);

        GeneralLedger generalLedger = consolidatable.getGeneralLedger();
        Iterator<?> iterator = AccountUtil.getAllBookableAccounts(new FinancialPositionModel[] {generalLedger});
        while (iterator.hasNext()) {
            BookableAccount account = (BookableAccount) iterator.next();
            TransactionCategory transactionCategory = account.getTransactionCategory();
            List<TransactionGroup> transactionGroups = transactionCategory.getTransactionGroups();
            // With a single group, the template's transaction types are used, so that group's
            // lookup is not narrowed by type.
            boolean onlyValuesOfTransactionCategoryGroup = transactionCategory.getTransactionGroups().size() > 1;

            // we have to consider all legal entity partners for which at least one booking was created
            Set<LegalEntityPartnerItem> partnerItems = (Set<LegalEntityPartnerItem>) (Set<?>) account.getBookedLegalEntityPartnerItems(timeLevel, consolidatable);
            // Every partner is paired with every transaction group of the account's category,
            // giving partners × groups lookups per account.
            for (LegalEntityPartnerItem partnerItem : partnerItems) {
                for (TransactionGroup transactionGroup : transactionGroups) {
                    accountValueKeyPh.resetFields();
                    accountValueKeyPh.setValueHolderOID(account.getObjectID());
                    accountValueKeyPh.setConsolidatableOID(accountValueKey.getConsolidatableOID());
                    accountValueKeyPh.setTimeLevelOID(accountValueKey.getTimeLevelOID());
                    accountValueKeyPh.setValuationLevelOID(accountValueKey.getValuationLevelOID());
                    accountValueKeyPh.setTransactionCurrencyOID(accountValueKey.getTransactionCurrencyOID());
                    accountValueKeyPh.setDisplayCurrencyOID(accountValueKey.getDisplayCurrencyOID());
                    accountValueKeyPh.setYearToDateOID(accountValueKey.getYearToDateOID());
                    // The partner item's own OID replaces the template's fixed provider OID, so
                    // each lookup is limited to one partner.
                    accountValueKeyPh.setLegalEntityPartnerValueProviderOID(partnerItem.getObjectID());
                    accountValueKeyPh.setTransactionTypeOIDs(onlyValuesOfTransactionCategoryGroup ? transactionGroup.getTransactionTypeOIDs() : accountValueKey.getTransactionTypeOIDs());

                    // Reads the value for the consolidation month from the value object returned
                    // for this account, partner and type selection.
                    long valueForCancellation = AccountValueAccessBridge.getValue(AccountValueKey.create(accountValueKeyPh))
                                                                        .getValue(finalConsolidationMonth, (byte) 25);

                    // Substract any booking value for the same account and booking group from earlier events
                    if (previousBookingValueMap != null) {
                        // Keys match those written by collectPreviousBookings: account OID,
                        // transaction group OID, partner OID.
                        valueForCancellation -= previousBookingValueMap.get(account.getObjectID(), transactionGroup.getObjectID(), partnerItem.getObjectID());
                    }
                    // If earlier events already booked the whole value, the remainder is 0 and no
                    // row is created.
                    if (valueForCancellation != 0L) {
                        GeneratedBlock.BookingRowParameter bookingRowParameter = generatedBlock.createParameterForBookingRowCreation();
                        bookingRowParameter.initialize(DefaultBusinessEvent.getPositionModelOID(account), account);
                        bookingRowParameter.setTransactionType(transactionGroup.getEndConsolidationTransactionType());
                        bookingRowParameter.setLegalEntityPartnerItem(partnerItem);
                        // Books the opposite sign. For example, a value of 500 with 200 booked
                        // earlier leaves 300, so -300 is booked in month index 0.
                        bookingRowParameter.addBookingValue(0, -valueForCancellation);
                        generatedBlock.addBookingRow(bookingRowParameter);
                    }
                }
            }
        }
        // Runs once, after all rows have been added and before the generator is converted into the
        // returned container.
        DefaultBusinessEvent.completeGeneratedBlockCreation(generatedBlock);
        return generator.toContainer(true);
    }

    /**
     * Maps a booked transaction type to its transaction group OID so that earlier bookings line up
     * with the groups used in the main loop. A null type, or the type with OID 1501, falls back to
     * the default group of the account's transaction category; any other type is loaded and its
     * group is returned.
     */
    private static long getTransactionGroupOID(Account account, IdentifiableView transactionType) {
        if (transactionType == null || transactionType.getObjectID() == 1501L) {
            return account.getTransactionCategory().getDefaultTransactionGroup().getObjectID();
        }
        IdentifiableManager identifiableManager = IdentifiableManager.current();
        return ((TransactionType) identifiableManager.getIdentifiableThrowRuntimeException(transactionType.getObjectID())).getTransactionGroup().getObjectID();
    }

    @SuppressWarnings("unchecked")
    private static BookingValueMap collectPreviousBookings(BusinessEvent previousEvent, Month finalConsolidationMonth) {
        if (previousEvent == null) {
            return null;
        }
        BookingValueMap map = new BookingValueMap();
        DefaultBEContainer defaultBeContainer = (DefaultBEContainer) (Object) previousEvent.generateDataContainer();
        List<BlockContainer> blockContainers = (List<BlockContainer>) (List<?>) defaultBeContainer.getBlockContainers();
        for (BlockContainer blockContainer : blockContainers) {
            List<BookingMonthContainer> bookingMonthContainers = blockContainer.getBookingMonthContainers();
            List<Integer> indexOfInterestingBookings = new ArrayList<>();
            // Records positions rather than months, because each row stores its values by the same
            // index as the block's month containers.
            for (int i = 0; i < bookingMonthContainers.size(); i++) {
                if (bookingMonthContainers.get(i).getMonth().compareTo(finalConsolidationMonth) <= 0) {
                    indexOfInterestingBookings.add(i);
                }
            }

            // A block lying entirely after the final consolidation month discards all previous bookings
            if (indexOfInterestingBookings.isEmpty()) {
                return null;
            }

            // Sub-block keys are ignored; only the rows inside each sub-block are read.
            Collection<SubBlock> subBlocks = blockContainer.getSubBlockMap().values();
            for (SubBlock subBlock : subBlocks) {
                List<Row> rows = (List<Row>) (List<?>) subBlock.getRows();
                for (Row row : rows) {
                    for (int indexToConsider = 0; indexToConsider < indexOfInterestingBookings.size(); indexToConsider++) {
                        BookingValueContainer bookingValueContainer = row.getBookingValueContainerAt(indexOfInterestingBookings.get(indexToConsider));

                        // Missing containers and zero values are skipped, so they never create map
                        // entries.
                        if (bookingValueContainer != null && bookingValueContainer.getValue() != 0L) {
                            IdentifiableManager identifiableManager = IdentifiableManager.current();
                            // The account is loaded so that getTransactionGroupOID can reach its
                            // transaction category for the default group.
                            Account account = (Account) identifiableManager.getIdentifiableThrowRuntimeException(row.getAccount().getObjectID());
                            long accountOID = account.getObjectID();
                            // Rows without a partner item are recorded under the default legal
                            // entity partner.
                                LegalEntityPartnerItemTreeDataNode legalEntityPartnerItemTreeDataNode = row.getLegalEntityPartnerItem();
                                LegalEntityPartnerItem placeholderPartner = SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner();
                                long partnerOID = legalEntityPartnerItemTreeDataNode != null ? legalEntityPartnerItemTreeDataNode.getObjectID() : placeholderPartner.getObjectID();
                                long transactionGroupOID = getTransactionGroupOID(account, row.getTransactionType());
                                long value = bookingValueContainer.getValue();
                                // Repeated hits on the same account, group and partner accumulate,
                                // whether they come from several months or several rows.
                                map.add(accountOID, transactionGroupOID, partnerOID, value);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Running totals keyed by account, transaction group and legal entity partner OIDs.
     */
    private static final class BookingValueMap {
        final Map<String, Long> values = new HashMap<>();

        void add(long accountOID, long bookingGroupOID, long legalEntitypartner, long value) {
            String key = key(accountOID, bookingGroupOID, legalEntitypartner);
            long sum = values.getOrDefault(key, 0L);
            values.put(key, sum + value);
        }

        /**
         * A key that was never added reads as 0, so the caller's subtraction leaves the value
         * unchanged.
         */
        long get(long accountOID, long bookingGroupOID, long legalEntitypartner) {
            String key = key(accountOID, bookingGroupOID, legalEntitypartner);
            return values.getOrDefault(key, 0L);
        }

        /**
         * The separator keeps keys apart: (1, 23, 5) gives "1|23|5" and (12, 3, 5) gives "12|3|5",
         * whereas plain concatenation would make both "1235".
         */
        String key(long accountOID, long bookingGroupOID, long legalEntitypartner) {
            return accountOID + "|" + bookingGroupOID + "|" + legalEntitypartner;
        }
    }
}
