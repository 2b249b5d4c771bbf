/*
 * Turns a list of posting descriptions into stored default business events and reports key paths
 * of each event created. The public entry checks its input and builds a naming function.
 * createPostingEvents resolves every object that an entry references, derives the transaction
 * currency through resolveCurrency and hands everything to PostingCreator. toPostingResponse then
 * reads the first booking row of each event's first generated block. Argument errors are raised as
 * IllegalArgumentException and rethrown through unwrapException, which returns the same instance.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.lisa.util.ValidationUtil;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.PostingCreator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.BookingRow;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.communication.servlet.imdb.PostingServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingResponse;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PostingServletImpl extends AbstractIMDBServlet implements PostingServlet {

    /**
     * Returns an empty immutable set without touching the model when the list is empty. Otherwise
     * each entry yields one event of type SLAVE, with the object at slaveOID as its master.
     * Responses are collected with toSet, so two equal responses appear only once.
     */
    @NotNull
    @Override
    public Set<PostingResponse> createPostingsForDataTransfer(@NotNull List<@NotNull PostingInfo> postingInfos,
                                                              @NotNull URIPath slaveOID) {
        // Validation sits in its own try, so only these checks, and not the posting work below,
        // route their IllegalArgumentException through unwrapException.
        try {
            ValidationUtil.requireNonNull(postingInfos, "Posting information must not be null!");
            ValidationUtil.requireNonNil(slaveOID, "You must provide a master!");
            if (postingInfos.isEmpty()) {
                return Set.of();
            }
        } catch (IllegalArgumentException e) {
            throw unwrapException(e);
        }

        // Names each posting by filling the pattern "%1 - %2" with a fixed German label and the
        // name data of the entry's consolidation unit. The unit is looked up again here, apart
        // from the lookup in createPostingEvents.
        Function<PostingInfo, Name> nameFunction = postingInfo -> {
            ConsolidationUnit consolidationUnit = IdentifiableUtil.getIdentifiable(ConsolidationUnit.class,
                                                                                   postingInfo.getFinancialUnit());
            NameData nameData = consolidationUnit.getNameData();

            return UIName.nameGlobal("%1 - %2")
                         .param("%1", (Data) UIName.DE("Datenimport"))
                         .param("%2", nameData)
                         .build()
                         .translateToName();
        };

        Set<DefaultBusinessEvent> defaultBusinessEvents = createPostingEvents(postingInfos, DefaultBEType.SLAVE,
                                                                              nameFunction, slaveOID);
        return defaultBusinessEvents.stream()
                                    .map(PostingServletImpl::toPostingResponse)
                                    .collect(Collectors.toSet());
    }

    /**
     * Handles entries in list order, creates one event per entry and collects the events in a
     * HashSet. Every lookup for an entry runs before its posting rows are checked, so a missing
     * referenced object is reported before a null or null-containing row list. masterOID is
     * resolved with the nullable lookup on each pass, so a nil path gives a null master to every
     * entry.
     */
    @NotNull
    private Set<DefaultBusinessEvent> createPostingEvents(@NotNull List<PostingInfo> postingInfos,
                                                          @NotNull DefaultBEType defaultBEType,
                                                          @NotNull Function<PostingInfo, Name> name,
                                                          @NotNull URIPath masterOID) {
        Set<DefaultBusinessEvent> resultDefaultBusinessEvents = new HashSet<>();
        for (PostingInfo info : postingInfos) {
            List postingRows = info.getPostingRows();
            ValuationLevelDelta adjustment = IdentifiableUtil.getIdentifiable(ValuationLevelDelta.class,
                                                                              info.getAdjustmentLevel());

            TimeLevel dataLevel = IdentifiableUtil.getIdentifiable(TimeLevel.class, info.getDataLevel());

            ConsolidationUnit consolidationUnit = IdentifiableUtil.getIdentifiable(ConsolidationUnit.class,
                                                                                   info.getFinancialUnit());
            ConsolidationArea financialArea = consolidationUnit.getConsolidationArea();

            JournalFolder parentFolder = IdentifiableUtil.getIdentifiable(JournalFolder.class,
                                                                          info.getParentFolder());

            MasterCapable master = IdentifiableUtil.getNullableIdentifiable(MasterCapable.class,
                                                                            masterOID);

            // The display currency is optional: a null here becomes a null transaction currency
            // passed to createPosting.
            DisplayCurrency displayCurrency = IdentifiableUtil.getNullableIdentifiable(DisplayCurrency.class,
                                                                                       info.getDisplayCurrency());

            TransactionCurrency transactionCurrency = resolveCurrency(displayCurrency, consolidationUnit);

            ValidationUtil.requireNonNullAndNoNullElements(postingRows,
                                                           "You must provide a valid posting row configuration!");

            // The name function is applied here, once per entry, so its unit lookup runs inside
            // this loop.
            DefaultBusinessEvent defaultBusinessEvent = PostingCreator
                    .createPosting(name.apply(info), postingRows, adjustment, dataLevel, financialArea,
                                   consolidationUnit, parentFolder, transactionCurrency, defaultBEType, master);

            resultDefaultBusinessEvents.add(defaultBusinessEvent);
        }

        return resultDefaultBusinessEvents;
    }

    /**
     * Uses the display currency's own transaction currency when it has one. Otherwise a default
     * display currency falls back to the currency of the unit's consolidation dimension element. A
     * non-default display currency without its own currency, or a fallback that is null, ends in
     * an IllegalArgumentException, so a non-null input never yields null.
     */
    @Contract("null, _ -> null; !null, _ -> !null")
    private TransactionCurrency resolveCurrency(@Nullable DisplayCurrency displayCurrency,
                                                @NotNull ConsolidationUnit consolidationUnit) {
        try {
            if (displayCurrency == null) {
                return null;
            }
        } catch (IllegalArgumentException e) {
            throw unwrapException(e);
        }

        TransactionCurrency transactionCurrency = null;

        if (displayCurrency.getTransactionCurrency() != null) {
            transactionCurrency = displayCurrency.getTransactionCurrency();
        } else if (displayCurrency.isDefaultDisplayCurrency()) {
            transactionCurrency = consolidationUnit.getConsolidationDimensionElement().getTransactionCurrency();
        }

        try {
            if (transactionCurrency == null) {
                throw new IllegalArgumentException("Consolidation dimension element has no currency defined. " +
                                                   "Please choose one!");
            }

            return transactionCurrency;
        } catch (IllegalArgumentException e) {
            throw unwrapException(e);
        }
    }

    /**
     * Builds a generator and reads only its first block and that block's first booking row, so the
     * profit center reported is that row's. If the generator yields no blocks or no rows, get(0)
     * throws IndexOutOfBoundsException.
     */
    @NotNull
    private static PostingResponse toPostingResponse(@NotNull DefaultBusinessEvent defaultBusinessEvent) {
        GeneratedBlock generatedBlock = defaultBusinessEvent.createDefaultBEGenerator()
                                                                             .getBlocks().get(0);

        List<BookingRow> allPositionModelsBookingRowsList = generatedBlock.getAllPositionModelsBookingRowsList();
        BookingRow bookingRow = allPositionModelsBookingRowsList.get(0);

        return new PostingResponse(defaultBusinessEvent.getPath(),
                                   defaultBusinessEvent.getFinancialArea().getPath(),
                                   defaultBusinessEvent.getTransactionCurrency().getPath(),
                                   defaultBusinessEvent.getValuationLevelDelta().getPath(),
                                   bookingRow.getUsedProfitCenter().getPath());
    }

    /**
     * Returns the given exception unchanged; callers throw the result, so every rethrow passes
     * through this one method.
     */
    private static IllegalArgumentException unwrapException(IllegalArgumentException e) {
        return e;
    }
}
