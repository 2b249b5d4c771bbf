/*
 * Checks one generated booking row at a time against the financial area it is booked into, and
 * collects problems as German user messages. The callers set the area name and block index first.
 * Each validateRow call then clears one shared message list, adds an entry for each failed check
 * (account, position model, transaction type, profit center, partner, historical exchange rates)
 * and returns that same list. Some rules are not reported as messages but throw an exception: a
 * DEBIT or CREDIT account in the wrong block, or an unsupported FinancialArea subtype.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.BookingRow;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.PositionModelUtil;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeData;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.num.Int32;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

/**
 * Holds mutable per-call state: the message list, area name and block index. An instance therefore
 * validates one row at a time, and its returned list is only valid until the next validateRow
 * call.
 */
final class BookingRowValidationHelper {

    /**
     * Built once per helper from the area's general ledger, so validateAccount does not query the
     * ledger structure again for every row.
     */
    private final FinancialAreaRelevantPositionModelsManager positionModelsManager;

    private final DefaultBEType businessEventType;

    private final FinancialArea financialArea;

    /**
     * Reused across calls. validateRow clears it and returns this instance, so a caller that keeps
     * the result must copy it before validating the next row.
     */
    private final List<UIUnicodeData<?, ?>> messages;

    /**
     * Used by nearly every message and by the wrong-block exception. It must be set with
     * setAreaName before validateRow, or those messages carry a null parameter.
     */
    private NameData<?> areaName;

    /**
     * Chooses between the two message variants: with the block number, or naming only area and
     * row.
     */
    private final boolean includeBlockIndex;

    /**
     * Stored one-based for display, and null until setBlockIndex is called.
     */
    private Int32 blockIndex;

    /**
     * The position-model lookup is built eagerly here, so the area must already have a general
     * ledger at construction time.
     */
    BookingRowValidationHelper(DefaultBEType businessEventType, FinancialArea financialArea, boolean includeBlockIndex) {
        this.positionModelsManager = new FinancialAreaRelevantPositionModelsManager(financialArea);
        this.messages = new ArrayList<>();
        this.businessEventType = businessEventType;
        this.financialArea = financialArea;
        this.includeBlockIndex = includeBlockIndex;
    }

    /**
     * @return List of validation messages, never {@code null}
     */
    List<UIUnicodeData<?, ?>> validateRow(
            BookingRow bookingRow,
            int rowIndex,
            long positionModelId,
            GeneratedBlock generatedBlock,
            DefaultBusinessEventGenerator beGenerator) {

        Account account = bookingRow.getAccount();

        // Drops the previous row's messages, because the same list object is handed back on every
        // call.
        messages.clear();

        // Without an account no other check can run, since all of them read the account or its
        // position model. The row then reports only the missing account.
        if (account == null) {
            messages.add(accountMissingMessage(rowIndex));
            return messages;
        }

        validateAccount(account, rowIndex);

        // May throw instead of adding a message, which aborts the rest of this row's checks.
        validatePositionModel(account, positionModelId);

        TransactionType transactionType = bookingRow.getTransactionType();

        // Transaction types are not checked for Excel planning, or for rows that hold no value at
        // all.
        if (!isExcelPlanning() && bookingRow.isAnyValue()) {
            validateTransactionType(account, transactionType, rowIndex);
        }

        ProfitCenter profitCenter = bookingRow.getUsedProfitCenter();

        if (profitCenter != null) {
            validateProfitCenter(profitCenter, rowIndex);
        }

        LegalEntityPartnerItem partner = bookingRow.getLegalEntityPartnerItem();

        // A partner of the query kind is never allowed in a booking row. Any other partner, or
        // none, passes.
        if (partner != null && partner.isQuery()) {
            messages.add(partnerQueryMessage(rowIndex));
        }

        validateExchangeRates(bookingRow, rowIndex, generatedBlock, beGenerator);

        return messages;
    }

    void setAreaName(@NotNull NameData areaName) {
        this.areaName = areaName;
    }

    /**
     * Converts the zero-based index to the one-based number shown in messages. For example, block
     * 0 is displayed as 1. Negative input throws at once rather than producing block 0 or less.
     */
    void setBlockIndex(int blockIndex) {
        if (blockIndex < 0) {
            throw new IllegalArgumentException("snh: blockIndex < 0");
        }

        this.blockIndex = Int32.valueOf(blockIndex + 1);
    }

    /**
     * Every message builder below follows the same pattern. With includeBlockIndex the block is an
     * extra parameter %2 and the later placeholders shift by one; without it the block is left
     * out.
     */
    private @NotNull UIText accountMissingMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Der Bereich '%1' im Block '%2' enthält in der Zeile '%3' kein Konto!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .build();
        } else {
            return UIText.textDE("Der Bereich '%1' enthält in der Zeile '%2' kein Konto!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .build();
        }
    }

    private @NotNull UIText partnerQueryMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Im Bereich '%1' im Block '%2' darf in der Zeile '%3' kein Partner vom Typ 'Wertabfrage' verwendet werden!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .build();
        } else {
            return UIText.textDE("Im Bereich '%1' darf in der Zeile '%2' kein Partner vom Typ 'Wertabfrage' verwendet werden!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .build();
        }
    }

    /**
     * The financial area's own name is the last parameter, so the message says which area the
     * profit center should belong to.
     */
    private @NotNull UIText wrongCostCenterMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Im Bereich '%1' im Block '%2' in der Zeile '%3' wurde die falsche Kostenstelle für den Buchungskreis '%4' angegeben!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", financialArea.getNameData())
                    .build();
        } else {
            return UIText.textDE("Im Bereich '%1' in der Zeile '%2' wurde die falsche Kostenstelle für den Buchungskreis '%3' angegeben!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", financialArea.getNameData())
                    .build();
        }
    }

    private @NotNull UIText wrongConsolidationUnitMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Im Bereich '%1' im Block '%2' in der Zeile '%3' wurde die falsche Konsolidierungseinheit für den Konsolidierungskreis '%4' angegeben!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", financialArea.getNameData())
                    .build();
        } else {
            return UIText.textDE("Im Bereich '%1' in der Zeile '%2' wurde die falsche Konsolidierungseinheit für den Konsolidierungskreis '%3' angegeben!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", financialArea.getNameData())
                    .build();
        }
    }

    /**
     * Names the account's expected transaction category, so the user can pick a type from it.
     */
    private @NotNull UIText wrongMovementTypeMessage(int rowIndex, TransactionCategory expectedTransactionCategory) {
        if (includeBlockIndex) {
            return UIText.textDE("Im Bereich '%1' im Block '%2' wurde in der Zeile '%3' die falsche Bewegungsart angegeben. Bitte wählen Sie eine Bewegungsart aus der Bewegungsartenkategorie '%4'!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", expectedTransactionCategory.getNameData())
                    .build();
        } else {
            return UIText.textDE("Im Bereich '%1' wurde in der Zeile '%2' die falsche Bewegungsart angegeben. Bitte wählen Sie eine Bewegungsart aus der Bewegungsartenkategorie '%3'!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", expectedTransactionCategory.getNameData())
                    .build();
        }
    }

    private @NotNull UIText movementTypeRequiredMessage(int rowIndex, Account account) {
        if (includeBlockIndex) {
            return UIText.textDE("Im Bereich '%1' im Block '%2' muss in der Zeile '%3' für das Konto '%4' eine Bewegungsart gewählt werden!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", account.getNameData())
                    .build();
        } else {
            return UIText.textDE("Im Bereich '%1' muss in der Zeile '%2' für das Konto '%3' eine Bewegungsart gewählt werden!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", account.getNameData())
                    .build();
        }
    }

    /**
     * An account passes if its position model's ID is among the IDs collected for this area.
     * Otherwise the message wording depends on whether the area is an accounting area or a
     * consolidation area, and any other FinancialArea subtype throws.
     */
    private void validateAccount(Account account, int rowIndex) {
        if (positionModelsManager.containsPositionModel(account)) {
            return;
        }

        if (financialArea instanceof AccountingArea) {
            messages.add(accountNotInLedgerMessage(rowIndex));
            return;

        } else if (financialArea instanceof ConsolidationArea) {
            messages.add(accountNotInConsolidationLedgerMessage(rowIndex));
            return;
        } else {
            throw new IllegalArgumentException("snh: unexpected FinancialArea!");
        }
    }

    private @NotNull UIText accountNotInLedgerMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Der Bereich '%1' im Block '%2' enthält in der Zeile '%3' ein Konto, das weder im Hauptbuch des Buchungskreises '%4' noch im zugeordneten Nebenbuch oder in einem Statistikbuch existiert!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", financialArea.getNameData())
                    .build();
        } else {
            return UIText.textDE("Der Bereich '%1' enthält in der Zeile '%2' ein Konto, das weder im Hauptbuch des Buchungskreises '%3' noch im zugeordneten Nebenbuch oder in einem Statistikbuch existiert!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", financialArea.getNameData())
                    .build();
        }
    }

    private @NotNull UIText accountNotInConsolidationLedgerMessage(int rowIndex) {
        if (includeBlockIndex) {
            return UIText.textDE("Der Bereich '%1' im Block '%2' enthält in der Zeile '%3' ein Konto, das weder im Hauptbuch des Konsolidierungskreises '%4' noch im zugeordneten Nebenbuch oder in einem Statistikbuch existiert!")
                    .param("%1", areaName)
                    .param("%2", blockIndex)
                    .param("%3", rowIndex)
                    .param("%4", financialArea.getNameData())
                    .build();
        } else {
            return UIText.textDE("Der Bereich '%1' enthält in der Zeile '%2' ein Konto, das weder im Hauptbuch des Konsolidierungskreises '%3' noch im zugeordneten Nebenbuch oder in einem Statistikbuch existiert!")
                    .param("%1", areaName)
                    .param("%2", rowIndex)
                    .param("%3", financialArea.getNameData())
                    .build();
        }
    }

    /**
     * Only user-defined, non-technical transaction currencies are checked. For those, every
     * historical rate fixed in any month must target a display currency of an active conversion
     * from the transaction currency.
     */
    private void validateExchangeRates(
            BookingRow bookingRow,
            int rowIndex,
            GeneratedBlock generatedBlock,
            DefaultBusinessEventGenerator beGenerator) {

        TransactionCurrency transactionCurrency = beGenerator.getTransactionCurrency();
        // Other currencies return without adding anything, so their historical rates are never
        // inspected.
        if (!transactionCurrency.isUserDefinedTransactionCurrency()
                || transactionCurrency.isTechnicalTransactionCurrency()) {

            return;
        }

        // Collects the object IDs of the target display currencies. The keys of each month's
        // historical-rate map are compared against these IDs.
        Set<Long> allowedCurrencies = financialArea.getCurrencySupport()
                .getActiveCurrencyConversionsBySource(transactionCurrency).stream()
                .map(currencyConversion -> currencyConversion.getDisplayCurrency().getObjectID())
                .collect(Collectors.toSet());

        // A LinkedHashSet records each bad month only once, in the order the booking values are
        // visited.
        Set<Integer> incorrectMonthIndexes = new LinkedHashSet<>();

        // For each month, stops at its first disallowed rate, because one bad rate is enough to
        // flag that month. For example, allowed {7, 9} and a month with rates {7, 12, 15} flags
        // the month as soon as 12 is seen.
        bookingRow.getBookingValues().forEach((monthIndex, bookingValueContainer) -> {
            for (Long historicalRateOID : bookingValueContainer.getHistoricalRates().keySet()) {
                if (!allowedCurrencies.contains(historicalRateOID)) {
                    incorrectMonthIndexes.add(monthIndex);
                    break;
                }
            }
        });

        if (!incorrectMonthIndexes.isEmpty()) {
            List<BookingMonthContainer> bookingMonthContainers = generatedBlock.getBookingMonthContainers();

            // The month index is used directly as a position in the block's month containers.
            // Month index 3, for example, takes the name of the fourth container.
            List<String> incorrectMonthNames = incorrectMonthIndexes.stream()
                    .map(monthIndex -> bookingMonthContainers.get(monthIndex).getMonth().getName())
                    .collect(Collectors.toList());

            // Unlike the other messages, this one always includes the block number, whichever
            // includeBlockIndex is set. It lists the months as a single text in the form produced
            // by List.toString, such as "[Jan, Mar]".
            UIText message = UIText.textDE("Subblock '%1' in Block %2 Zeile %3 (Konto: %4) enthält fehlerhafte historische Kursfixierungen in folgenden Monaten: %5")
                    .param("%1", areaName.getGlobalName())
                    .param("%2", blockIndex.longValue())
                    .param("%3", rowIndex)
                    .param("%4", bookingRow.getAccount().getName_2())
                    .param("%5", Text.valueOf(incorrectMonthNames.toString()))
                    .build();

            messages.add(message);
        }
    }

    /**
     * The check depends on the account's ledger kind. Accounts outside a non-statistic general
     * ledger or a sub-ledger must belong to the block's own position model. Accounts inside one of
     * those must sit in the fixed debit or credit block that matches their DebitCreditType, and a
     * mismatch throws.
     */
    private void validatePositionModel(Account account, long positionModelId) {
        FinancialPositionModel positionModel = account.getPositionModel();
        PositionModelType positionModelType = positionModel.getPositionModelType();
        // The block ID can be negative, so its absolute value is compared with the account's
        // position model ID. For example, -42 and 42 refer to the same position model 42.
        long absolutePositionModelId = Math.abs(positionModelId);

        // Because && binds tighter than ||, this reads as "not (non-statistic general ledger, or
        // sub-ledger)". Statistic books and all other position model types therefore take this
        // first branch.
        if (!(positionModelType == PositionModelType.General_Ledger
                && !((GeneralLedger) positionModel).isStatisticBook() || positionModelType == PositionModelType.Sub_Ledger)) {

            if (account.getPositionModel().getObjectID() != absolutePositionModelId) {
                messages.add(
                        UIText.textDE("Das Konto '%1' ist dem Arbeitsbereich '%2' nicht zugeordnet!")
                                .param("%1", account.getNameData())
                                .param("%2", areaName)
                                .build());
            }
            return;

        } else {

            // For ledger accounts the block is identified by a fixed ID instead of the position
            // model. It is positive normally and negated when DefaultBusinessEvent.isAutoComplete
            // is true for the given ID.
            DebitCreditType debitCreditType = account.getDebitCreditType();

            switch (debitCreditType) {
                case DEBIT: {
                    // A DEBIT account is accepted only with -1717 when isAutoComplete reports
                    // true, or with 1717 when it reports false. Any other block ID throws.
                    if (DefaultBusinessEvent.isAutoComplete(positionModelId) && positionModelId != -1717L
                            || !DefaultBusinessEvent.isAutoComplete(positionModelId) && positionModelId != 1717L) {
                        throwAccountInWrongBlock(account.getNameData(), areaName);
                    }
                    break;
                }
                case CREDIT: {
                    // The same rule for CREDIT accounts, with -1818 and 1818.
                    if (DefaultBusinessEvent.isAutoComplete(positionModelId) && positionModelId != -1818L
                            || !DefaultBusinessEvent.isAutoComplete(positionModelId) && positionModelId != 1818L) {
                        throwAccountInWrongBlock(account.getNameData(), areaName);
                    }
                    break;
                }
                default: {
                    // Should not happen
                    throw new IllegalStateException("BookingRowValidationHelper.validatePositionModel: " +
                            "The account [" + account.getNameData()
                            .format(BaseLocaleManager.getDataFormatContext())
                            .stringValue() + "] is neither DEBIT or CREDIT. It shouldn't happen");
                }
            }
        }
    }

    /**
     * Throws instead of adding a message, so validateRow ends here and the messages gathered so
     * far for this row are not returned.
     */
    private void throwAccountInWrongBlock(NameData accountNameData, NameData areaNameData) {
        final DataFormatContext dataFormatContext = BaseLocaleManager.getDataFormatContext();
        throw new IllegalStateException("BookingRowValidationHelper.validatePositionModel: " +
                "The account [" + accountNameData.format(dataFormatContext).stringValue() + "]" +
                " is contained in the wrong block[" + areaNameData.format(dataFormatContext).stringValue() + "]!");

    }

    /**
     * If a transaction type is given, it must belong to the account's transaction category. If
     * none is given, a type is required unless the category's object ID is 1510.
     */
    private void validateTransactionType(Account account, TransactionType transactionType, int rowIndex) {
        TransactionCategory transactionCategory = account.getTransactionCategory();
        if (transactionType != null) {
            if (!transactionCategory.containsTransactionType(transactionType)) {
                messages.add(wrongMovementTypeMessage(rowIndex, transactionCategory));
            }
        } else {
            if (transactionCategory.getObjectID() != 1510L) {
                messages.add(movementTypeRequiredMessage(rowIndex, account));
            }
        }
    }

    /**
     * A profit center passes only if it belongs to this exact financial area. The message wording
     * depends on the area's subtype, and any other subtype throws.
     */
    private void validateProfitCenter(ProfitCenter profitCenter, int rowIndex) {
        if (financialArea.equals(profitCenter.getFinancialArea())) {
            return;
        }
        if (financialArea instanceof AccountingArea) {
            messages.add(wrongCostCenterMessage(rowIndex));
        } else if (financialArea instanceof ConsolidationArea) {
            messages.add(wrongConsolidationUnitMessage(rowIndex));
        } else {
            throw new IllegalArgumentException("snh: unexpected FinanacialArea!");
        }
    }

    private boolean isExcelPlanning() {
        return businessEventType == DefaultBEType.EXCEL_PLANNNING;
    }

    /**
     * Collects the object IDs of the surrounding ledger and all statistic books of a {@link FinancialArea}'s
     * {@link GeneralLedger}.
     */
    private static class FinancialAreaRelevantPositionModelsManager {

        /**
         * Holds the IDs returned by
         * PositionModelUtil.retrieveSurroundingLedgerAndAllStatisticBookOIDs for the area's
         * general ledger. Membership in it is the only test validateAccount applies.
         */
        private final Collection<Long> objectIds;

        private FinancialAreaRelevantPositionModelsManager(FinancialArea financialArea) {
            Collection<Long> surroundingLedgerAndAllStatisticBookOIDs = PositionModelUtil.retrieveSurroundingLedgerAndAllStatisticBookOIDs(financialArea.getGeneralLedger().getObjectID());
            this.objectIds = surroundingLedgerAndAllStatisticBookOIDs;
        }

        /**
         * Compares only the account's position model ID, not the account itself, so every account
         * of an included position model passes.
         */
        private boolean containsPositionModel(Account account) {
            FinancialPositionModel positionModel = account.getPositionModel();
            long positionModelId = positionModel.getObjectID();
            return objectIds.contains(positionModelId);
        }
    }
}
