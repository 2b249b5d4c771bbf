/*
 * Wraps a value holder that is reached through a reference position. It keeps that position's ID
 * and combines it with the value holder's object ID into a string ID. As a result, elements for
 * the same value holder under different reference positions get different string IDs. The
 * reference position and the value holder are looked up by ID on demand, which yields the account
 * value type and a type label prefixed with Referenced. A non-NIL name passed in replaces the
 * element's name after the base constructor has run.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.FormulaCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.SubTotalCalculationDelegate;
import com.calnolio.summa.database.model.financial.calculated.TimeSeriesCalculationDelegate;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public class LNOLAPReferencedValueHolderElement extends LNOLAPValueHolderElement {

    private final long referencePositionID;

    /**
     * For reference position 12 and object 34 this yields 12_REF_34.
     */
    public static String createObjectIDAttribute(long referencePositionID, long objectID) {
        return (Long.toString(referencePositionID) + "_REF_" + Long.toString
                (objectID));
    }

    public LNOLAPReferencedValueHolderElement(LNOLAPHierarchy hierarchy, ValueHolder valueHolder, String label, String
            valueKey, long referencePositionID, LNOLAPValueHolderElement parent, @NotNull Name name) {
        super(hierarchy, valueHolder, label, valueKey, parent);
        this.referencePositionID = referencePositionID;
        // A NIL name leaves whatever name the base constructor set.
        if (!name.isNIL()) {
            this.propName().set(name);
        }
    }

    @Override
    public String getObjectIDAttribute() {
        return LNOLAPReferencedValueHolderElement.createObjectIDAttribute(this.referencePositionID, this.getObjectID());
    }

    public ReferencePosition getReferencePosition() {
        // Casts the lookup result, so an ID that names another kind of identifiable fails with
        // ClassCastException.
        return (ReferencePosition) IdentifiableManager.current().getIdentifiableThrowRuntimeException(this
                .referencePositionID);
    }

    //--------------------------------------------------------------------------
    // MSC
    //--------------------------------------------------------------------------

    public byte getAccountValueType() {
        // Resolves the reference position again on each call and reads the value type of its
        // account type.
        ReferencePosition referencePosition = this.getReferencePosition();
        return referencePosition.getAccountType().getValueType();
    }

    //--------------------------------------------------------------------------
    // LNOLAPElement
    //--------------------------------------------------------------------------

    @Override
    public String getType() {

        ValueHolder valueHolder = IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.getObjectID
                ());

        // Calculated positions are split by delegate kind; subtotal delegates are split further by
        // whether their container marks a partial sum.
        if (valueHolder instanceof CalculatedPosition) {
            CalculationDelegate delegate = ((CalculatedPosition) valueHolder).getCalculationDelegate();
            if (delegate instanceof SubTotalCalculationDelegate) {
                if (((SubTotalCalculationDelegateContainer) (((CalculatedPosition) valueHolder)
                        .getCalculationDelegate()).createContainer()).isPartialSum()) {
                    return "ReferencedSubTotal";
                } else {
                    return "ReferencedTotal";
                }
            } else if (delegate instanceof FormulaCalculationDelegate) {
                return "ReferencedFormula";
            } else if (delegate instanceof TimeSeriesCalculationDelegate) {
                return "ReferencedTimeSeries";
            } else {
                // Any other delegate kind is rejected with its class name in the message, so a new
                // delegate kind needs its own branch here.
                throw new ClassCastException("unknown CalculationDelegate: " + delegate.getClass().getName());
            }
        } else {
            // For plain value holders, accounts get ReferencedAccount and every other kind gets
            // ReferencedPosition.
            if (valueHolder instanceof Account) {
                return "ReferencedAccount";
            } else {
                return "ReferencedPosition";
            }
        }
    }

    //--------------------------------------------------------------------------
    // getter
    //--------------------------------------------------------------------------

    public long getReferencePositionID() {
        return referencePositionID;
    }

}
