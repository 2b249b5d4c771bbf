/*
 * Stores per-pair settings for eliminating intercompany profit in stocks, linking two
 * consolidatable units with four numeric overrides: profit additions, tax rate, regroup GuV and
 * regroup balance. Every value is read and written through the transaction's change manager by
 * field index, and the index switches near the end map each index onto a Java field. The value -1
 * marks a setting as unset, and toBusinessEventContainer then takes that value from the passed
 * ICProfitEliminationInStocksConfig instead. Instances come from a client container, from an XML
 * element or from the persistence layer's log and snapshot constructors, and they go back out as
 * containers or XML.
 */
package com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class ConsolidationConfigRelation extends DefaultPersistentObject implements
        DefaultObjectGraphMember
        {
// FIELDS
    private FinancialConsolidatable financialConsolidatable1;
    private FinancialConsolidatable financialConsolidatable2;
    private double profitAdditionsValue;
    private double taxRateValue;
    private double regroupGuVValue;
    private double regroupBalanceValue;
    
// CONSTRUCTORS
    public ConsolidationConfigRelation(final ConsolidationConfigRelationContainer conConRelCon) {
        // Each public constructor writes -1 into all four numeric slots first, so a value the
        // source leaves out reads as unset rather than as a null that the unboxing getters could
        // not handle.
        super();
        final Transaction current = Transaction.current();
        this.writeField(new Double(-1), ConsolidationConfigRelation.profitAdditionsIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.taxRateIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupGuVIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupBalanceIndex, current);
        // Both units must be set before restoreFromContainer runs, because it first checks,
        // through matchesContainer, that the container names these same two units by object ID.
        this.setFinancialConsolidatable1((FinancialConsolidatable)SarahServerUtil.getIdentifiableOrNull(conConRelCon.getConsolidationUnit1()));
        this.setFinancialConsolidatable2((FinancialConsolidatable)SarahServerUtil.getIdentifiableOrNull(conConRelCon.getConsolidationUnit2()));
        this.restoreFromContainer(conConRelCon);
    }

    /**
     * The two unit slots get no default here; they stay unset unless the element has a
     * consolidationUnit or partnerConsolidationUnit attribute.
     */
    public ConsolidationConfigRelation(final LNElement xmlElement) {
        super();
        final Transaction current = Transaction.current();
        this.writeField(new Double(-1), ConsolidationConfigRelation.profitAdditionsIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.taxRateIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupGuVIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupBalanceIndex, current);
        // Passing null means no consolidation circle is given to loadFromXML.
        this.loadFromXML(xmlElement, null);
    }

    /**
     * Builds the relation from XML like the single-argument constructor, also handing the given
     * circle to loadFromXML.
     */
    public ConsolidationConfigRelation(final LNElement xmlElement, final ConsolidationCircle consolidationCircle) {
        super();
        final Transaction current = Transaction.current();
        this.writeField(new Double(-1), ConsolidationConfigRelation.profitAdditionsIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.taxRateIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupGuVIndex, current);
        this.writeField(new Double(-1), ConsolidationConfigRelation.regroupBalanceIndex, current);
        this.loadFromXML(xmlElement, consolidationCircle);
    }



// GETTERS & SETTERS
    public FinancialConsolidatable getFinancialConsolidatable1() {
        final Transaction current = Transaction.current();
        return (FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable1Index, current);
    }

    public FinancialConsolidatable getFinancialConsolidatable2() {
        final Transaction current = Transaction.current();
        return (FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable2Index, current);
    }

    /**
     * Unboxes the stored Double, so the slot must hold a value; the public constructors make sure
     * of that by writing -1 first.
     */
    public double getProfitAdditionsValue() {
        final Transaction current = Transaction.current();
        final Double n = (Double)this.readField(ConsolidationConfigRelation.profitAdditionsIndex, current);
        return n;
    }

    /**
     * Writing -1 here makes the setting count as unset again, and toBusinessEventContainer will
     * then use the config's value.
     */
    public void setProfitAdditionsValue(final double n) {
        final Transaction current = Transaction.current();
        this.writeField(new Double(n), ConsolidationConfigRelation.profitAdditionsIndex, current);
    }

    public double getTaxRateValue() {
        final Transaction current = Transaction.current();
        return (Double)this.readField(ConsolidationConfigRelation.taxRateIndex, current);
    }

    public void setTaxRateValue(final double n) {
        final Transaction current = Transaction.current();
        this.writeField(new Double(n), ConsolidationConfigRelation.taxRateIndex, current);
    }

    public double getRegroupGuVValue() {
        final Transaction current = Transaction.current();
        return (Double)this.readField(ConsolidationConfigRelation.regroupGuVIndex, current);
    }

    public void setRegroupGuVValue(final double n) {
        final Transaction current = Transaction.current();
        this.writeField(new Double(n), ConsolidationConfigRelation.regroupGuVIndex, current);
    }

    public double getRegroupBalanceValue() {
        final Transaction current = Transaction.current();
        return (Double)this.readField(ConsolidationConfigRelation.regroupBalanceIndex, current);
    }
    
    public void setRegroupBalanceValue(final double n) {
        final Transaction current = Transaction.current();
        this.writeField(new Double(n), ConsolidationConfigRelation.regroupBalanceIndex, current);
    }

    public void setFinancialConsolidatable1(final FinancialConsolidatable financialConsolidatable1) {
        final Transaction current = Transaction.current();
        this.writeField(financialConsolidatable1, ConsolidationConfigRelation.consolidatable1Index, current);
    }

    public void setFinancialConsolidatable2(final FinancialConsolidatable financialConsolidatable2) {
        final Transaction current = Transaction.current();
        this.writeField(financialConsolidatable2, ConsolidationConfigRelation.consolidatable2Index, current);
    }


    /**
     * Adds both referenced units to the given set, reading them from the change manager for the
     * current transaction.
     */
    public void fillKillingVeteorSubjects(final KillingVetoableSet set) {
        final Transaction current = Transaction.current();
        set.add((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable1Index, current));
        set.add((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable2Index, current));
    }


// HELPER METHODS

    
    void restoreFromContainer(final ConsolidationConfigRelationContainer con) {
        // A container for another pair of units is rejected with an IllegalStateException, so
        // values are never copied onto the wrong relation.
        if (this.matchesContainer(con)) {
            // A null container value becomes -1, the unset marker; for example a null tax rate
            // here is replaced by the config's tax rate when business events are built.
            this.setProfitAdditionsValue((con.getProfitAdditionsValue() == null) ? -1.0 : con.getProfitAdditionsValue());
            this.setTaxRateValue((con.getTaxRateValue() == null) ? -1.0 : con.getTaxRateValue());
            this.setRegroupGuVValue((con.getRegroupGuVValue() == null) ? -1.0 : con.getRegroupGuVValue());
            this.setRegroupBalanceValue((con.getRegroupBalanceValue() == null) ? -1.0 : con.getRegroupBalanceValue());
        }
        else {
            throw new IllegalStateException("snh");
        }
    }

    boolean matchesContainer(final ConsolidationConfigRelationContainer consolidationConfigRelationContainer) {
        // Both pairs must match in the same order: unit 1 against consolidation unit 1 and unit 2
        // against consolidation unit 2, so a swapped pair does not match.
        return this.getFinancialConsolidatable1().getObjectID() == consolidationConfigRelationContainer.getConsolidationUnit1().getObjectID() && this.getFinancialConsolidatable2().getObjectID() == consolidationConfigRelationContainer.getConsolidationUnit2().getObjectID();
    }

    /**
     * Copies the stored values as they are, including any -1 markers, so the container shows which
     * settings are unset instead of filled-in defaults.
     */
    ConsolidationConfigRelationContainer toContainer() {
        final Transaction current = Transaction.current();
        return new ConsolidationConfigRelationContainer(((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable1Index, current)).createIdentifiableView(), ((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable2Index, current)).createIdentifiableView(), (Double)this.readField(ConsolidationConfigRelation.profitAdditionsIndex, current), (Double)this.readField(ConsolidationConfigRelation.taxRateIndex, current), (Double)this.readField(ConsolidationConfigRelation.regroupGuVIndex, current), (Double)this.readField(ConsolidationConfigRelation.regroupBalanceIndex, current));
    }

    /**
     * Resolves each of the four settings separately: a stored -1 is replaced by the matching value
     * from the config, and any other value is kept. With a stored tax rate of -1, a config tax
     * rate of 0.3 and a stored profit addition of 0.1, the result carries tax 0.3 and profit
     * addition 0.1.
     */
    ConsolidationBERelationContainer toBusinessEventContainer(final double n, final ICProfitEliminationInStocksConfig icProfitEliminationInStocksConfig) {
        final Transaction current = Transaction.current();
        double taxRateValue;
        // The test is an exact comparison with -1.0, so only that value falls back; any other
        // negative number is passed on unchanged.
        if ((double)this.readField(ConsolidationConfigRelation.taxRateIndex, current) == -1.0) {
            taxRateValue = icProfitEliminationInStocksConfig.getTaxRateValue();
        }
        else {
            taxRateValue = (double)this.readField(ConsolidationConfigRelation.taxRateIndex, current);
        }
        final double n2 = taxRateValue;
        double profitAdditionsValue;
        if ((double)this.readField(ConsolidationConfigRelation.profitAdditionsIndex, current) == -1.0) {
            profitAdditionsValue = icProfitEliminationInStocksConfig.getProfitAdditionsValue();
        }
        else {
            profitAdditionsValue = (double)this.readField(ConsolidationConfigRelation.profitAdditionsIndex, current);
        }
        final double n3 = profitAdditionsValue;
        double regroupGuVValue;
        if ((double)this.readField(ConsolidationConfigRelation.regroupGuVIndex, current) == -1.0) {
            regroupGuVValue = icProfitEliminationInStocksConfig.getRegroupGuVValue();
        }
        else {
            regroupGuVValue = (double)this.readField(ConsolidationConfigRelation.regroupGuVIndex, current);
        }
        final double n4 = regroupGuVValue;
        double regroupBalanceValue;
        if ((double)this.readField(ConsolidationConfigRelation.regroupBalanceIndex, current) == -1.0) {
            regroupBalanceValue = icProfitEliminationInStocksConfig.getRegroupBalanceValue();
        }
        else {
            regroupBalanceValue = (double)this.readField(ConsolidationConfigRelation.regroupBalanceIndex, current);
        }
        final double n5 = regroupBalanceValue;
        // After the two unit views, the arguments go in this order: the caller's n, profit
        // additions, tax rate, regroup GuV, regroup balance. The tax rate and profit additions are
        // swapped compared with the order in which they were worked out, so keep the positions in
        // step with the container's constructor.
        return new ConsolidationBERelationContainer(((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable1Index, current)).createIdentifiableView(), ((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable2Index, current)).createIdentifiableView(), n, n3, n2, n4, n5);
    }

    /**
     * Reads only the attributes that are present, so any setting left out of the element keeps the
     * -1 written by the constructor.
     */
    private void loadFromXML(final LNElement lnElement, final ConsolidationCircle consolidationCircle) {
        if (XMLUtil.containsAttribute(lnElement, "profitAdditionsValue")) {
            this.setProfitAdditionsValue(XMLUtil.getDouble(lnElement, "profitAdditionsValue"));
        }
        if (XMLUtil.containsAttribute(lnElement, "taxRateValue")) {
            this.setTaxRateValue(XMLUtil.getDouble(lnElement, "taxRateValue"));
        }
        // productionCostsValue wins over regroupGuVValue when both are present; getXMLElement
        // writes only regroupGuVValue, so elements it produces are read through the else branch.
        if (XMLUtil.containsAttribute(lnElement, "productionCostsValue")) {
            this.setRegroupGuVValue(XMLUtil.getDouble(lnElement, "productionCostsValue"));
        }
        else if (XMLUtil.containsAttribute(lnElement, "regroupGuVValue")) {
            this.setRegroupGuVValue(XMLUtil.getDouble(lnElement, "regroupGuVValue"));
        }
        // In the same way, regroupDeltaValue takes priority over regroupBalanceValue, and the
        // attribute name this class writes out is the fallback.
        if (XMLUtil.containsAttribute(lnElement, "regroupDeltaValue")) {
            this.setRegroupBalanceValue(XMLUtil.getDouble(lnElement, "regroupDeltaValue"));
        }
        else if (XMLUtil.containsAttribute(lnElement, "regroupBalanceValue")) {
            this.setRegroupBalanceValue(XMLUtil.getDouble(lnElement, "regroupBalanceValue"));
        }
        // The numeric settings above are already written when these checks throw, so an element
        // with consolidationUnit1 fails only after partly filling the object.
        if (XMLUtil.containsAttribute(lnElement, "consolidationUnit1")) {
            throw new UnsupportedOperationException("legacy not supported anymore!");
        }
        if (XMLUtil.containsAttribute(lnElement, "consolidationUnit2")) {
            throw new UnsupportedOperationException("legacy not supported anymore!");
        }
        if (XMLUtil.containsAttribute(lnElement, "consolidationUnit")) {
            // The units are looked up through XMLRestoreContext, which throws a runtime exception
            // instead of returning null when the identifier cannot be resolved.
            this.setFinancialConsolidatable1((FinancialConsolidatable)XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "consolidationUnit"));
        }
        if (XMLUtil.containsAttribute(lnElement, "partnerConsolidationUnit")) {
            this.setFinancialConsolidatable2((FinancialConsolidatable)XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "partnerConsolidationUnit"));
        }
        // The companyBen1 and companyBen2 attributes are rejected in the same way as
        // consolidationUnit1 and consolidationUnit2.
        if (XMLUtil.containsAttribute(lnElement, "companyBen1")) {
            throw new UnsupportedOperationException("legacy not supported anymore!");
        }
        if (XMLUtil.containsAttribute(lnElement, "companyBen2")) {
            throw new UnsupportedOperationException("legacy not supported anymore!");
        }
    }

    @Override
    public LNElement getXMLElement(final String s) {
        final Transaction current = Transaction.current();
        final LNElement lnElement = new LNElement(s);
        lnElement.setAttribute("profitAdditionsValue", XMLUtil.toString((double)this.readField(ConsolidationConfigRelation.profitAdditionsIndex, current)));
        lnElement.setAttribute("taxRateValue", XMLUtil.toString((double)this.readField(ConsolidationConfigRelation.taxRateIndex, current)));
        lnElement.setAttribute("regroupGuVValue", XMLUtil.toString((double)this.readField(ConsolidationConfigRelation.regroupGuVIndex, current)));
        lnElement.setAttribute("regroupBalanceValue", XMLUtil.toString((double)this.readField(ConsolidationConfigRelation.regroupBalanceIndex, current)));
        // A unit that is not set is left out instead of written as an empty attribute, so reading
        // the element back leaves that slot unset.
        if (this.readField(ConsolidationConfigRelation.consolidatable1Index, current) != null) {
            lnElement.setAttribute("consolidationUnit", XMLUtil.toString(((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable1Index, current)).getObjectID()));
        }
        if (this.readField(ConsolidationConfigRelation.consolidatable2Index, current) != null) {
            lnElement.setAttribute("partnerConsolidationUnit", XMLUtil.toString(((FinancialConsolidatable)this.readField(ConsolidationConfigRelation.consolidatable2Index, current)).getObjectID()));
        }
        return lnElement;
    }
    
// STATIC VARIABLES
    private static int consolidatable1Index = 0;
    private static int consolidatable2Index = 1;
    private static int profitAdditionsIndex = 2;
    private static int taxRateIndex = 3;
    private static int regroupGuVIndex = 4;
    private static int regroupBalanceIndex = 5;

    /**
     * It is the next index after the six used slots, which matches the count returned by
     * _ln_getFieldCount.
     */
    private static int extraIndex  = 6;

// MIDDLEWARE GENERATED CODE
    public Object _ln_getFieldValue(final int n) {
        try {
            switch (n) {
                case 0: {
                    return this.financialConsolidatable1;
                }
                case 1: {
                    return this.financialConsolidatable2;
                }
                case 2: {
                    return this.profitAdditionsValue;
                }
                case 3: {
                    return this.taxRateValue;
                }
                case 4: {
                    return this.regroupGuVValue;
                }
                case 5: {
                    return this.regroupBalanceValue;
                }
            }
            // Any index other than 0 to 5 ends up here, and the catch below throws the same
            // exception again unchanged.
            throw new IllegalStateException("wrong index: " + n);
        }
        catch (IllegalStateException rethrowByMW$ex) {
            throw passThroughException(rethrowByMW$ex);
        }
    }
    
    /**
     * Stores a raw value into the Java field for a slot; for slots 2 to 5 the cast unboxes a
     * Double, so a null value there would throw.
     */
    public void _ln_setFieldValue(final int n, final Object o) {
        try {
            switch (n) {
                case 0: {
                    this.financialConsolidatable1 = (FinancialConsolidatable)o;
                    return;
                }
                case 1: {
                    this.financialConsolidatable2 = (FinancialConsolidatable)o;
                    return;
                }
                case 2: {
                    this.profitAdditionsValue = (double)o;
                    return;
                }
                case 3: {
                    this.taxRateValue = (double)o;
                    return;
                }
                case 4: {
                    this.regroupGuVValue = (double)o;
                    return;
                }
                case 5: {
                    this.regroupBalanceValue = (double)o;
                    return;
                }
            }
            throw new IllegalStateException("wrong index: " + n);
        }
        catch (IllegalStateException rethrowByMW$ex) {
            throw passThroughException(rethrowByMW$ex);
        }
    }
    
    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases in the switches above; readSwapField and writeSwapField
        // use the parent's count, not this one, as their offset.
        return 6;
    }
    
    /**
     * Gives the Java field name for each slot, in the same order as the getter and setter
     * switches.
     */
    public String _ln_getFieldName(final int n) {
        try {
            switch (n) {
                case 0: {
                    return "financialConsolidatable1";
                }
                case 1: {
                    return "financialConsolidatable2";
                }
                case 2: {
                    return "profitAdditionsValue";
                }
                case 3: {
                    return "taxRateValue";
                }
                case 4: {
                    return "regroupGuVValue";
                }
                case 5: {
                    return "regroupBalanceValue";
                }
            }
            throw new IllegalStateException("wrong index: " + n);
        }
        catch (IllegalStateException rethrowByMW$ex) {
            throw passThroughException(rethrowByMW$ex);
        }
    }
    
    /**
     * No slot is stored as swap data; all six go through readField and writeField instead of the
     * swap methods.
     */
    public boolean _ln_isSwappedField(final int n) {
        try {
            switch (n) {
                case 0: {
                    return false;
                }
                case 1: {
                    return false;
                }
                case 2: {
                    return false;
                }
                case 3: {
                    return false;
                }
                case 4: {
                    return false;
                }
                case 5: {
                    return false;
                }
            }
            throw new IllegalStateException("wrong index: " + n);
        }
        catch (IllegalStateException rethrowByMW$ex) {
            throw passThroughException(rethrowByMW$ex);
        }
    }
    
    private Object readField(final int n, final Transaction transaction) {
        // The index is passed with no offset, so slot 0 here is the first entry of this class's
        // own field table.
        return this._ln_getChangeManager(transaction).getFieldValue((DefaultObjectGraphMember)this, n + 0, transaction);
    }
    
    private void writeField(final Object o, final int n, final Transaction transaction) {
        this._ln_getChangeManager(transaction).setFieldValue((DefaultObjectGraphMember)this, n + 0, o, transaction);
    }
    
    private Object readSwapField(final int n, final Transaction transaction) {
        // Swap slots are numbered after the parent's fields, so index n of this class maps to n
        // plus the parent's field count.
        return transaction.readSwapData((DefaultObjectGraphMember)this, n + super._ln_getFieldCount());
    }
    
    private void writeSwapField(final Object o, final int n, final Transaction transaction) {
        transaction.writeSwapData((DefaultObjectGraphMember)this, n + super._ln_getFieldCount(), (Data)o);
    }
    
    /**
     * Used by the persistence layer to rebuild an instance from a log entry; unlike the public
     * constructors, it writes no -1 defaults.
     */
    public ConsolidationConfigRelation(final LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }
    
    /**
     * Rebuilds an instance from a snapshot element, leaving every field to the parent constructor.
     */
    public ConsolidationConfigRelation(final InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
    
    /**
     * Returns the exception it is given unchanged, so the catch blocks throw the very same
     * IllegalStateException with its message and stack trace.
     */
    private static IllegalStateException passThroughException(final IllegalStateException ex) {
        return ex;
    }
}
