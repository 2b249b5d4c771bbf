/*
 * Holds the elements that an old reference structure leaves behind while a new one is built, so
 * the new one can reclaim them and the rest can be killed together. save sorts an element into one
 * of three stores: unit references keyed by target unit and booking valuation level, residual
 * values keyed by consolidation dimension element and level, and a list of area references. It
 * also records display currencies per area reference. containsUnit and removeUnit take a stored
 * unit reference or residual value back out, drainAreaReferences hands over the area references,
 * and killAll destroys whatever is still held.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ReorganisationArk {
    /**
     * Keyed by target unit plus valuation level type; a null level type is a key of its own,
     * distinct from every non-null type.
     */
    private final Map<BookingValuationLevelKey<FinancialUnit>, FinancialUnitReference> unitReferences;
    /**
     * A LinkedHashMap, so residualValues iterates in the order in which save stored them.
     */
    private final Map<BookingValuationLevelKey<ConsolidationDimensionElement>, FinancialUnitResidualValue> residualValueByKey;
    private final List<FinancialAreaReference> areaReferences;
    /**
     * Filled by save from consolidation unit groups and keyed by the second save argument. Unlike
     * the other stores, isEmpty does not look at it and killAll does not clear it.
     */
    private final Map<FinancialAreaReference, Set<DisplayCurrency>> displayCurrencies;

    ReorganisationArk() {
        this.unitReferences = new HashMap<BookingValuationLevelKey<FinancialUnit>, FinancialUnitReference>();
        this.residualValueByKey = new LinkedHashMap<BookingValuationLevelKey<ConsolidationDimensionElement>, FinancialUnitResidualValue>();
        this.areaReferences = new ArrayList<FinancialAreaReference>();
        this.displayCurrencies = new HashMap<FinancialAreaReference, Set<DisplayCurrency>>();
    }

    /**
     * Display currencies do not count here, so an ark that holds only currencies is empty and
     * restructureReferenceChildSupport skips killAll.
     */
    public boolean isEmpty() {
        return this.unitReferences.isEmpty() && this.areaReferences.isEmpty() && this.residualValueByKey.isEmpty();
    }

    /**
     * Unit references are killed with DO_NOT_UPDATE_PARENT_VALUES, while residual values and area
     * references use their plain kill. Each store is cleared after its loop, so a second call
     * kills nothing more.
     */
    void killAll() {
        final Set<OptionalStructureChangeHint> hintsToSet = new HashSet<OptionalStructureChangeHint>();
        hintsToSet.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
        for (final FinancialUnitReference financialUnitReference : this.unitReferences.values()) {
            financialUnitReference.kill(hintsToSet);
        }
        this.unitReferences.clear();
        for (final FinancialUnitResidualValue financialUnitResidualValue : this.residualValueByKey.values()) {
            financialUnitResidualValue.kill();
        }
        this.residualValueByKey.clear();
        for (final FinancialAreaReference financialAreaReference : this.areaReferences) {
            financialAreaReference.kill();
        }
        this.areaReferences.clear();
    }

    /**
     * Returns true when the element was stored and now belongs to the ark. The checks run in the
     * order area reference, unit reference, residual value, and the first match wins. A residual
     * value whose consolidation dimension element cannot be found is not stored and falls through.
     * A consolidation unit group only contributes its display currencies, keyed by
     * organisationElement2, which must then be a FinancialAreaReference, and still returns false.
     */
    public boolean save(final OrganisationElement organisationElement, final OrganisationElement organisationElement2) {
        if (organisationElement instanceof FinancialAreaReference) {
            this.addAreaReference((FinancialAreaReference)organisationElement);
            return true;
        }
        if (organisationElement instanceof FinancialUnitReference) {
            final FinancialUnitReference financialUnitReference = (FinancialUnitReference)organisationElement;
            // A reference that carries no valuation level type is keyed with null.
            BookingValuationLevelType bvlType = null;
            if (financialUnitReference instanceof BookingEntryValuationLevelTypeHolder) {
                bvlType = ((BookingEntryValuationLevelTypeHolder)financialUnitReference).getBookingValuationLevelType();
            }
            // Storing the same unit and level twice throws IllegalArgumentException from
            // putUnitReference.
            this.putUnitReference((FinancialUnit)financialUnitReference.getTarget(), bvlType, financialUnitReference);
            return true;
        }
        if (organisationElement instanceof FinancialUnitResidualValue) {
            final FinancialUnitResidualValue financialUnitResidualValue = (FinancialUnitResidualValue)organisationElement;
            final BookingValuationLevelType bookingValuationLevelType = financialUnitResidualValue.getBookingValuationLevelType();
            final ConsolidationDimensionElement consolidationDimensionElement = RetrogradeServerUtil.findConsolidationDimensionElement(financialUnitResidualValue);
            if (consolidationDimensionElement != null) {
                this.putResidualValue(consolidationDimensionElement, bookingValuationLevelType, financialUnitResidualValue);
                return true;
            }
        }
        if (organisationElement instanceof PersistentConsolidationUnitGroupAuto) {
            this.displayCurrencies.put((FinancialAreaReference)organisationElement2, ((PersistentConsolidationUnitGroupAuto)organisationElement).getCurrencySupport().getOptionallyStoredDisplayCurrencies());
        }
        return false;
    }

    /**
     * Looks in the unit references first. For a ConsolidationUnit it also matches a residual value
     * stored under the unit's consolidation dimension element with the same level type. For
     * example, a ConsolidationUnit with no unit reference but a residual value saved for its
     * dimension element at that level returns true.
     */
    boolean containsUnit(@NotNull final FinancialUnit financialUnit, @Nullable final BookingValuationLevelType bookingValuationLevelType) {
        return this.unitReferences.keySet().contains(new BookingValuationLevelKey(financialUnit, bookingValuationLevelType)) || (financialUnit instanceof ConsolidationUnit && this.residualValueByKey.keySet().contains(new BookingValuationLevelKey(((ConsolidationUnit)financialUnit).getConsolidationDimensionElement(), bookingValuationLevelType)));
    }

    /**
     * Uses the same lookup order as containsUnit. It removes and returns the unit reference if
     * there is one, otherwise the matching residual value, otherwise null. A removed element is no
     * longer killed by killAll.
     */
    @Nullable
    OrganisationElement removeUnit(@NotNull final FinancialUnit financialUnit, @Nullable final BookingValuationLevelType bookingValuationLevelType) {
        final OrganisationElement organisationElement = this.unitReferences.remove(new BookingValuationLevelKey(financialUnit, bookingValuationLevelType));
        if (organisationElement != null) {
            return organisationElement;
        }
        if (financialUnit instanceof ConsolidationUnit) {
            return this.residualValueByKey.remove(new BookingValuationLevelKey(((ConsolidationUnit)financialUnit).getConsolidationDimensionElement(), bookingValuationLevelType));
        }
        return null;
    }

    @NotNull
    Iterator<FinancialAreaReference> drainAreaReferences() {
        // Copies the list before clearing it, so the caller iterates a snapshot and killAll no
        // longer kills these area references; a second call returns an empty iterator.
        final Iterator<FinancialAreaReference> iterator = new ArrayList<FinancialAreaReference>(this.areaReferences).iterator();
        this.areaReferences.clear();
        return iterator;
    }

    @NotNull
    Iterator<FinancialUnitResidualValue> residualValues() {
        // A live view of the map values. Removing through the iterator removes the residual value
        // from the ark, and a change to the map during iteration may make the iterator throw
        // ConcurrentModificationException.
        return this.residualValueByKey.values().iterator();
    }

    @Nullable
    Set<DisplayCurrency> getDisplayCurrencies(final OrganisationElement organisationElement) {
        // Returns null when no currencies were recorded for this element; the lookup uses equals
        // against the area references passed to save.
        return this.displayCurrencies.get(organisationElement);
    }

    private void putUnitReference(@NotNull final FinancialUnit financialUnit, @Nullable final BookingValuationLevelType bookingValuationLevelType, @NotNull final FinancialUnitReference financialUnitReference) {
        final BookingValuationLevelKey<FinancialUnit> bookingValuationLevelKey = new BookingValuationLevelKey<FinancialUnit>(financialUnit, bookingValuationLevelType);
        // Each unit and level pair may be stored only once; a duplicate throws with the unit's
        // name and level in the message.
        if (this.unitReferences.containsKey(bookingValuationLevelKey)) {
            throw new IllegalArgumentException("snh: key is already contained: " + financialUnit.getNameAsString() + " : " + bookingValuationLevelType);
        }
        this.unitReferences.put(bookingValuationLevelKey, financialUnitReference);
    }

    private void putResidualValue(@NotNull final ConsolidationDimensionElement consolidationDimensionElement, final BookingValuationLevelType bookingValuationLevelType, final FinancialUnitResidualValue financialUnitResidualValue) {
        final BookingValuationLevelKey<ConsolidationDimensionElement> bookingValuationLevelKey = new BookingValuationLevelKey<ConsolidationDimensionElement>(consolidationDimensionElement, bookingValuationLevelType);
        // Same one-entry rule per dimension element and level; the message names the residual
        // value rather than the dimension element.
        if (this.residualValueByKey.containsKey(bookingValuationLevelKey)) {
            throw new IllegalArgumentException("snh: key is already contained: " + financialUnitResidualValue.getNameAsString() + " : " + bookingValuationLevelType);
        }
        this.residualValueByKey.put(bookingValuationLevelKey, financialUnitResidualValue);
    }

    private void addAreaReference(@NotNull final FinancialAreaReference financialAreaReference) {
        this.areaReferences.add(financialAreaReference);
    }

    /**
     * Map key that pairs an element with an optional valuation level type; equals and hashCode
     * both dereference the element, so it must be non-null.
     */
    private static class BookingValuationLevelKey<T>
    {
        private final T element;
        private final BookingValuationLevelType valuationLevelType;

        private BookingValuationLevelKey(@NotNull final T element, @Nullable final BookingValuationLevelType bookingValuationLevelType) {
            this.element = element;
            this.valuationLevelType = bookingValuationLevelType;
        }

        @NotNull
        public T getElement() {
            return this.element;
        }

        @Nullable
        public BookingValuationLevelType getBookingValuationLevelType() {
            return this.valuationLevelType;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }
            final BookingValuationLevelKey bookingValuationLevelKey = (BookingValuationLevelKey)o;
            // Two keys are equal when they have the same runtime class, the same level type object
            // (two nulls match), and elements that are equal by equals.
            return this.valuationLevelType == bookingValuationLevelKey.valuationLevelType && this.element.equals(bookingValuationLevelKey.element);
        }

        @Override
        public int hashCode() {
            // A null level type adds zero. For example, an element hash of 7 with a null level
            // gives 31 * 7 + 0 = 217.
            return 31 * this.element.hashCode() + ((this.valuationLevelType != null) ? this.valuationLevelType.hashCode() : 0);
        }
    }
}
