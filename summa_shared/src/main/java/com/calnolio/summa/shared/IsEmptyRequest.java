/*
 * Describes a check of whether a set of dimension combinations for one position model holds any
 * values, and reports the answer through a callback. toAccountValueKeys turns the combinations
 * into AccountValueKeys. getPeriod and getGetType look up a single combination by index, and
 * getPeriod shares resolvePeriod with the key builder. setResult stores the answer and then calls
 * the callback. The callback and the result are transient, so only the instance built with the
 * callback can report back through setResult.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.AccountValueKey.ParameterHolder;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class IsEmptyRequest implements Serializable {

    private final List<DimObjects> combinations;
    private final List<DimObject> splitUpDimension = new ArrayList<>();
    private final long positionModelOID;
    private final transient ResultCallback<Boolean> callback;
    private final boolean splitUpEnabled;

    private final int viewTypePotence;
    private final int viewTypeDecimalDigits;

    private transient boolean result;

    private List<DimObject> getTypeForSplitUpDimension;

    public IsEmptyRequest(List<DimObjects> combinations, List<DimObject> splitUpDimension,
                          long positionModelOID, ResultCallback<Boolean> callback, boolean splitUpEnabled,
                          int viewTypeDecimalDigits, int viewTypePotence) {
        // Both lists are copied, so later changes to the caller's lists do not change which
        // combinations or split-up objects this request holds.
        this.combinations = new ArrayList<>(combinations);
        this.splitUpDimension.addAll(splitUpDimension);
        this.positionModelOID = positionModelOID;
        this.callback = callback;
        this.splitUpEnabled = splitUpEnabled;
        this.viewTypeDecimalDigits = viewTypeDecimalDigits;
        this.viewTypePotence = viewTypePotence;
    }

    public void setGetTypeForSplitUpDimension(List<DimObject> getTypes) {
        this.getTypeForSplitUpDimension = getTypes;
    }

    public List<DimObject> getGetTypeForSplitUpDimension() {
        return getTypeForSplitUpDimension;
    }

    public List<DimObject> getSplitUpDimension() {
        return splitUpDimension;
    }

    public long getPositionModelOID() {
        return positionModelOID;
    }

    public void setResult(boolean value) {
        result = value;
        // The callback runs directly inside setResult, after result is stored, so getResult
        // already returns the new value while done executes.
        callback.done(value);
    }

    public boolean isSplitUpEnabled() {
        return splitUpEnabled;
    }

    public List<AccountValueKey> toAccountValueKeys() {
        // Keys follow combination order, but skipped combinations leave no gap, so a key's
        // position need not match the index used by getPeriod or getGetType.
        final List<AccountValueKey> keys = new ArrayList<AccountValueKey>(combinations.size());

        for (final DimObjects dimObjects : combinations) {

            if (dimObjects.isIllegalCombination()) {
                continue;
            }

            // A combination whose period cannot be resolved is dropped instead of being turned
            // into a key.
            final Period period = resolvePeriod(dimObjects);
            if (period == null) continue;

            final IdentifiableViewDimNode valueHolder = (IdentifiableViewDimNode)dimObjects.getObject(Dimension.ValueHolders);

            // Each dimension object is cast to its expected node type; the time level is the
            // planning time level unless its OID is -1, in which case the actual time level is
            // used.
            keys.add(AccountValueKey.create(new ParameterHolder().setValueHolderOID(valueHolder.getIdentifiableView().getObjectID())
                .setConsolidatableOID(((TreeDataNode) dimObjects.getObject(Dimension.Consolidatables)).getObjectID())
                .setTimeLevelOID( dimObjects.getPlanningTimeLevelOID() != -1 ? dimObjects.getPlanningTimeLevelOID() : dimObjects.getActualTimeLevelOID())
                .setValuationLevelOID(((ValuationLevelTreeDataNode) dimObjects.getObject(Dimension.ValuationLevels)).getObjectID())
                .setTransactionTypeOIDs(((TransactionTypeDimObject) dimObjects.getObject(Dimension.TransactionTypes)).getTransactionTypeOIDs())
                .setTransactionCurrencyOID(((TransactionCurrencyTreeDataNode) dimObjects.getObject(Dimension.TransactionCurrencies)).getObjectID())
                .setDisplayCurrencyOID(((DisplayCurrencyTreeDataNode) dimObjects.getObject(Dimension.DisplayCurrencies)).getObjectID())
                .setLegalEntityPartnerValueProviderOID(((LegalEntityPartnerElementTreeDataNode) dimObjects.getObject(Dimension.LegalEntityPartner)).getObjectID())
            ));
        }
        return keys;
    }

    public int getViewTypePotence() {
        return viewTypePotence;
    }

    public int getViewTypeDecimalDigits() {
        return viewTypeDecimalDigits;
    }

    @Nullable
    public Period getPeriod(int index) {
        return resolvePeriod(combinations.get(index));
    }

    @Nullable
    private Period resolvePeriod(DimObjects combi) {
        // Resolution order: the combination's own period; else the first PeriodDimObject in the
        // split-up dimension; else the last TimeLevelTreeDataNode there; else the combination's
        // time-level node. A time level yields its month range, and with none found the result is
        // null.
        final Period periodFromCombi = ((PeriodDimObject) combi.getObject(Dimension.Periods)).getPeriod();
        if (periodFromCombi != null) return periodFromCombi;

        // period was null -> check if splitUp dimension is periods and get period
        TimeLevelTreeDataNode period = null;
        for (DimObject dimObject : splitUpDimension) {

            if (dimObject instanceof PeriodDimObject) {
                return ((PeriodDimObject) dimObject).getPeriod();
            }

            // Later time-level nodes overwrite earlier ones, but any PeriodDimObject in the list
            // still takes precedence, because it returns at once.
            if (dimObject instanceof TimeLevelTreeDataNode) {
                period = (TimeLevelTreeDataNode) dimObject;
            }
        }

        if (period == null) {
            period = (TimeLevelTreeDataNode) combi.getObject(Dimension.TimeLevels);
        }

        return period != null ? period.getTimeLevelMonthRange() : null;
    }

    public byte getGetType(int index) {
        // The index counts all combinations, including illegal ones that toAccountValueKeys skips.
        return ((GetTypeDimObject)combinations.get(index).getObject(Dimension.GetTypes)).getGetType();
    }

    public boolean getResult() {
        return result;
    }

    public void replace(DimObject dimObject) {
        for (DimObjects combi : combinations) {
            combi.replace(dimObject);
        }
    }

    public interface ResultCallback<T> {
        void done(T result);
    }
}
