package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.changeactions;

import com.calnolio.summa.database.accountvalue.changeactions.AbstractAVABChangeAction;
import com.calnolio.summa.database.accountvalue.changeactions.ValueHandleStrategy;
import com.calnolio.summa.database.accountvalue.database.InnerAccountValueUpdate;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;

/**
 * This change action prepares changes to the booking valuation level of {@link OrganisationElementReference}s and
 * updates the parent values accordingly.
 **/
public class BookingValuationLevelChangeAction extends AbstractAVABChangeAction {

    /**
     * Valuation level location the values are coming from before the change.
     **/
    private final BookingValuationLevelType fromLevel;

    /**
     * Valuation level the values belong to after the change.
     **/
    private final BookingValuationLevelType toLevel;

    /**
     * Action that updates the value of the given BookingValuationLevel.
     **/
    private final Runnable updateAction;

    /**
     * Creates a change action for the specified consolidatable.
     *
     * @param consolidatable the changed consolidatable
     * @param fromLevel      the current bookingValuationLevel
     * @param toLevel        the target bookingValuationLevel
     * @param updateAction   the action to execute when update the level
     */
    public BookingValuationLevelChangeAction(final FinancialValueHolder consolidatable,
                                             final BookingValuationLevelType fromLevel,
                                             final BookingValuationLevelType toLevel,
                                             final Runnable updateAction) {
        super(false);
        this.fromLevel = fromLevel;
        this.toLevel = toLevel;
        this.updateAction = updateAction;
        // Registers the holder as changed so that execute() moves its values.
        reportConsolidatableChange(consolidatable);
    }

    /**
     * Creates a change action for the specified consolidatables
     *
     * @param consolidatables the changed consolidatables
     * @param fromLevel       the current bookingValuationLevel
     * @param toLevel         the target bookingValuationLevel
     * @param updateAction    the action to execute when update the level
     */
    public BookingValuationLevelChangeAction(final Set<FinancialValueHolder> consolidatables,
                                             final BookingValuationLevelType fromLevel,
                                             final BookingValuationLevelType toLevel,
                                             final Runnable updateAction) {
        super(false);
        this.fromLevel = fromLevel;
        this.toLevel = toLevel;
        this.updateAction = updateAction;

        // An empty set reports nothing, so the value passes in execute() have no references to
        // handle.
        for (final FinancialValueHolder consolidatable : consolidatables) {
            reportConsolidatableChange(consolidatable);
        }
    }

    /**
     * Removes the values matching the current level from the value parents, runs the update action and then
     * updates the value parents with the values matching the new level.
     */
    @Override
    public void execute() {
        // Order matters. Values matching fromLevel are taken out of the parents first, then
        // updateAction switches the level, and then values matching toLevel are added back with no
        // strategies. The remove and add steps bracket the level change.
        updateValuesForLevel(fromLevel, EnumSet.of(ValueHandleStrategy.REMOVE_VALUES_FROM_PARENT));
        updateAction.run();
        updateValuesForLevel(toLevel, Collections.<ValueHandleStrategy>emptySet());
    }

    /**
     * Updates the parent values of all changed references without value children with the values of their targets
     * that match the given level, using the given {@code strategies}.
     *
     * @param bookingvaluationlevelType Bookingvalutionlevel
     * @param strategies                set of strategies to use for updating the values
     */
    private void updateValuesForLevel(final BookingValuationLevelType bookingvaluationlevelType,
                                      final Set<ValueHandleStrategy> strategies) {
        for (final FinancialValueHolder consolidatable : getChangedConsolidatables()) {
            // Null entries, sub totals and consolidation unit group individuals are skipped, so
            // the assert below expects only references to remain.
            if (consolidatable == null || consolidatable instanceof OrganisationSubTotal || consolidatable instanceof ConsolidationUnitGroupIndividual) {
                continue;
            }

            // This is checked only when assertions are enabled. Otherwise a non-reference that
            // reaches here fails at the cast to OrganisationElementReference.
            assert consolidatable instanceof OrganisationElementReference :
                    "only OrganisationElementReferences should have bookingValuationLevel! found: " + consolidatable;
            // Only references without value children are updated from their target's values.
            // References that have value children are left untouched.
            if (!consolidatable.getValueChildren().hasNext()) {
                final QuoteDependentReferenceTarget target = ((OrganisationElementReference) consolidatable).getTarget();

                //value holder
                final FinancialValueHolder valueParent = consolidatable.getValueParent();

                //values for the target
                final Iterator<PersistentValue> allValues = ValueDatabaseFacade.getAllConsolidatableValues(target);

                // Lazy filter that keeps only target values whose valuation level matches the
                // given level type. It can be iterated only once.
                final Iterator<PersistentValue> applicableAreasSpecificValues = new IteratorUtil.FilterIterator<PersistentValue>(allValues) {
                    @Override
                    public boolean accept(final PersistentValue persistentValue) {
                        return ValueDatabaseFacade.doesBookingValuationLevelTypeMatchToValuationLevel(bookingvaluationlevelType, persistentValue.getValuationLevel());
                    }
                };

                // The update generator consumes the one-pass filtered iterator, so the updates can
                // be produced from it only once.
                updateParentValues(valueParent,
                        () -> InnerAccountValueUpdate.generateUpdates(Collections.singletonMap(null, null),
                                applicableAreasSpecificValues, strategies));
            }
        }
    }

}
