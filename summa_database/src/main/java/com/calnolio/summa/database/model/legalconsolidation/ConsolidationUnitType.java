/*
 * Persistent record of which consolidation units a setting applies to. It holds a units type and,
 * only for the INDIVIDUAL type, a persistent list of FinancialConsolidatable objects. The
 * container constructor resolves each TreeDataNode's object ID through IdentifiableManager.
 * createContainer goes the other way, turning each element back into a TreeDataNode view. equals
 * and hashCode compare by type and list contents. The persistence layer reads and writes the two
 * fields through the _ln_ methods at indices 0 and 1.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

@Persistent
public final class ConsolidationUnitType extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * type
     */
    private ConsolidationUnitTypeContainer.ConsolidationUnitsType type;
    
    /**
     * list of {@link FinancialConsolidatable}
     */
    private PersistentList<FinancialConsolidatable> financialConsolidatables;

    /**
     * These indices match the switch cases in the _ln_ methods: 0 is type and 1 is
     * financialConsolidatables.
     */
    private static int typeIndex = 0;
    private static int financialConsolidatablesIndex = 1;
    private static int nextFieldIndex = 2;

    public ConsolidationUnitType(ConsolidationUnitTypeContainer.ConsolidationUnitsType type) {
        // Each instance gets its own list, so later additions never reach a list shared with
        // another instance.
        financialConsolidatables = new PersistentArrayList<>();
        this.type = type;
    }

    public ConsolidationUnitType(ConsolidationUnitTypeContainer.ConsolidationUnitsType type,
            List<FinancialConsolidatable> financialConsolidatables) {
        this(type);
        // Element references are copied into this instance's list, so later changes to the
        // caller's list are not seen here.
        this.financialConsolidatables.addAll(financialConsolidatables);
    }

    public ConsolidationUnitType(ConsolidationUnitTypeContainer container) {
        financialConsolidatables = new PersistentArrayList<>();
        this.type = container.getType();

        // A non-INDIVIDUAL container may carry a null or empty unit list, and the stored list then
        // stays empty. A non-empty list with such a type throws.
        if (container.getType() != ConsolidationUnitTypeContainer.ConsolidationUnitsType.INDIVIDUAL) {
            if ((container.getConsolidationUnits() != null) && !container.getConsolidationUnits().isEmpty()) {
                throw new IllegalArgumentException("snh - type not individual & list of ConsolidationUnits existing");
            }
        }

        if (container.getType() == ConsolidationUnitTypeContainer.ConsolidationUnitsType.INDIVIDUAL) {
            List<TreeDataNode> consolidationUnits = container.getConsolidationUnits();

            // The list was just created and is still empty at this point.
            financialConsolidatables.clear();
            // For INDIVIDUAL the container's unit list must be non-null. Each node's object ID is
            // looked up, and the result must be a FinancialConsolidatable or the cast fails.
            for (TreeDataNode element : consolidationUnits) {
                FinancialConsolidatable financialConsolidatable = (FinancialConsolidatable) IdentifiableManager.current()
                        .getIdentifiableThrowRuntimeException(element.getObjectID());
                financialConsolidatables.add(financialConsolidatable);
            }
        }
    }

    public List<FinancialConsolidatable> getFinancialConsolidatables() {
        // Callers get a read-only view and cannot change the persistent list through it.
        return Collections.unmodifiableList(financialConsolidatables);
    }

    public ConsolidationUnitTypeContainer createContainer() {
        // Only INDIVIDUAL exports its elements; for other types the container carries the type
        // alone, even if the list is non-empty.
        if (this.type == ConsolidationUnitTypeContainer.ConsolidationUnitsType.INDIVIDUAL) {
            List<TreeDataNode> elements = new ArrayList<>();
            for (FinancialValueHolder financialConsolidatable : financialConsolidatables) {
                // The cast to TreeDataNode mirrors the container constructor, which reads object
                // IDs from TreeDataNode entries.
                elements.add((TreeDataNode) financialConsolidatable.createIdentifiableView());
            }
            return new ConsolidationUnitTypeContainer(this.type, elements);
        }
        return new ConsolidationUnitTypeContainer(this.type);
    }

    public ConsolidationUnitTypeContainer.ConsolidationUnitsType getType() {
        return type;
    }
    
    public ConsolidationUnitType createCopy() {
        // The copy gets a new list holding the same FinancialConsolidatable objects, so it is
        // equal to this instance under equals.
        return new ConsolidationUnitType(type, getFinancialConsolidatables());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly; a null argument is never equal.
        if (o == null || getClass() != o.getClass()) return false;

        ConsolidationUnitType that = (ConsolidationUnitType) o;

        if (type != that.type) return false;
        // Lists are compared element by element, so two instances with the same type and the same
        // units in the same order are equal.
        return financialConsolidatables != null ? 
                financialConsolidatables.equals(that.financialConsolidatables) : 
                    that.financialConsolidatables == null;

    }
    
    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal instances get equal hash codes.
        int result = type.hashCode();
        result = 31 * result + (financialConsolidatables != null ? financialConsolidatables.hashCode() : 0);
        return result;
    }

    public Object _ln_getFieldValue(int i) {
        switch (i) {
            case 0:
                // Any index other than 0 or 1 falls through and throws.
                return type;
            case 1:
                return financialConsolidatables;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int i, Object value) {
        switch (i) {
            case 0:
                type = (ConsolidationUnitTypeContainer.ConsolidationUnitsType) value;
                return;
            case 1:
                financialConsolidatables = (PersistentList<FinancialConsolidatable>) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // This class declares its own two fields with no superclass offset, which is why readField
        // adds 0.
        return 2;
    }

    public String _ln_getFieldName(int i) {
        switch (i) {
            case 0:
                return "type";
            case 1:
                return "financialConsolidatables";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    public boolean _ln_isSwappedField(int i) {
        switch (i) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object readField(int index, Transaction t) {
        // Indices start at 0 in this class, so they are passed to the change manager unchanged.
        return _ln_getChangeManager(t).getFieldValue(this, index + 0, t);
    }

    private void writeField(Object value, int index, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, index + 0, value, t);
    }

    private Object readSwapData(int index, Transaction t) {
        // Swap indices are shifted past the superclass's field count.
        return t.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapData(Object value, int index, Transaction t) {
        t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These constructors set neither field here; both are left to the element passed to the
     * superclass.
     */
    public ConsolidationUnitType(LogConstructorElement element) {
        super(element);
    }

    public ConsolidationUnitType(InstanceConstructorElement element) {
        super(element);
    }
}
