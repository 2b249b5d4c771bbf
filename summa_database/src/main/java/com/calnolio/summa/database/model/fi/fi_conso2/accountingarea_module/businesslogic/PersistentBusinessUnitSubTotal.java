/*
 * Keeps a subtotal element of an accounting-area tree, holding a calcToPrevSubtotal flag and a
 * list of organisation subtotals that refer to it. The flag sits at absolute field index 8, just
 * past the superclass's 8 fields, and is read and written through the current transaction's change
 * manager. The _ln_ methods expose the raw fields by absolute index. Changing the flag queues a
 * sum change for each referencing subtotal, a rename is passed on to each of them, and killing
 * this element kills them first. The flag also round-trips through panel maps and an XML
 * attribute.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.accountvalue.changeactions.SumChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitSubTotalRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class PersistentBusinessUnitSubTotal extends AbstractConsolidatableElement<AccountingAreaElement> implements BusinessUnitSubTotal, BusinessUnitSubTotalRQLCapable, DefaultObjectGraphMember {

    /**
     * Raw slot for the flag; apart from the _ln_ accessors, it is accessed only through readField
     * and writeField with CALC_TO_PREV_SUBTOTAL_INDEX.
     */
    private boolean calcToPrevSubtotal;
    /**
     * Organisation subtotals registered through addReference; each is renamed along with this
     * element, gets a sum change when the flag changes, and is killed together with it.
     */
    private PersistentList<OrganisationSubTotal> references;

    // indices of the own persistent fields, relative to the fields of the superclass
    private static int CALC_TO_PREV_SUBTOTAL_INDEX = 0;
    private static int REFERENCES_INDEX = 1;
    /**
     * Together with the superclass's 8 fields this gives the 10 that _ln_getFieldCount reports.
     */
    private static int OWN_FIELD_COUNT = 2;
    
    /**
     * Starts with an empty reference list; the flag is not written here.
     */
    public PersistentBusinessUnitSubTotal(@NotNull final NameAndAttributes nameData, final boolean rqlCapable) {
        super((NameData) nameData, rqlCapable);
        this.references = new PersistentArrayList<OrganisationSubTotal>();
        handleDomainID();
    }

    @SuppressWarnings("LeakingThisInConstructor")
    public PersistentBusinessUnitSubTotal(final LNElement el) {
        super(el);
        this.references = new PersistentArrayList<OrganisationSubTotal>();
        loadCalcToPrevSubtotal(el);
        handleDomainID();
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        final Map<String, Object> panelData = super.getPanelData();
        panelData.put("calcToPrevSubtotal", ((Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn)).booleanValue());
        panelData.put("isReference", false);
        return panelData;
    }

    @Override
    public void setPanelData(final Map<String, Object> values) {
        super.setPanelData(values);
        this.setCalcToPrevSubtotal((Boolean) values.get("calcToPrevSubtotal"));
    }

    @Override
    public List<OrganisationSubTotal> getReferences() {
        return Collections.unmodifiableList(this.references);
    }
    
    @Override
    public boolean getCalcToPrevSubtotal() {
        Transaction txn = Transaction.current();
        return (Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn);
    }

    @Override
    public void setCalcToPrevSubtotal(final boolean calcToPrevSubtotal) {
        // The flag is written first, then one SumChangeAction per referencing subtotal goes to the
        // current value storage; with no references only the write happens.
        Transaction txn = Transaction.current();
        writeField(Boolean.valueOf(calcToPrevSubtotal), CALC_TO_PREV_SUBTOTAL_INDEX, txn);
        this.references.forEach((refSt) -> {
            LNValueStorage.current().accountValueChange(new SumChangeAction(refSt));
        });
    }
    
    @Override
    public void addReference(OrganisationSubTotal ost) {
        this.references.add(ost);
    }

    @Override
    public void removeReference(OrganisationSubTotal ost) {
        this.references.remove(ost);
    }
    
    /**
     * Fixed category identifier for change events of this element type.
     */
    public final short getChangeEventCategoryID() {
        return 76;
    }

    @Override
    public boolean setName(final NameData name, final boolean create) {
        // A name typed in the panel (a plain name) is kept as the name and attributes the subtotal holds.
        final NameData nameData = name == null || name instanceof NameAndAttributes ? name : legacyConvertName(NameAndAttributes.TYPE, name);
        final boolean success = super.setName(nameData, create);
        // Guards the case where setName runs before a constructor has assigned the list.
        if (this.references != null) {
            for (OrganisationSubTotal o : this.references) {
                o.handleTargetRename(nameData);
            }
        }
        return success;
    }

    @NotNull
    @Override
    public NameAndAttributes getNameData() {
        return (NameAndAttributes) super.getNameData();
    }

    @NotNull
    @Override
    public DefaultChildParentSupport<AccountingAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<AccountingAreaElement> holder) {
        return new FinancialChildParentSupport<AccountingAreaElement>(holder);
    }

    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return AccountingAreaElementMetaData.BUSINESS_UNIT_SUB_TOTAL;
    }

    @NotNull
    @Override
    public AccountingAreaElement createCopy(@NotNull final AccountingAreaElement copyParent, final Set<OptionalStructureChangeHint> hints) {
        throw new UnsupportedOperationException("Not supported for " + getClass().getName());
    }

    @Override
    protected WorkspaceDelegate<AccountingAreaElement> getAreaWorkspaceDelegate() {
        return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE;
    }
    
    @Override
    protected void doKill(final Set<OptionalStructureChangeHint> hints) {
        for (OrganisationSubTotal ost: this.references) {
            ost.kill(hints);
        }
        super.doKill(hints);
    }
    
    @NotNull
    @Override
    public LNElement getLNXMLElement(@NotNull final String id) {
        Transaction txn = Transaction.current();
        final LNElement el = super.getLNXMLElement(id);
        el.setAttribute("calcToPrevSubtotal", XMLUtil.toString(((Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn)).booleanValue()));
        return el;
    }

    private void loadCalcToPrevSubtotal(LNElement el) {
        Transaction txn = Transaction.current();
        writeField(Boolean.valueOf(XMLUtil.getBoolean(el, "calcToPrevSubtotal", false)), CALC_TO_PREV_SUBTOTAL_INDEX, txn);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected NameData legacyConvertName(NameData.NameDataType oldType, NameData oldName) {
        return (NameData) NameAndAttributes.valueOf(oldName.translateToName());
    }
    
    /**
     * This element reports no possible element users.
     */
    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        return Collections.emptyIterator();
    }

    // persistent field access by index; indices below 8 belong to the superclass

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 7 belong to the superclass; for example, index 9 gives 9 - 8 = 1, which is
        // references, and 10 or more throws.
        if (index < 8) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 8) {
            case 0:
                return calcToPrevSubtotal;
            case 1:
                return references;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 8) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 8) {
            case 0:
                calcToPrevSubtotal = (Boolean) value;
                return;
            case 1:
                references = (PersistentList<OrganisationSubTotal>) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 10;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 8) {
            return super._ln_getFieldName(index);
        }
        switch (index - 8) {
            case 0:
                return "calcToPrevSubtotal";
            case 1:
                return "references";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither own field is held as swap data.
        if (index < 8) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 8) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Converts the relative index to an absolute one by adding 8, so CALC_TO_PREV_SUBTOTAL_INDEX 0
     * becomes 8.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 8, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 8, value, txn);
    }

    /**
     * Swap data is addressed by the relative index plus the superclass's field count.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * The log- and instance-element constructors only delegate to the superclass; unlike the
     * others, they neither create the reference list nor call handleDomainID.
     */
    public PersistentBusinessUnitSubTotal(LogConstructorElement element) {
        super(element);
    }

    public PersistentBusinessUnitSubTotal(InstanceConstructorElement element) {
        super(element);
    }
}
