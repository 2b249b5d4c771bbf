package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableFinalizer;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Base class keeping the default financial unit of a {@link FinancialUnitHolder}.
 *
 */
@Persistent
public abstract class AbstractFinancialUnitSupport<F extends FinancialUnit> extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * The owner is stored as field 0 and is what setFinancialUnit and the XML finalizer act on.
     */
    protected AbstractFinancialUnitSupport(FinancialUnitHolder owner){
        this.owner = owner;
    }

    /**
     * The XML element is not applied here. doHandleInitByXML runs later, when the workspace
     * finalizer fires for the owner, so the state is not yet imported when the constructor
     * returns.
     */
    protected AbstractFinancialUnitSupport(FinancialUnitHolder owner, LNElement xmlElement){
        this.owner = owner;
        addXmlImportFinalizer(xmlElement);
    }

    public void fillPanelData(Map<String, Object> panelData){
        Transaction transaction = Transaction.current();
        // Throws NullPointerException if no default unit is set, since createIdentifiableView is
        // called on the read value.
        panelData.put("defaultConsolidationUnit", ((FinancialUnit)readField(defaultFinancialUnitIndex, transaction)).createIdentifiableView());
    }

    public void fillKillingVetoerSubjects(KillingVetoableSet subjects) {
        Transaction transaction = Transaction.current();
        // The default unit is added exactly as read, with no null check.
        subjects.add((FinancialUnit)readField(defaultFinancialUnitIndex, transaction));
    }


    /**
     * Returns the default financial unit.
     *
     * @return financial unit
     */
    @SuppressWarnings("unchecked")
    public F getDefaultFinancialUnit(){
        Transaction transaction = Transaction.current();
        return (F)readField(defaultFinancialUnitIndex, transaction);
    }

    /**
     * Sets the default financial unit and, if requested, schedules model edit events.
     */
    public void setFinancialUnit(F financialUnit, boolean scheduleModelEvents){
        Transaction transaction = Transaction.current();
        // The write comes before fireVetoerModified, so anything triggered by that call which
        // reads the field, such as fillKillingVetoerSubjects, sees the new unit.
        writeField(financialUnit, defaultFinancialUnitIndex, transaction);
        owner.fireVetoerModified();
        // A null unit clears the default. The owner is still notified as a vetoer, but no model
        // edit events are scheduled even when scheduleModelEvents is true.
        if(((FinancialUnit)readField(defaultFinancialUnitIndex, transaction)) != null && scheduleModelEvents){
            owner.scheduleModelEditEvent();
            ((FinancialUnit)readField(defaultFinancialUnitIndex, transaction)).scheduleModelEditEvent();
        }
    }

    /**
     * Returns a default profit center container for a new profit center element.
     *
     * @return default profit center container
     */
    @NotNull
    public abstract DefaultProfitCenterContainer createDefaultProfitCenterContainer(boolean balanceSheetDerivedProfitCenter, boolean sumUpProfitCenter);

    protected FinancialUnitHolder getOwner(){
        return owner;
    }

    // XMLImport //

    @Override
    public abstract LNElement getXMLElement(String elementName);

    /**
     * Invoked from the import finalizer with the element passed to the two-argument constructor,
     * not during construction.
     */
    protected abstract void doHandleInitByXML(LNElement element);

    /**
     * The anonymous finalizer captures xmlElement, which stays referenced until the finalizer
     * runs.
     */
    private void addXmlImportFinalizer(final LNElement xmlElement) {
        XMLImportFinalizer imp = getWorkspaceFinalizer();
        imp.addFinalizer(new XMLImportIdentifiableFinalizer<Identifiable>(owner) {

            protected void run(Identifiable element) {
                doHandleInitByXML(xmlElement);
            }
        });
    }
    /**
     * Called from the constructor, before subclass field initialisers have run, so implementations
     * must not rely on subclass instance fields.
     */
    protected abstract XMLImportFinalizer getWorkspaceFinalizer();

    private FinancialUnitHolder owner;
    private FinancialUnit defaultFinancialUnit;

    /**
     * Returns the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the value of the field
     */
    public Object _ln_getFieldValue(final int anIndex) {
        // Field table order (0 owner, 1 defaultFinancialUnit) must match _ln_getFieldName,
        // _ln_setFieldValue and the static index constants.
        switch (anIndex) {
            case 0:
                return owner;
            case 1:
                return defaultFinancialUnit;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Sets the value of the field with the given index
     * of the field-table.
     *
     * @param anIndex              the index
     * @param aValue               the value
     */
    public void _ln_setFieldValue(final int anIndex, final Object aValue) {
        switch (anIndex) {
            case 0:
                owner = (FinancialUnitHolder) aValue;
                return;
            case 1:
                defaultFinancialUnit = (FinancialUnit) aValue;
                return;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns the number of persistent fields.
     *
     * @return the number of fields
     */
    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    /**
     * Returns the name of the field with the given index
     * of the field-table.
     *
     * @param anIndex the index
     * @return the name of the field
     */
    public String _ln_getFieldName(final int anIndex) {
        switch (anIndex) {
            case 0:
                return "owner";
            case 1:
                return "defaultFinancialUnit";
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }

    /**
     * Returns true if the field with the given index int
     * the field-table is stored in the swap space. Otherwise,
     * false is returned.
     *
     * @param anIndex the index
     * @return true if the fiel is in the swap space
     */
    public boolean _ln_isSwappedField(final int anIndex) {
        switch (anIndex) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + anIndex);
        }
    }


    private Object readField(final int aFieldIndex, final Transaction aTransaction) {
        // Regular fields start at slot 0 of the change manager table. Only swap fields are offset
        // by the superclass field count.
        return _ln_getChangeManager(aTransaction).getFieldValue(this, aFieldIndex + 0, aTransaction);
    }

    /**
     * Writes a field.
     *
     * @param aData       the value for the field
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     */
    private void writeField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        _ln_getChangeManager(aTransaction).setFieldValue(this, aFieldIndex + 0, aData, aTransaction);
    }

    /**
     * Reads a field that is located in the swap space.
     *
     * @param aFieldIndex the index of the field
     * @param aTransaction the transaction
     * @return the value of the field
     */
    private Object readSwapField(final int aFieldIndex, final Transaction aTransaction) {
        return aTransaction.readSwapData(this, aFieldIndex + super._ln_getFieldCount());
    }

    /**
     * Writes a swap field.
     *
     * @param aData        the value for the swap field
     * @param aFieldIndex  the index of the field
     * @param aTransaction the transaction
     */
    private void writeSwapField(final Object aData, final int aFieldIndex, final Transaction aTransaction) {
        aTransaction.writeSwapData(this, aFieldIndex + super._ln_getFieldCount(), (Data) aData);
    }

    /**
     * Indices follow declaration order: ownerIndex 0, defaultFinancialUnitIndex 1, unusedIndex 2,
     * which equals _ln_getFieldCount().
     */
    private static int ownerIndex = 0;
    private static int defaultFinancialUnitIndex = ownerIndex + 1;
    private static int unusedIndex = defaultFinancialUnitIndex + 1;

    public AbstractFinancialUnitSupport(final LogConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }

    public AbstractFinancialUnitSupport(final InstanceConstructorElement aConstructorElement) {
        super(aConstructorElement);
    }
}
