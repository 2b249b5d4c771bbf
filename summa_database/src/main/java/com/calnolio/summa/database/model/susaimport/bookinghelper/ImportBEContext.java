/*
 * Holds one translated SuSa business event and the generator that turns it into a stored business
 * event. The constructor derives the booking month, the financial-year start and the earlier
 * months of that year. It also prepares one empty block and a booking-row parameter that is reused
 * for every row. Callers add rows with addBooking, which always writes into the first generated
 * block, and may read existing values with loadValue. They then call produceEvent, which names the
 * generator and hands a new DefaultBusinessEvent and the generator to a caller-supplied action.
 */
package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 Remembers one single BusinessEvent;
 */
class ImportBEContext {

    /**
     * Source event, still needed for the transaction currency and the entries; all other values
     * are copied out in the constructor.
     */
    private final TranslatedSuSaDocument.BusinessEvent docuEvent;
    private final TimeLevel timeLevel;
    private final FinancialArea financialArea;
    private final ValuationLevelDelta valuationLevel;
    private final @Nullable String referenceNumber;
    private final @Nullable String referenceType;
    private final Month bookingMonth;
    private final Month financialYearStart;
    /**
     * Months of the financial year before the booking month, or null when the booking month does
     * not lie after the year start.
     */
    private final Period period;
    /**
     * Generator for the single business event; its first block receives every booking row.
     */
    private final DefaultBusinessEventGenerator generator;
    /**
     * One parameter object reused for every row. addBooking re-initialises and fills it before
     * adding it, so rows must be added one at a time.
     */
    private final GeneratedBlock.BookingRowParameter bookingRowParameter;

    ImportBEContext(TranslatedSuSaDocument.BusinessEvent docuEvent) {
        this.docuEvent = docuEvent;
        this.timeLevel = docuEvent.getTimeLevel();
        this.financialArea = docuEvent.getFinancialArea2();
        this.valuationLevel = docuEvent.getValuationLevelDelta();
        this.referenceNumber = docuEvent.getCategoryName();
        this.referenceType = docuEvent.getFolderName();
        // Only the year and month of the document date are kept; the day is dropped.
        this.bookingMonth = Month.create(docuEvent.getDate().getYear(), docuEvent.getDate().getMonth());
        // A booking month before the area's first month of the financial year belongs to a year
        // that began in the previous calendar year. With first month 4, a booking in month 2 of
        // year Y gives a start of month 4 of Y-1, and a booking in month 6 gives month 4 of Y.
        Month financialYearStart = bookingMonth.getMonthOfYear() < financialArea.getFirstMonthOfFinancialYear() ?
            Month.create(bookingMonth.getYear() - 1, financialArea.getFirstMonthOfFinancialYear()) :
            Month.create(bookingMonth.getYear(), financialArea.getFirstMonthOfFinancialYear());
        this.financialYearStart = financialYearStart;
        // The range runs from the year start to bookingMonth.createMonth(-1). It stays null unless
        // the booking month lies after the year start, for example when it is the first month of
        // the year.
        this.period = bookingMonth.after(financialYearStart) ? PeriodFactory.createMonthRange(financialYearStart, bookingMonth.createMonth(-1)) : null;
        // An empty reference yields Name.NIL, which produceEvent later replaces with an import
        // name.
        this.generator = new DefaultBusinessEventGenerator(valuationLevel,
            null,
            StringUtil.isEmpty(docuEvent.getReference()) ? Name.NIL : Name.safeValueOf(docuEvent.getReference()),
            financialArea,
            timeLevel,
            DefaultBEType.SUSA_IMPORT,
            docuEvent.getCurrency(),
            null);
        // Creates the block for the booking month and keeps its row parameter, so every later
        // addBooking fills rows for this block.
        this.bookingRowParameter = generator.createEmptyNewBlock(generator.getName(), Collections.singletonList(new BookingMonthContainer(bookingMonth))).createParameterForBookingRowCreation();
    }

    TransactionCurrency getTransactionCurrency() {
        return docuEvent.getCurrency();
    }

    TimeLevel getTimeLevel() {
        return this.timeLevel;
    }

    FinancialArea getFinancialArea() {
        return this.financialArea;
    }

    String getReferenceNumber() {
        return this.referenceNumber;
    }

    Month getBookingMonth() {
        return this.bookingMonth;
    }

    Month getFinancialYearStart() {
        return this.financialYearStart;
    }

    Period getPeriod() {
        return this.period;
    }

    public ValuationLevelDelta getValuationLevel() {
        return this.valuationLevel;
    }

    /**
     * True unless the first generated block reports hasNoBlocks. ImportBusinessEventCreator uses
     * this to choose between generating at once and keeping the context as a candidate.
     */
    boolean hasBlocks() {
        return !generator.getBlocks().get(0).hasNoBlocks();
    }

    /**
     * Writes this event's time level, valuation level and transaction type or types into the
     * caller's mutable key, then reads the value. The key is changed in place, so a caller reusing
     * it sees these settings afterwards.
     */
    final ValueArray loadValue(Identifiable pseudoTT, boolean forFlowValue, MutableValueKey valueKey) {
        valueKey.setTimeLevel(this.getTimeLevel());
        valueKey.setValuationLevel(this.getValuationLevel());
        // A null type is written as the fixed id -9999L, and a TransactionGroup contributes all
        // its transaction type OIDs. Any other Identifiable is rejected with a ClassCastException
        // naming its class.
        if (pseudoTT == null) {
            valueKey.setTransactionType(-9999L);
        } else if (pseudoTT instanceof TransactionType) {
            valueKey.setTransactionType(pseudoTT.getObjectID());
        } else if (pseudoTT instanceof TransactionGroup) {
            valueKey.setTransactionType(((TransactionGroup) pseudoTT).getTransactionTypeOIDs());
        } else {
            throw new ClassCastException(pseudoTT.getClass().getName());
        }

        return AccountValueAccessBridge.getValue(valueKey, forFlowValue);
    }

    /**
     * Adds one booking row with a single value to the first block. A zero value adds nothing, so
     * zero lines never create rows.
     */
    final void addBooking(Account account, ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartnerItem lepi, String taxCode, long bookingValue) {
        if (bookingValue == 0) {
            return;
        }
        GeneratedBlock block = generator.getBlocks().get(0);
        long positionModelOID = DefaultBusinessEvent.getPositionModelOID(account, false);

        // Resets the shared parameter with the account's position model OID before the row's
        // fields are set.
        bookingRowParameter.initialize(positionModelOID);

        bookingRowParameter.setAccount(account);
        // The profit center is set only when it differs from the default profit center of its own
        // financial area.
        if (!profitCenter.getFinancialArea().getDefaultProfitCenter().equals(profitCenter)) {
            bookingRowParameter.setProfitCenter(profitCenter);
        }

        // Fallback: Standard-Transaktionstyp, falls keiner angegeben und das Konto nicht die Standard-Kategorie hat
        if ((transactionType == null) && !Util.equals(account.getTransactionCategory(), SummaRoot.current().getTransactionTypeModel().getDefaultTransactionCategory())) {
            transactionType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
        }
        bookingRowParameter.setTransactionType(transactionType);

        bookingRowParameter.setLegalEntityPartnerItem(lepi);
        bookingRowParameter.setTransactionType(transactionType);
        // The tax code is stored as the row description.
        bookingRowParameter.setRowDescription(taxCode);

        // Index 0 is the single booking month given to the block in the constructor.
        bookingRowParameter.addBookingValue(0, bookingValue);
        block.addBookingRow(bookingRowParameter);
    }

    /**
     * Call after all addBooking calls. With a booking context, the master-capable setting, the
     * import name and any description document come from it. Without one, none of these is
     * applied, and an unnamed generator is called NO_NAME.
     */
    final void produceEvent(DataImportBookingContext dataImportBookingContext, @NotNull BiConsumer<DefaultBusinessEvent, DefaultBusinessEventGenerator> action) {
        if (dataImportBookingContext != null) {
            generator.setMasterCapable(dataImportBookingContext.getMasterCapable(this.financialArea, this.referenceNumber, this.referenceType));
        }
        DefaultBusinessEvent be = new DefaultBusinessEvent(this.getTimeLevel(), this.getFinancialArea(), DefaultBEType.SUSA_IMPORT);
        Name name = generator.getName();
        // Only a NIL name, from an empty document reference, is replaced; a non-empty reference
        // keeps its name.
        if (name.isNIL()) {
            name = dataImportBookingContext == null ? Name.valueOf("NO_NAME") : dataImportBookingContext.getImportName(this.financialArea, this.referenceNumber, this.referenceType);
        }
        generator.setName(name);
        if (dataImportBookingContext != null) {
            PersistentMediaDocument document = dataImportBookingContext.getPersistentDescriptionDocument();
            if (document != null) {
                be.setDescriptionMediaDocument(document);
            }
        }
        // The action decides whether the event is stored now or only collected, as chosen in
        // ImportBusinessEventCreator.generate.
        action.accept(be, generator);
    }

    List<TranslatedSuSaDocument.Entry> getEntries() {
        return docuEvent.getEntries();
    }
}
