/*
 * Persistent subtotal element inside a consolidation area that stores a calcToPrevSubtotal flag
 * and a list of OrganisationSubTotal references mirroring it. The two own fields are read and
 * written through the current transaction's change manager, at absolute indexes 8 and 9 after the
 * superclass's fields; the _ln_ methods expose those same slots by index. Changes to the flag and
 * the name, and killing the element, are passed on to every reference. An instance is built from a
 * legacy name or from an XML element, and creating a copy is not supported.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.accountvalue.changeactions.SumChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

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

public class PersistentConsolidationUnitSubTotal
    extends AbstractConsolidatableElement<ConsolidationAreaElement>
    implements ConsolidationUnitSubTotal, DefaultObjectGraphMember {
    
    // persistent fields
    private boolean calcToPrevSubtotal;
    /**
     * Referencing organisation subtotals; callers see only the read-only view from getReferences
     * and change it through addReference and removeReference.
     */
    private PersistentList<OrganisationSubTotal> references;

    // field indexes relative to the superclass field count
    private static int CALC_TO_PREV_SUBTOTAL_INDEX = 0;
    private static int REFERENCES_INDEX = 1;
    private static int FIELD_COUNT = 2;

    /**
     * The legacy name is passed up as NameData, and the references list exists before
     * handleDomainID runs.
     */
    public PersistentConsolidationUnitSubTotal(NameAndAttributes legacyName, boolean copyChilds) {
        super((NameData) legacyName, copyChilds);
        references = new PersistentArrayList<>();
        handleDomainID();
    }

    public PersistentConsolidationUnitSubTotal(LNElement source) {
        super(source);
        references = new PersistentArrayList<>();
        // The flag is loaded from the XML attribute only after the superclass has read the
        // element, and it defaults to false when the attribute is absent.
        loadFromXml(source);
        handleDomainID();
    }

    @Override
    @NotNull
    public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement newOwner, Set<OptionalStructureChangeHint> changeHints) {
        // Every call throws, whatever the new owner or hints.
        throw new UnsupportedOperationException("Not supported for " + this.getClass().getName());
    }

    @Override
    @NotNull
    public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(@NotNull ChildParentSupportHolder<ConsolidationAreaElement> owner) {
        // Children are managed by the generic FinancialChildParentSupport built for the given
        // owner.
        return new FinancialChildParentSupport<>(owner);
    }

    @Override
    public ConsolidatableElementMetaData getMetaData() {
        return ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_SUBTOTAL;
    }

    public short getChangeEventCategoryID() {
        return 148;
    }

    @Override
    public List<OrganisationSubTotal> getReferences() {
        // The view is read-only, so adding to it directly throws UnsupportedOperationException.
        return Collections.unmodifiableList(references);
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();

        Map<String, Object> properties = super.getPanelData();
        // The flag is read through the transaction rather than the raw field, and isReference is
        // always false for the subtotal itself.
        properties.put("calcToPrevSubtotal", ((Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn)).booleanValue());
        properties.put("isReference", false);

        return properties;
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        super.setPanelData(data);
        // The map must hold a Boolean under calcToPrevSubtotal; a missing key yields null, and
        // unboxing it into the boolean parameter throws.
        setCalcToPrevSubtotal((Boolean) data.get("calcToPrevSubtotal"));
    }

    @Override
    public boolean getCalcToPrevSubtotal() {
        Transaction txn = Transaction.current();
        return (Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn);
    }

    @Override
    public void addReference(OrganisationSubTotal organisationSubTotal) {
        references.add(organisationSubTotal);
    }

    @Override
    public void removeReference(OrganisationSubTotal organisationSubTotal) {
        references.remove(organisationSubTotal);
    }

    @Override
    public void setCalcToPrevSubtotal(boolean value) {
        Transaction txn = Transaction.current();
        writeField(Boolean.valueOf(value), CALC_TO_PREV_SUBTOTAL_INDEX, txn);
        // After the write, each reference is reported to LNValueStorage through its own
        // SumChangeAction, one per referencing subtotal.
        references.forEach(r ->
                LNValueStorage.current().accountValueChange(new SumChangeAction(r)));
    }

    @Override
    @NotNull
    public LNElement getLNXMLElement(@NotNull String label) {
        Transaction txn = Transaction.current();
        LNElement result = super.getLNXMLElement(label);

        // loadFromXml reads this attribute back in the XML constructor.
        result.setAttribute("calcToPrevSubtotal", XMLUtil.toString(((Boolean) readField(CALC_TO_PREV_SUBTOTAL_INDEX, txn)).booleanValue()));

        return result;
    }

    @Override
    public boolean setName(NameData name, boolean useSwap) {
        // A name typed in the panel (a plain name) is kept as the name and attributes the subtotal holds.
        NameData newValue = name == null || name instanceof NameAndAttributes ? name : legacyConvertName(NameAndAttributes.TYPE, name);
        boolean retValue = super.setName(newValue, useSwap);
        // The null check covers an instance whose references list has not been assigned yet; the
        // constructors assign it only after super(...) returns.
        if (references != null) {
            // Every reference is told the converted name, not the argument as given.
            references.forEach(r -> r.handleTargetRename(newValue));
        }
        return retValue;
    }

    @NotNull
    @Override
    public NameAndAttributes getNameData() {
        return (NameAndAttributes) super.getNameData();
    }

    @Override
    public ConsolidationArea getConsolidationArea() {
        ConsolidationAreaElement parent = this;
        // Walks parent links upward until it reaches a ConsolidationArea. The chain must end at an
        // area, because a null parent fails the instanceof test and the next getChildParentSupport
        // call on it throws.
        while (!(parent instanceof ConsolidationArea)) {
            parent = parent.getChildParentSupport().getParent();
        }
        return (ConsolidationArea) parent;
    }

    @Override
    protected WorkspaceDelegate<ConsolidationAreaElement> getAreaWorkspaceDelegate() {
        return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
        // References are killed before the subtotal itself.
        references.forEach(r -> r.kill(changeHints));
        super.doKill(changeHints);
    }

    private void loadFromXml(LNElement source) {
        Transaction txn = Transaction.current();

        boolean calcToPrev = XMLUtil.getBoolean(source, "calcToPrevSubtotal", false);
        writeField(Boolean.valueOf(calcToPrev), CALC_TO_PREV_SUBTOTAL_INDEX, txn);
    }

    @Override
    protected NameData legacyConvertName(NameData.NameDataType ignore, NameData oldValue) {
        // The requested type is ignored, and any name is rebuilt as NameAndAttributes from its
        // translated name.
        return (NameData) NameAndAttributes.valueOf(oldValue.translateToName());
    }

    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        // The subtotal never reports possible element users.
        return Collections.emptyIterator();
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indexes 0 to 7 belong to the superclass. For example, index 9 gives 9 - 8 = 1, which is
        // references, and any index from 10 up throws.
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
        // Uses the same split as _ln_getFieldValue; the value for index 8 must be a non-null
        // Boolean for the unboxing to succeed.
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
        // This is 8 inherited fields plus the two declared here.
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
        // Neither own field is kept as swap data.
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

    private Object readField(int index, Transaction txn) {
        // Translates a relative index to an absolute one by adding 8 before asking the change
        // manager.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 8, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 8, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        // The swap helpers offset by the superclass's reported field count instead of the constant
        // 8.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PersistentConsolidationUnitSubTotal(LogConstructorElement element) {
        super(element);
    }

    public PersistentConsolidationUnitSubTotal(InstanceConstructorElement element) {
        super(element);
    }
}
