/*
 * Serves cell values of a financial view cube through the generic Cube interface, and is built
 * once from a FinancialViewCube whose dimension subsets become hierarchies. getValues splits
 * tuples into two kinds. Formula measures are evaluated by reading the cells of the measures the
 * formula names. Stored measures are turned into ValueKeys and fetched in one batch through
 * getCell. getCell maps each key to an AccountValueKey, returns empty arrays for consolidatables
 * not booked in the requested display currency, and fetches only keys missing from valueCache;
 * readValue then picks one period's view value from each array.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.common.ide.util.Pair;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.accountvalue.database.BookedDimensionsUsage;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPDimension;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPElement;
import com.calnolio.summa.database.model.biintegration.caching.structure.element.LNOLAPReferencedValueHolderElement;
import com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.EmptyValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.expression.parser.AstNode;
import ln.expression.parser.DataFormulaEvaluator;
import ln.expression.parser.FormulaEvaluator;
import ln.expression.parser.FormulaEvaluatorException;
import ln.expression.parser.FormulaParser;
import ln.expression.parser.ParseException;
import ln.expression.parser.TokenType;
import ln.modeling.cube.Cube;
import ln.modeling.cube.ElementTuple;
import ln.modeling.cube.HierarchyElement;
import ln.modeling.cube.Measure;
import ln.modeling.cube.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Both caches below belong to the instance and keep their entries across calls until
 * clearAfterExport, so repeated reads of the same cells reuse earlier results.
 */
public class LNOLAPCube extends UpdateTokenOwner implements LNOLAPIdentifiable, Cube {


    private final long objectId;

    private final ObjectProperty<Name> nameProperty;
    private final ObjectProperty<Text> idProperty;

    private final String description;

    /**
     * Created once from the source cube and attached to every stored-measure key by copyValueKey.
     */
    private final List<SliceElementContainer> sliceElementContainers;

    private final W_ObservableList<LNOLAPHierarchy> hierarchies = W_ObservableList.of();

    /**
     * Keyed by subset name; the LinkedHashMap keeps construction order, which is the same order as
     * hierarchies.
     */
    private final Map<String, LNOLAPHierarchy> dimensionsByName = new LinkedHashMap<>();

    /**
     * Keyed by the fully built AccountValueKey, so tuples that resolve to the same consolidatable,
     * account, levels, currencies and transaction types share one fetched array.
     */
    private final Map<AccountValueKey, ValueArray> valueCache = new HashMap<>();

    private final LNSessionCube sessionCube;


    /**
     * Keyed by (consolidatable OID, display currency OID) and stores false as well as true, so a
     * pair that is not booked is checked only once until clearAfterExport.
     */
    private final Map<Pair<Long, Long>, Boolean> bookedCurrencyCache = new ConcurrentHashMap<>();

    /**
     * The cube's own stored measure, kept apart from the session measures and appended to them by
     * getMeasures.
     */
    private final LNOLAPMeasure measure;

    LNOLAPCube(FinancialViewCube cube, LNOLAPDatabase lnolapDatabase) {

        this.objectId = cube.getObjectID();

        this.nameProperty = new SimpleObjectProperty<>(cube.getName_2());
        // The ID is the cube name with every space replaced by an underscore, e.g. Sales Plan
        // becomes Sales_Plan.
        this.idProperty = new SimpleObjectProperty<>(Text.valueOf(cube.getNameAsString().replace(' ', '_')));

        this.sliceElementContainers = cube.createSliceElementContainers();

        this.description = cube.getDescription();

        // measure must exist before sessionCube, which is created with the measure's data type.
        measure = new LNOLAPMeasure(cube);
        sessionCube = new LNSessionCube(measure.getDataType());

        // Each subset yields one dimension whose hierarchy is both stored under the subset name
        // and added to hierarchies, so buildValueKey, getDimensions and
        // hasTransactionTypeDimension all follow this subset order.
        for (FinancialDimensionSubset dim : cube.getDimensions()) {
            LNOLAPDimension lnolapDimension = LNOLAPDimension.createDimension(dim, lnolapDatabase);
            dimensionsByName.put(dim.getNameAsString(), lnolapDimension.getLNOLAPHierarchy());
            hierarchies.inject(lnolapDimension.getLNOLAPHierarchy());
        }

    }

    /**
     * Combines the session measures with the cube's own measure; findMeasure searches this
     * combined list by ID or name.
     */
    public RList<LNOLAPMeasure> getMeasures() {
        WList<LNOLAPMeasure> list = WList.ofAll(this.sessionCube.getMeasures());
        list.inject(this.measure);
        return list;
    }

    public Measure addMeasure(Name name, Text id) {
        Measure measure = this.sessionCube.addMeasure(name, id);
        update();
        return measure;
    }

    /**
     * Returns true and calls the inherited update() only when the session cube reports that it
     * removed a measure.
     */
    public boolean removeMeasure(Name name) {
        if (this.sessionCube.removeMeasure(name)) {
            update();
            return true;
        }
        return false;
    }

    public RList<? extends Set> getSets() {
        return this.sessionCube.getSets();
    }

    /**
     * Unlike addMeasure, update() runs before the set is added.
     */
    public Set addSet(Name name, Text id) {
        update();
        return this.sessionCube.addSet(name, id);
    }

    public boolean removeSet(Name name) {
        if (this.sessionCube.removeSet(name)) {
            update();
            return true;
        }
        return false;
    }

    @Override
    public W_ObservableList<LNOLAPHierarchy> getHierarchies() {
        return hierarchies;
    }

    @Override
    public Data getValue(ElementTuple tuple) {
        return getValues(Collections.singletonList(tuple)).get(0);
    }

    @Override
    public List<Data> getValues(List<? extends ElementTuple> tuples) {

        List<ValueKey> valueKeys = new ArrayList<>(tuples.size());
        List<Data> values = new ArrayList<>(tuples.size());
        List<Integer> storedIndexes = new ArrayList<>(tuples.size());

        for (ElementTuple tuple : tuples) {
            // A measure whose formula property is not NIL is computed at once; a null measure or a
            // NIL formula is read from storage.
            if (tuple.getMeasure() != null && !tuple.getMeasure().propFormula().get().isNIL()) {
                Data value = getFormulaValue(tuple);
                values.add(value);
            } else {
                // The null placeholder's index is recorded so batch result vci can be written to
                // slot storedIndexes[vci]; e.g. tuples [stored, formula, stored] give
                // storedIndexes [0, 2].
                storedIndexes.add(values.size());
                values.add(null);
                ValueKey valueKey = buildValueKey(tuple);
                valueKeys.add(copyValueKey(valueKey));
            }
        }

        // getCell returns exactly one array per key, in key order, which keeps valueKeys,
        // valueArrays and storedIndexes aligned.
        List<ValueArray> valueArrays = getCell(valueKeys);

        for (int vci = 0; vci < valueArrays.size(); vci++) {
            ValueKey valueKey = valueKeys.get(vci);
            ValueArray valueArray = valueArrays.get(vci);
            Data value = readValue(valueArray, valueKey);
            values.set(storedIndexes.get(vci), value);
        }

        return values;
    }

    @NotNull
    private Data getFormulaValue(ElementTuple tuple) {
        LNOLAPMeasure measure = (LNOLAPMeasure) tuple.getMeasure();
        assert measure != null;
        String formula = measure.propFormula().get().stringValue();
        // An empty formula text yields the measure type's NIL without parsing.
        if (StringUtil.isEmpty(formula)) {
            return measure.getDataType().NIL();
        }
        try {
            AstNode formulaTree = FormulaParser.parse(formula, true);

            Map<String, Data> calculationInput = collectFormulaInputs(tuple, formulaTree);

            return FormulaUtil.evaluateAs(formulaTree, calculationInput, BaseLocaleManager.getDataFormatContext(), measure.getDataType());
        } catch (FormulaEvaluatorException|ParseException e) {
            // Parse and evaluation errors become IllegalStateException, so one bad formula fails
            // the whole getValues call.
            throw new IllegalStateException(e);
        }
    }

    private Map<String, Data> collectFormulaInputs(ElementTuple tuple, AstNode formulaTree) {
        Map<String, Data> calculationInput = new HashMap<>();
        java.util.Set<Text> measureIDs = FormulaUtil.collectIdentifiers(formulaTree);
        // Each identifier is read from the same tuple with only the measure replaced, through
        // getValue, so a referenced measure may itself be a formula. Inputs are stored under the
        // identifier text as it was collected.
        for (Text fieldID : measureIDs) {
            Measure measure = findMeasure(fieldID);
            ElementTuple newTuple = new ElementTuple(tuple);
            newTuple.setMeasure(measure);
            Data value = getValue(newTuple);
            calculationInput.put(fieldID.stringValue(), value);
        }
        return calculationInput;
    }

    private Measure findMeasure(Text fieldID) {
        // Strips every single quote, keeps the last dot-separated part and drops square brackets;
        // e.g. 'Cube'.[Revenue] becomes Revenue.
        String[] array = fieldID.stringValue().replace("'","").split("\\.");
        String measureID = array[array.length - 1]
                .replace("[", "").replace("]", "");
        return getMeasures().filter(m -> matchesMeasure(measureID, m)).first();
    }

    private boolean matchesMeasure(String measureID, Measure m) {
        // Exact, case-sensitive match against either the ID or the display name.
        return (m.propID().get().stringValue().equals(measureID)
                || m.propName().get().stringValue().equals(measureID));
    }

    /**
     * @return the last change time of this cube
     */
    public Date getLastChangeTime() {
        return getUpdateToken().getDate();
    }

    /**
     * returns the dimension with the given name
     */
    public LNOLAPDimension getDimension(String name) {
        // name must be one of the subset names used at construction; otherwise the map returns
        // null and the call throws NullPointerException.
        return dimensionsByName.get(name).getDimension();
    }

    /**
     * @return the dimension objects of this cube
     */
    public List<LNOLAPDimension> getDimensions() {
        // Returns dimensions in hierarchy order, which is construction order.
        List<LNOLAPDimension> ret = new ArrayList<>(hierarchies.size());
        for (LNOLAPHierarchy hierarchy : hierarchies) {
            ret.add(hierarchy.getDimension());
        }
        return ret;
    }

    public ObjectProperty<Name> propName() {
        return nameProperty;
    }

    public ObjectProperty<Text> propID() {
        return idProperty;
    }

    @Override
    public long getObjectID() {
        return objectId;
    }

    /**
     * @return the description
     */
    @Override
    public String getDescription() {
        return description;
    }


    /**
     * gets the value arrays for the given keys, in the order of the keys
     */
    public List<ValueArray> getCell(List<ValueKey> valueKeys) {

        // cubeValues gets exactly one entry per input key. Entries still to be fetched hold null,
        // and their slots are recorded in keyPositions, which runs parallel to accountValueKeys.
        List<ValueArray> cubeValues = new ArrayList<>();
        List<AccountValueKey> accountValueKeys = new ArrayList<>();
        List<Integer> keyPositions = new ArrayList<>();

        // One mutable holder is reused for every key; the setters below run again for each key
        // that gets that far, overwriting the previous key's values before AccountValueKey.create
        // reads them.
        AccountValueKey.ParameterHolder parameter = new AccountValueKey.ParameterHolder();

        for (ValueKey valueKey : valueKeys) {

            long consolidatableOID = valueKey.getConsolidatableOID();
            // A negative consolidatable OID gives an empty value array for that key.
            if (consolidatableOID < 0) {
                // no consolidatable: no values at all
                cubeValues.add(EmptyValueArray.instance);
                continue;
            }

            long currencyID = valueKey.getDisplayCurrencyOID();

            // check whether the consolidatable is booked in the requested currency:
            boolean booked = this.bookedCurrencyCache.computeIfAbsent(Pair.create(consolidatableOID, currencyID), this::checkBookedCurrency);
            // Pairs that are not booked, including any display currency OID of zero or below, give
            // an empty array without a storage fetch.
            if (!booked) {
                cubeValues.add(EmptyValueArray.instance);
                continue;
            }

            AccountValueKey accountValueKey;

            LNOLAPElement accountElement = valueKey.getAccountElement();

            parameter.setConsolidatableOID(consolidatableOID);
            parameter.setTimeLevelOID(valueKey.getTimeLevelOID());
            parameter.setValuationLevelOID(valueKey.getValuationLevelOID());
            parameter.setTransactionCurrencyOID(SummaRoot.current().getCurrencyFacade().getAllTransactionCurrenciesPlaceHolder().getObjectID()); // TODO: what about transaction currency filtering?
            parameter.setDisplayCurrencyOID(currencyID);
            parameter.setYearToDateOID(valueKey.getYearToDateOID());
            parameter.setLegalEntityPartnerValueProviderOID(valueKey.getLegalEntityPartnerOID());
            parameter.setValueHolderOID(valueKey.getAccountOID());


            // A referenced account element takes its transaction types from its reference
            // position, but only when the cube has no TRANSACTIONTYPE dimension; with such a
            // dimension the key's own transaction types are used.
            if (accountElement instanceof LNOLAPReferencedValueHolderElement && !hasTransactionTypeDimension()) {
                LNOLAPReferencedValueHolderElement referencedValueHolderElement = (LNOLAPReferencedValueHolderElement) accountElement;
                ReferencePosition position = referencedValueHolderElement.getReferencePosition();
                parameter.setTransactionTypeOIDs(position.getReferencedTransactionTypes());
                accountValueKey = AccountValueKey.create(parameter);
            } else {
                parameter.setTransactionTypeOIDs(valueKey.getTransactionTypeOIDs());
                accountValueKey = AccountValueKey.create(parameter);
            }
            // Reserve this key's slot with null; the fetch or the cache fills it later.
            keyPositions.add(cubeValues.size());
            cubeValues.add(null);
            accountValueKeys.add(accountValueKey);
        }

        // only get the once which are not in the cache:
        Iterator<AccountValueKey> iter = accountValueKeys.iterator();
        // Both iterators advance and remove together, so after the loop accountValueKeys and
        // keyPositions hold only uncached keys and still pair up index by index.
        Iterator<Integer> posIter = keyPositions.iterator();
        while (iter.hasNext()) {
            AccountValueKey accountValueKey = iter.next();
            int pos = posIter.next();
            if (this.valueCache.containsKey(accountValueKey)) {
                cubeValues.set(pos, this.valueCache.get(accountValueKey));
                iter.remove();
                posIter.remove();
            }
        }

        // Fetches only the uncached keys in one call; the loop below pairs result i with
        // accountValueKeys[i] and keyPositions[i]. When every key was cached or empty, the list
        // passed here is empty.
        ValueArray[] apiValues = AccountValueAccessBridge.getValues(accountValueKeys, true, true);

        for (int i = 0; i < apiValues.length; i++) {
            // New arrays enter the cache as they are placed, so a later call with an equal key
            // skips the fetch.
            this.valueCache.put(accountValueKeys.get(i), apiValues[i]);
            cubeValues.set(keyPositions.get(i), apiValues[i]);
        }

        return cubeValues;
    }

    @NotNull
    private Boolean checkBookedCurrency(Pair<Long, Long> currencyByConsolidatable) {
        // Serves as the computeIfAbsent mapper; getCell only reaches it for consolidatable OIDs of
        // zero or more, and the identifiable loaded for that OID is cast to FinancialValueHolder.
        long consolidatableOID = currencyByConsolidatable.getFirst();
        long currencyOID = currencyByConsolidatable.getSecond();
        FinancialValueHolder financialValueHolder = (FinancialValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(consolidatableOID);
        // A currency OID of zero or below is not loaded and counts as not booked; an identifiable
        // that is not a DisplayCurrency also gives false.
        Identifiable displayCurrency = currencyOID > 0L ? IdentifiableManager.current().getIdentifiableThrowRuntimeException(currencyOID) : null;
        return displayCurrency != null && displayCurrency instanceof DisplayCurrency && isCurrencyBooked((DisplayCurrency) displayCurrency, financialValueHolder);
    }

    public void clearAfterExport() {
        // The next read fetches values and booked checks from storage again; the session cube is
        // not touched here but through clearSession.
        this.valueCache.clear();
        this.bookedCurrencyCache.clear();
    }

    /**
     * helpers
     */

    private ValueKey copyValueKey(ValueKey valueKey) {
        // Merges the tuple-derived key into a new key that carries the cube's slice element
        // containers, the form getCell and readValue receive.
        ValueKey ret = new ValueKey(sliceElementContainers);
        ret.mergeFrom(valueKey);
        return ret;
    }

    private boolean isBookedInCurrency(FinancialValueHolder valueHolder, DisplayCurrency currency, BookedDimensionsUsage bookedDimensionUsage) {
        // The default display currency is replaced by the display currency of the holder's default
        // transaction currency before the booked set is searched.
        if (currency.isDefaultDisplayCurrency()) {
            currency = valueHolder.getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency();
        }
        return bookedDimensionUsage.getAllBookedDisplayCurrencies(valueHolder).contains(currency);
    }

    private boolean isCurrencyBooked(DisplayCurrency currency, FinancialValueHolder holder) {
        BookedDimensionsUsage bookedDimensionUsage = LNValueStorage.current().getBookedDimensionUsage();
        // A subtotal counts as booked when at least one direct value child is booked; children are
        // checked one level down only, and a subtotal without children gives false.
        if (holder instanceof OrganisationSubTotal) {
            for (Iterator<? extends FinancialValueHolder> iter = holder.getValueChildren(); iter.hasNext(); ) {
                FinancialValueHolder valueHolder = iter.next();
                if (isBookedInCurrency(valueHolder, currency, bookedDimensionUsage)) {
                    return true;
                }
            }
            return false;
        } else {
            return isBookedInCurrency(holder, currency, bookedDimensionUsage);
        }
    }

    /**
     * Scans every hierarchy on each call, and getCell and readValue call it once per key.
     */
    private boolean hasTransactionTypeDimension() {
        for (LNOLAPHierarchy hierarchy : hierarchies) {
            if (hierarchy.getDimension().getDimensionType() == DimensionType.TRANSACTIONTYPE) {
                return true;
            }
        }
        return false;
    }

    /**
     * builds a value key from the tuple's elements, in the order of the hierarchies; missing elements are skipped
     */
    private ValueKey buildValueKey(ElementTuple tuple) {

        // Built without slice containers; copyValueKey adds them afterwards.
        ValueKey ret = new ValueKey(Collections.<SliceElementContainer>emptyList());

        for (LNOLAPHierarchy fldHier : hierarchies) {
            HierarchyElement element = tuple.getElement(fldHier.getDimension());
            if ((element != null)) {
                // Every element found must be an LNOLAPElement, or the cast throws
                // ClassCastException.
                ret.addValue((LNOLAPElement) element);
            }
        }

        return ret;
    }

    private Data readValue(ValueArray valueArray, ValueKey valueKey) {

        // Empty arrays (negative consolidatable or a currency that is not booked) read as 0, still
        // tagged with the key's currency, account and consolidatable OIDs.
        if (valueArray instanceof EmptyValueArray) {
            return LNOLAPMeasure.createValue(0, valueKey.getDisplayCurrencyOID(), valueKey.getAccountOID(), valueKey.getConsolidatableOID());
        }

        long value;

        Period period = valueKey.getPeriod();
        // A key without a period also reads as 0.
        if (period == null) {
            return LNOLAPMeasure.createValue(0, valueKey.getDisplayCurrencyOID(), valueKey.getAccountOID(), valueKey.getConsolidatableOID());
        }

        LNOLAPElement accountElement = valueKey.getAccountElement();

        ValueHolder valueHolder = (ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueKey.getAccountOID());
        YearToDateValue yearToDateValue = (YearToDateValue) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valueKey.getYearToDateOID());

        // The category starts at 25 and becomes 23 if the year-to-date value is year-to-date, or
        // if a transaction type dimension exists and the types are not exactly the single OID
        // 1511. Otherwise a plain account with value type 1, or a referenced element with account
        // value type 1 or individual transaction types, also gives 23.
        byte viewCategory = 25;
        if (yearToDateValue.isYearToDate()) {
            viewCategory = 23;
        } else {
            // E.g. with a transaction type dimension, types [] or [1511, 7] pick 23 here, while
            // [1511] falls through to the account checks.
            if (hasTransactionTypeDimension()
                    && (valueKey.getTransactionTypeOIDs().length != 1 || !Util.equals(Long.valueOf(valueKey.getTransactionTypeOIDs()[0]), Long.valueOf(1511L)))) {
                viewCategory = 23;
            } else {
                if (!(accountElement instanceof LNOLAPReferencedValueHolderElement)) {
                    if (valueHolder.getAccountType() != null) {
                        if (valueHolder.getAccountType().getValueType() == 1) {
                            viewCategory = 23;
                        }
                    } else {
                        // A plain account with a non-empty array but no account type throws
                        // instead of reading a value.
                        throw new IllegalStateException("snh: accounttype null but not emptyvaluearray");
                    }
                } else {
                    LNOLAPReferencedValueHolderElement referencedElement = (LNOLAPReferencedValueHolderElement) accountElement;
                    ReferencePosition referencePosition = referencedElement.getReferencePosition();
                    if (referencedElement.getAccountValueType() == 1 || referencePosition.isIndividualTTs()) {
                        viewCategory = 23;
                    }
                }
            }
        }

        value = valueArray.getViewValue(period, viewCategory);
        // Both extreme longs become 0 before the sign inversion below, so negating Long.MIN_VALUE
        // cannot overflow.
        if (value == Long.MIN_VALUE || value == Long.MAX_VALUE) {
            value = 0;
        }

        // invert values if this is a reference:
        if (accountElement instanceof LNOLAPReferencedValueHolderElement) {
            LNOLAPReferencedValueHolderElement referencedValueHolderElement = (LNOLAPReferencedValueHolderElement) accountElement;
            ReferencePosition rp = referencedValueHolderElement.getReferencePosition();
            // Inversion only flips the sign, e.g. 1200 becomes -1200, after the view category has
            // chosen the value.
            if (rp.isInvertChildViewValues()) {
                value *= -1;
            }
        }

        return LNOLAPMeasure.createValue(value, valueKey.getDisplayCurrencyOID(), valueKey.getAccountOID(), valueKey.getConsolidatableOID());
    }

    public void clearSession() {
        // Delegates entirely to the session cube; the value and booked-currency caches are kept.
        this.sessionCube.clearSession();
    }

    /**
     * Each input Data is turned into a plain Java object in the given format context. The tree is
     * evaluated over those objects, and the raw result is converted to targetType through a
     * UserDefinedDataType wrapper. The cast to T is unchecked.
     */
    public static <T extends Data> T evaluate(AstNode formulaTree, Map<String, Data> values, DataFormatContext dataFormatContext, DataType<T> targetType) throws FormulaEvaluatorException {
        Object eval = FormulaEvaluator.evaluate(formulaTree, toJavaObjects(values, dataFormatContext));
        return (T) DataUtil.convertValue(UserDefinedDataType.valueOf(targetType), eval);
    }

    private static Map<String, Object> toJavaObjects(Map<String, Data> values, DataFormatContext dataFormatContext) {
        // Keys are kept unchanged, so the evaluator sees the same field names as the input map.
        Map<String, Object> javaObjects = new HashMap<>();
        for (Map.Entry<String, Data> entry : values.entrySet()) {
            javaObjects.put(entry.getKey(), DataFormulaEvaluator.convertDataToJavaObject(entry.getValue(), dataFormatContext));
        }
        return javaObjects;
    }

    public static java.util.Set<Text> getFieldIDs(AstNode tree) {
        // Walks the whole tree breadth-first and collects into a set, so a field named twice
        // appears once. A quoted IDENTIFIER loses its outer single quotes, e.g. 'Net Sales'
        // becomes Net Sales; unquoted identifiers and other IDENTIFIER tokens are kept as written.
        java.util.Set<Text> ret = new HashSet<>();
        Queue<AstNode> nodesToScan = new ArrayDeque<>();
        nodesToScan.add(tree);
        while (!nodesToScan.isEmpty()) {
            AstNode node = nodesToScan.remove();
            String identifier = node.getToken().getIdentifier();
            if (node.getType() == TokenType.UNQUOTED_IDENTIFIER) {
                ret.add(Text.valueOf(identifier));
            } else if ((node.getType() == TokenType.IDENTIFIER) && identifier.startsWith("'") && identifier.endsWith("'")) {
                ret.add(Text.valueOf(identifier.subSequence(1, identifier.length() - 1)));
            } else if ((node.getType() == TokenType.IDENTIFIER)) {
                ret.add(Text.valueOf(identifier));
            }
            // Children are queued after the current node, so nodes are visited level by level
            // until the queue is empty.
            nodesToScan.addAll(node.getChildren());
        }

        return ret;
    }
}
