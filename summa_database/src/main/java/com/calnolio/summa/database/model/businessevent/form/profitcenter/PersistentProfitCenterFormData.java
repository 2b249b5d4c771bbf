/*
 * Persists a profit-center form as one shared parameter object and a list of profit center object
 * IDs, both held in transaction-managed fields that follow the superclass's own fields. It can be
 * built from the client-side container, from XML, or from log and snapshot elements, and
 * instantiateFormData turns it back into a container. Revalidation, state checks and booking
 * creation run over every entry in the block data list, casting each one to the profit-center
 * block type and handing it the same stored parameter. getXMLElement and restoreFromXml must agree
 * on child element and attribute names so that saved data reads back unchanged.
 */
package com.calnolio.summa.database.model.businessevent.form.profitcenter;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.form.AbstractPersistentBlockFormData;
import com.calnolio.summa.database.model.businessevent.form.FormBookingHandler;
import com.calnolio.summa.database.model.businessevent.form.PersistentFormBlockData;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.AbstractBlockFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent implementation of the {@link ProfitCenterFormData} class.
 *
 */
public class PersistentProfitCenterFormData extends AbstractPersistentBlockFormData implements DefaultObjectGraphMember {

  
    // --------------------------------------------------------------------------------------------
    // fields
    // --------------------------------------------------------------------------------------------

    private PersistentProfitCenterFormParameter parameter;
    /**
     * Holds profit center object IDs rather than the profit centers themselves.
     * replaceProfitCenters adds a replacement ID only when that ID is not already in the list.
     */
    private PersistentList<Long> profitCenterList;
  
    // --------------------------------------------------------------------------------------------
    // construction
    // --------------------------------------------------------------------------------------------

    /**
     * Restores the form data from its XML representation.
     * 
     * @param xMLElement element to restore from
     * @param journal    journal the form data belongs to
     */
    public PersistentProfitCenterFormData(LNElement xMLElement, Journal journal) {
        super(xMLElement);
        Transaction t = Transaction.current();
        // The empty list has to be stored before restoreFromXml runs, because restoring appends
        // each ProfitCenter child's oid to the stored list and would otherwise have no list to add
        // to.
        setField(new PersistentArrayList<>(), profitCentersIndex, t);
        restoreFromXml(xMLElement, journal);
    }
    public PersistentProfitCenterFormData(ProfitCenterFormData formData) {
        super(formData);
        Transaction t = Transaction.current();
        setField(new PersistentArrayList<>(), profitCentersIndex, t);
        // The parameter is stored first. The loop then copies profit centers 0 to
        // getProfitCenterCount()-1 from the container, in order, as boxed Long IDs.
        setField(new PersistentProfitCenterFormParameter(formData.getProfitCenterFormParameter()), parameterIndex, t);
        for(int i = 0; i < formData.getProfitCenterCount(); i++) {
            ((PersistentList<Long>) getField(profitCentersIndex, t)).add(Long.valueOf(formData.getProfitCenter(i)));
        }
       
    }

    @Override
    public boolean revalidate(FormValueContext value) {
        Transaction t = Transaction.current();
        boolean result = false;
        // Uses non-short-circuit |= so that every block is revalidated even after an earlier one
        // returns true. The result is true when at least one block returns true, and false when
        // there are no blocks.
        for (PersistentProfitCenterFormBlockData fieldBlockData : (List<PersistentProfitCenterFormBlockData>) (List) getBlockDataList()) {
            result |= fieldBlockData.revalidate(value, (PersistentProfitCenterFormParameter) getField(parameterIndex, t));
        }

        return result;
    }

    @Override
    public BusinessEventState checkState(FormValueContext value) {
        Transaction t = Transaction.current();
    	// Starts as valid, so a form with no blocks is valid. A block's state replaces the running
    	// state only when it compares greater, so the result is the highest-ordered state among
    	// all blocks.
    	BusinessEventState state = BusinessEventState.createValidState();
        for (PersistentFormBlockData blk : getBlockDataList()) {
            PersistentProfitCenterFormBlockData passedBlk = (PersistentProfitCenterFormBlockData) blk;
            BusinessEventState blkState = passedBlk.checkState(value, (PersistentProfitCenterFormParameter) getField(parameterIndex, t));
            state = state.compareTo(blkState) < 0 ? blkState : state;
        }
        return state;
    }
    @Override
    public void createBookings(FormBookingHandler handler, FormValueContext formValueContext) {
        Transaction t = Transaction.current();
    	((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).registerBookingKeys(handler);
        for (PersistentProfitCenterFormBlockData fieldBlockData : (List<PersistentProfitCenterFormBlockData>) (List) getBlockDataList()) {
            fieldBlockData.createBookings(handler, formValueContext, (PersistentProfitCenterFormParameter) getField(parameterIndex, t));
        }
    }
    /**
     * This getter and the two valuation level getters below all read from the stored parameter and
     * keep no copy in this object.
     */
    @Override
    public TransactionCurrency getTransactionCurrency() {
        Transaction t = Transaction.current();
        return ((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).getTransactionCurrency();
    }
    @Override
    public ValuationLevelDelta getValuationLevel() {
        Transaction t = Transaction.current();
        return ((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).getValuationLevel();
    }
    @Override
    public ValuationLevel getBaseValuationLevel() {
        Transaction t = Transaction.current();
        return ((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).getBaseValuationLevel();
    }
    /**
     * Delegates entirely to the parameter, which throws when its current valuation level is not in
     * replacee.
     */
    @Override
    public boolean replaceValuationLevelDeltas(Set replacee, ValuationLevelDelta delta) {
        Transaction t = Transaction.current();
    	return ((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).replaceValuationLevelDeltas(replacee, delta);
    }
    @Override
    public boolean replaceProfitCenters(Set<ProfitCenter> profitCenters, ProfitCenter profitCenter) {
        Transaction t = Transaction.current();
        // The superclass result is kept, and the loop below can only turn it from false to true.
        boolean result = super.replaceProfitCenters(profitCenters, profitCenter);

        // Example: with the list [5, 7], profitCenters {5, 7} and replacement 9, the list becomes
        // [7, 9] after 5 and [9] after 7, and the method returns true.
        for (ProfitCenter replaceMe : profitCenters) {
            if (((PersistentList<Long>) getField(profitCentersIndex, t)).contains(replaceMe.getObjectID())) {
                ((PersistentList<Long>) getField(profitCentersIndex, t)).remove(Long.valueOf(replaceMe.getObjectID()));
                if (!((PersistentList<Long>) getField(profitCentersIndex, t)).contains(profitCenter.getObjectID())) {
                    ((PersistentList<Long>) getField(profitCentersIndex, t)).add(Long.valueOf(profitCenter.getObjectID()));
                }
                result = true;
            }
        }
        return result;
    }
    @Override
    public void fillKillingVetoerSubjects(KillingVetoableSet vetoableSet) {
        Transaction t = Transaction.current();
        // The superclass adds its subjects first, then the parameter adds its base valuation
        // level.
        super.fillKillingVetoerSubjects(vetoableSet);
        ((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).addVetoSubject(vetoableSet);
    }
    @Override
    public boolean isCopyToActualTimeLevelAllowed() {
        return true;
    }
    @Override
    public boolean needsAtLeastOneCostCenter() {
        return true;
    }
    @Override
    protected AbstractBlockFormData instantiateFormData() {
        Transaction t = Transaction.current();
        // Copying into a new ArrayList gives the container a plain list that is separate from the
        // persistent one.
        return new ProfitCenterFormData(((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).generate(),
                new ArrayList<>((PersistentList<Long>) getField(profitCentersIndex, t)));
    }

    @Override
    public LNElement getXMLElement(String name) {
        Transaction t = Transaction.current();
        LNElement element = super.getXMLElement(name);
        // The parameter goes under the child name "ProfitCenterFormParameter", followed by one
        // "ProfitCenter" child with an "oid" attribute per ID. restoreFromXml reads these exact
        // names back.
        element.addChild(((PersistentProfitCenterFormParameter) getField(parameterIndex, t)).getXMLElement("ProfitCenterFormParameter"));
        for(Long oid : (PersistentList<Long>) getField(profitCentersIndex, t)) {
            LNElement pcel = new LNElement("ProfitCenter");
            pcel.setAttribute("oid", XMLUtil.toString(oid.longValue()));
            element.addChild(pcel);
        }
        
        return element;
    }
    
    private void restoreFromXml(LNElement el, Journal journal) {
        Transaction t = Transaction.current();
        LNElement pPar = el.getChild("ProfitCenterFormParameter");
        setField(new PersistentProfitCenterFormParameter(pPar, journal), parameterIndex, t);
        // IDs are appended in the order getChildren returns them. An element with no ProfitCenter
        // children restores to an empty list.
        for(LNElement pcel : (List<LNElement>) (List) el.getChildren("ProfitCenter")) {
            ((PersistentList<Long>) getField(profitCentersIndex, t)).add(Long.valueOf(XMLRestoreContext.getObjectID(pcel, "oid")));
        }
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // the first indices belong to the super class
        if (i < 2) {
            return super._ln_getFieldValue(i);
        }
        // Absolute indices 2 and 3 map to parameter and profitCenterList. getField and setField
        // add the same offset of 2 to parameterIndex 0 and profitCentersIndex 1, so the offset and
        // these cases must change together.
        switch (i - 2) {
            case 0:
                return parameter;
            case 1:
                return profitCenterList;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        if (i < 2) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 2) {
            case 0:
                parameter = (PersistentProfitCenterFormParameter) value;
                return;
            case 1:
                profitCenterList = (PersistentList<Long>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts the two indices below 2 that are delegated to the superclass plus the two fields
        // declared here. It must stay in step with the switch statements and the offset of 2.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 2) {
            return super._ln_getFieldName(i);
        }
        switch (i - 2) {
            case 0:
                return "parameter";
            case 1:
                return "profitCenterList";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 2) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 2) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }
    
    /**
     * Local indices relative to this class. getField and setField shift them by 2 to reach the
     * absolute field numbers used by the _ln_ methods.
     */
    private static int parameterIndex = 0;
    private static int profitCentersIndex = 1;
    private static int baseIndex = 2;

    // field values are read and written through the change manager of the transaction
    private Object getField(int index, Transaction t) {
        // Example: getField(profitCentersIndex, t) asks the change manager for field 1 + 2 = 3,
        // which _ln_getFieldValue answers with profitCenterList.
        return _ln_getChangeManager(t).getFieldValue(this, index + 2, t);
    }
    private void setField(Object value, int index, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, index + 2, value, t);
    }

    private Object readSwapField(int index, Transaction t) {
        return t.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction t) {
        t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * The log and snapshot constructors only pass the element to the superclass and write no
     * fields here.
     */
    public PersistentProfitCenterFormData(LogConstructorElement element) {
        super(element);
    }

    public PersistentProfitCenterFormData(InstanceConstructorElement element) {
        super(element);
    }
}
