/*
 * Builds the comment viewers and split-up viewers from a map keyed by dimension, whose lists hold
 * one value per dimensional combination. toDimValuesMap turns DimObjects into that map, using
 * toValue to unwrap each object. One split-up variant starts from a combination and can override
 * its display currency. The other builds the map directly from single dimension elements.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.misc.splitup.SplitUpDimObjectsViewer;
import com.calnolio.summa.client.sections.position.properties.calculated.ValueGetTypeItem;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys.Constants;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the {@link DimObjectsViewer}s of the comment dialogs and of the split-up dialog from
 * dimensional combinations.
 */
public final class DimObjectsViewerFactory {

    /**
     * Fixed help ID for the account-based split-up viewer; the other factory methods take their
     * help ID from the caller, or pass none.
     */
    private static final HelpID SPLIT_UP_HELP_ID = HelpID.create("AccountValueSplitUpDialog");

    /**
     * Has only static factory methods, so no instances are created.
     */
    private DimObjectsViewerFactory() {
    }

    /**
     * A viewer for a new comment on the values of the object with the given OID. Several
     * combinations (master and comparative) are shown side by side.
     *
     * @param includeFullTime whether the full time range may be chosen
     * @param comparative     whether the columns are labelled as master and comparison
     */
    @NotNull
    public static DimObjectsViewer createForNewComment(ClarkAppFrameViewConfig viewConfig, long valuesToCommentOID,
                                                       boolean includeFullTime, boolean comparative, UIContext uiContext,
                                                       @NotNull DimObjects... dimObjects) {
        // Each DimObjects argument adds one value per dimension it contains, and null arguments
        // are skipped. The OID of the commented object goes in the slot where
        // createForExistingComments passes the scenario OID.
        return new DimObjectsViewer(viewConfig, includeFullTime, null, comparative, toDimValuesMap(dimObjects),
                valuesToCommentOID, null, uiContext);
    }

    /** A viewer filtering the existing comments of the scenario by the given combination. */
    @NotNull
    public static DimObjectsViewer createForExistingComments(ClarkAppFrameViewConfig viewConfig, long scenarioOID, UIContext uiContext,
                                                             @Nullable HelpID helpID, @NotNull DimObjects dimObjects) {
        // Never allows the full time range and never labels the columns as comparative.
        return new DimObjectsViewer(viewConfig, false, null, false, toDimValuesMap(dimObjects), scenarioOID, helpID, uiContext);
    }

    /**
     * A split-up viewer for the combination; the display currency with the given OID replaces the
     * one of the combination (when found).
     */
    @NotNull
    public static SplitUpDimObjectsViewer createForSplitUp(ClarkAppFrameViewConfig viewConfig, @NotNull DimObjects dimObjects,
                                                           long displayCurrencyOID, @Nullable HelpID helpID, UIContext uiContext) {
        // put replaces the whole display currency list with the one found. If findDisplayCurrency
        // returns null, the combination's own display currency, if it has one, stays. The object
        // OID passed is -1.
        Map<Constants.Dimension, List<Object>> dimValuesMap = toDimValuesMap(dimObjects);
        DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil.findDisplayCurrency(displayCurrencyOID);
        if (displayCurrency != null) {
            dimValuesMap.put(Constants.Dimension.DisplayCurrencies, single(displayCurrency));
        }
        return new SplitUpDimObjectsViewer(viewConfig, false, null, false, dimValuesMap, -1L, helpID, uiContext);
    }

    /** A split-up viewer for the given account and dimension elements. */
    @NotNull
    public static SplitUpDimObjectsViewer createForSplitUp(ClarkAppFrameViewConfig viewConfig,
                                                           @NotNull AccountTreeDataNode account,
                                                           @NotNull IdentifiableView consolidatable,
                                                           @NotNull IdentifiableView timeLevel,
                                                           @NotNull IdentifiableView valuationLevel,
                                                           @NotNull TransactionCurrencyTreeDataNode transactionCurrency,
                                                           @NotNull DisplayCurrencyTreeDataNode displayCurrency,
                                                           @NotNull Period period,
                                                           @Nullable LegalEntityPartnerItemTreeDataNode legalEntityPartner,
                                                           UIContext uiContext) {
        // Each dimension gets exactly one value; the legal entity partner key is left out entirely
        // when no partner is given.
        Map<Constants.Dimension, List<Object>> dimValuesMap = new EnumMap<>(Constants.Dimension.class);
        dimValuesMap.put(Constants.Dimension.ValueHolders, single(account));
        dimValuesMap.put(Constants.Dimension.Consolidatables, single(consolidatable));
        dimValuesMap.put(Constants.Dimension.TimeLevels, single(timeLevel));
        dimValuesMap.put(Constants.Dimension.ValuationLevels, single(valuationLevel));
        dimValuesMap.put(Constants.Dimension.TransactionCurrencies, single(transactionCurrency));
        dimValuesMap.put(Constants.Dimension.DisplayCurrencies, single(displayCurrency));
        dimValuesMap.put(Constants.Dimension.Periods, single(period));
        if (legalEntityPartner != null) {
            dimValuesMap.put(Constants.Dimension.LegalEntityPartner, single(legalEntityPartner));
        }
        // The account's OID is passed as the object OID, together with the fixed split-up help ID.
        return new SplitUpDimObjectsViewer(viewConfig, false, null, false, dimValuesMap, account.getObjectID(), SPLIT_UP_HELP_ID, uiContext);
    }

    @NotNull
    private static List<Object> single(@NotNull Object value) {
        // Returns a mutable single-entry list, like the lists toDimValuesMap builds.
        List<Object> list = new ArrayList<>(2);
        list.add(value);
        return list;
    }

    /**
     * The objects per dimension of the combinations, one column per combination: periods as
     * periods, dimension nodes as their views, transaction types as the node of the one type (all
     * types as the default query transaction type), value types by their name, other objects as they are.
     */
    @NotNull
    static Map<Constants.Dimension, List<Object>> toDimValuesMap(@NotNull DimObjects... dimObjectsArray) {
        // A new map on each call, so callers may change it, as createForSplitUp does with the
        // display currency.
        Map<Constants.Dimension, List<Object>> map = new EnumMap<>(Constants.Dimension.class);
        for (DimObjects dimObjects : dimObjectsArray) {
            if (dimObjects == null) {
                continue;
            }
            // Walks every dimension in enum order. A list's index matches its combination only if
            // every earlier combination also produced a value for that dimension. For example, if
            // the first combination has no period and the second does, the period list holds one
            // entry, taken from the second.
            for (Constants.Dimension dimension : Constants.Dimension.values()) {
                if (!dimObjects.contains(dimension)) {
                    continue;
                }
                DimObject dimObject = dimObjects.getObject(dimension);
                Object value = toValue(dimObject);
                // Null values are dropped; toValue returns null for a null DimObject.
                if (value != null) {
                    map.computeIfAbsent(dimension, d -> new ArrayList<>(2)).add(value);
                }
            }
        }
        return map;
    }

    @Nullable
    private static Object toValue(@Nullable DimObject dimObject) {
        // The checks run in this order, so an object matching several types is unwrapped by the
        // first one that matches.
        if (dimObject instanceof PeriodDimObject) {
            return ((PeriodDimObject) dimObject).getPeriod();
        }
        if (dimObject instanceof IdentifiableViewDimNode) {
            return ((IdentifiableViewDimNode) dimObject).getIdentifiableView();
        }
        if (dimObject instanceof TransactionTypeDimObject) {
            long[] oids = ((TransactionTypeDimObject) dimObject).getTransactionTypeOIDs();
            // Exactly one OID that is not the all-types marker gives that transaction type. An
            // empty array, several OIDs, or the all-types marker give the default type; for
            // example, two OIDs give the default.
            return oids.length == 1 && oids[0] != Constants.TransactionTypes.ALL_TYPES ? TransactionTypeHandler.getInstance().getTransactionType(oids[0])
                    : TransactionTypeHandler.getInstance().getDefaultTransactionType();
        }
        if (dimObject instanceof GetTypeDimObject) {
            // Value types are wrapped in a ValueGetTypeItem built from their get type.
            return new ValueGetTypeItem(((GetTypeDimObject) dimObject).getGetType());
        }
        // Any other DimObject is returned unchanged, and null stays null.
        return dimObject;
    }
}
