package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.summa.database.model.businessevent.creditlineinterestcalc.PersistentCreditLineInterestBEDataProvider;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.communication.servlet.imdb.CreditLineInterestCalcServlet;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBEDataProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 *This class represents the servlet for credit line interest calculation
 */

public class CreditLineInterestCalcServletImpl extends AbstractIMDBServlet implements CreditLineInterestCalcServlet {

    /**
     * reads the affectionstate of a value holder
     * @param newValueHolders the selected value holders, may be null
     * @param parameter the id of the relevant value holder
     * @return the enum constant
     */
    @Override
    public CreditLineInterestBEDataProvider.AffectionState readAffectionState(@Nullable List<IdentifiableView> newValueHolders,
                                             long parameter) {

        // get the value holder
        ValueHolder relevantValueHolder;
        // An unknown relevant value holder is reported as NON_AFFECTS instead of failing.
        try {
            relevantValueHolder = IdentifiableManager.current().getIdentifiable(parameter);
        } catch (IdentifiableNotFoundException e) {
            return CreditLineInterestBEDataProvider.AffectionState.NON_AFFECTS;
        }

        // get the selected valueholders
        List<ValueHolder> selectedValueHolders = new ArrayList<>();
        // A null selection is treated like an empty one.
        if(newValueHolders != null) {
            for (IdentifiableView identifiableView : newValueHolders) {
                // Selected holders are looked up with the runtime-exception variant. So, unlike
                // the relevant holder, an unknown id here propagates as an unchecked exception.
                selectedValueHolders.add((ValueHolder) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        identifiableView.getObjectID()));
            }
        }

        // Each call starts from a new empty set, so nothing carries over between calls.
        return PersistentCreditLineInterestBEDataProvider.getAffectionState(
                selectedValueHolders,
                relevantValueHolder,
                new HashSet<>());
    }
}
