package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.StateType;

import java.util.Iterator;

import ln.xml.LNElement;

/**
 * {@link com.calnolio.sarah.database.model.state.State} that saves if a {@link Journal} in the model has
 * {@link ValueDependentBE} entries that must be re-evaluated.
 */
public class JournalStateRecalculationNecessary extends AbstractJournalState {

    public JournalStateRecalculationNecessary() {
        super();
    }

    @Override
    protected StateType getStateType() {
        return StateType.JournalRecalculationNecessary;
    }

    @Override
    protected Iterator<ValueDependentBE> getValueListenerIterator() {
        // The state covers exactly the listeners the handler reports as expired.
        return SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler().getExpiredListeners();
    }

    public LNElement getLNXMLElement(String string) {
        return new LNElement(string);
    }

    /**
     * Nothing is read, since the state is derived from the listener handler and its XML element is
     * written empty.
     */
    public void initByXMLElement(LNElement element) {

    }
}
