/*
 * Computes a subtotal position's value from the value-holding siblings listed before it under the
 * same parent, skipping other calculated positions and, for the value, folders. Its only
 * persistent state is the partialSum flag, read and written through the current transaction's
 * change manager at field index 0; the _ln_ accessors expose that same slot to the persistence
 * layer. When partialSum is set, the backward scan over siblings stops at the nearest earlier
 * subtotal position; otherwise it runs to the first child. getValue, getValueHolders,
 * isCurrencyDependent and getAccountType each repeat this backward scan.
 */
package com.calnolio.summa.database.model.financial.calculated;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.accountvalue.AccountValueAccessBridge;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.FormulaValueArray;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.FormulaAccountType;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class SubTotalCalculationDelegate
extends CalculationDelegate
implements DefaultObjectGraphMember {
    /**
     * Backing slot for field index 0; the other methods reach it through readField and writeField
     * with the current transaction rather than touching it directly.
     */
    private boolean partialSum;
    /**
     * Index of partialSum in the persistent field table, matching case 0 of the _ln_ accessors.
     */
    private static int persistentFieldIndex = 0;
    private static int swapFieldIndex = 1;

    SubTotalCalculationDelegate (LNElement xml) {
        loadFromElement(xml);
    }

    /**
     * Copies only the partial-sum flag from the container, writing it in Transaction.current().
     */
    SubTotalCalculationDelegate (CalculationDelegateContainer container) {
        super();
        Transaction transaction = Transaction.current();
        SubTotalCalculationDelegateContainer stcc = (SubTotalCalculationDelegateContainer)container;
        writeField(Boolean.valueOf(stcc.isPartialSum()), persistentFieldIndex, transaction);
    }

    @Override
    @NotNull
    public UIText getTypeDescription() {
        return getType().getDescription();
    }

    /**
     * Builds a fresh container carrying the partialSum value seen by the current transaction.
     */
    @Override
    public SubTotalCalculationDelegateContainer createContainer() {
        Transaction transaction = Transaction.current();
        SubTotalCalculationDelegateContainer stcc = new SubTotalCalculationDelegateContainer();
        stcc.setPartialSum((Boolean)readField(persistentFieldIndex, transaction));
        return stcc;
    }

    @Override
    @NotNull
    public CalculatedPositionType getType() {
        return CalculatedPositionType.SUBTOTAL;
    }

    @Override
    protected boolean isAffectedByIndexChange() {
        return true;
    }

    /*
        Uses the parent's account type if it has one. Otherwise the account type is derived
        from the summable positions above this one, up to the first boundary: the decimals are
        the maximum over the account types whose unit type is not 11, and the value type is
        kept only if all of them share the same one.
    */
    @Override
    protected AccountType getAccountType(CalculatedPosition pos) {
        if (pos.getParent() == null) {
            return null;
        }
        AccountType outParentAT = ((ValueHolder)pos.getParent()).getAccountType();
        if (outParentAT != null) {
            return outParentAT;
        }

        // Example: siblings above with unit type 13 (2 decimals, value type 1) and unit type 11 (4
        // decimals, value type 1) give decimal 2, because the unit-11 account is left out of the
        // maximum, and saldoType 1. Here -1 means no type seen yet and -2 means mixed types.
        int unitType = isCurrencyDependent(pos) ? 11 : 13;
        int decimal = -1;
        byte saldoType = -1;
        List parentChildren = pos.getParent().getChildren();
        // Walks backwards from the entry just above pos. If pos is not among its parent's
        // children, indexOf gives -1, the start index is -2 and the loop does not run.
        for (int i = parentChildren.indexOf(pos) - 1; i >= 0; --i) {
            Identifiable identifiable = (Identifiable)parentChildren.get(i);
            if (isSummable(identifiable)) {
                AccountType at = ((ValueHolder)identifiable).getAccountType();
                if (at != null) {
                    if (at.getUnitType() != 11) {
                        decimal = Math.max(decimal, at.getDecimals(-1));
                    }
                    if (saldoType == -1 || at.getValueType() == saldoType) {
                        saldoType = at.getValueType();
                    } else {
                        // We already have more than one account value type
                        saldoType = -2;
                    }
                }
            }
            // The boundary test comes after the summable test, but a boundary is a calculated
            // position and so is never summed itself.
            if (isBoundary(identifiable)) {
                break;
            }
        }
        // A negative saldoType, meaning none found or mixed, yields an account type without a
        // value type. decimal stays -1 when no account outside unit type 11 was seen.
        if (saldoType < 0) {
            return FormulaAccountType.createWithoutDefinedDecimals((byte)unitType, decimal);
        }
        return FormulaAccountType.createWithoutDefinedDecimals((byte)unitType, saldoType, decimal);
    }

    @Override
    protected void validate(CalculatedPosition pos, List<Data> messages) {
        // Only a subtotal whose parent exists and is not a financial position gets a message; the
        // German text tells the user subtotals may not sit below calculated positions.
        if (pos.getParent() == null || pos.getParent() instanceof FinancialPosition) {
            return;
        }
        messages.add(UIText.textDE("Positionen des Typs 'Zwischensumme' ('%1') dürfen nicht unterhalb berechneter Positionen ('%2') eingeordnet werden!")
                .param("%1", pos.getNameData())
                .param("%2", pos.getParent().getNameData())
                .build());
    }

    @Override
    protected boolean isCurrencyDependent(CalculatedPosition calculatedPosition) {
        // The scan covers the same range and boundary as getValue; without a parent there is none.
        List parentChildren = calculatedPosition.getParent() == null ? new ArrayList<Object>() : calculatedPosition.getParent().getChildren();
        for (int i = parentChildren.indexOf(calculatedPosition) - 1; i >= 0; --i) {
            Identifiable identifiable = (Identifiable)parentChildren.get(i);
            if (isSummable(identifiable)) {
                if (identifiable instanceof CalculatedPosition) {
                    CalculatedPosition child = (CalculatedPosition)identifiable;
                    if (child.isCurrencyDependent()) {
                        return true;
                    }
                } else if (identifiable instanceof FinancialPosition) {
                    AccountType at = ((ValueHolder)identifiable).getAccountType();
                    // The first summable financial sibling with unit type 11 makes the subtotal
                    // currency dependent. Reaching a boundary, or the first child without finding
                    // one, gives false.
                    if (at != null && at.getUnitType() == 11) {
                        return true;
                    }
                }
            }
            if (isBoundary(identifiable)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the summed holders nearest first, in reverse child order, with folders skipped;
     * none without a parent.
     */
    public List<ValueHolder> getValueHolders (CalculatedPosition calculatedPosition) {
        List parentChildren = calculatedPosition.getParent() == null ? new ArrayList<Object>() : calculatedPosition.getParent().getChildren();
        List<ValueHolder> holders = new ArrayList<ValueHolder> ();
        for (int i = parentChildren.indexOf(calculatedPosition) - 1; i >= 0; --i) {
            Position position = (Position)parentChildren.get(i);
            if (position instanceof FinancialPosition) {
                FinancialPosition finPos = (FinancialPosition)position;
                // Folders are skipped before the boundary test; as financial positions they can
                // never be a boundary.
                if (finPos.isFolder()) continue;
            }
            if (isSummable(position)) {
                holders.add((ValueHolder)position);
            }
            if (isBoundary(position)) break;
        }
        return holders;
	}

    @Override
    protected ValueArray getValue(CalculatedPosition cp, AccountValueKey ck, Byte mtm) {
        List parentChildren = cp.getParent() == null ? new ArrayList<Object>() : cp.getParent().getChildren();
        List<AccountValueKey> doKeys = new ArrayList<AccountValueKey> ();
        for (int i = parentChildren.indexOf(cp) - 1; i >= 0; --i) {
            Position position = (Position)parentChildren.get(i);
            if (position instanceof FinancialPosition) {
                FinancialPosition finPos = (FinancialPosition)position;
                if (finPos.isFolder()) continue;
            }
            if (isSummable(position)) {
                // Each key is derived from ck via cloneKey, with the sibling's object ID and ck's
                // consolidatable OID, so summands differ from the requested key only in those
                // parts.
                doKeys.add(ck.cloneKey(position.getObjectID(), ck.getConsolidatableOID()));
            }
            if (isBoundary(position)) break;
        }
        // All sibling values are fetched in a single call for the whole key list.
        ValueArray[] children = AccountValueAccessBridge.getValues(doKeys, true, true, false);
        // The result takes the largest decimal count among the summands, never below 0: summands
        // with 2 and 3 digits give 3, and no summands give 0.
        int decimalDigits = 0;
        for (ValueArray v : children) {
            decimalDigits = Math.max(decimalDigits, v.getDecimalDigits());
        }
        // A year-to-date OID of 4001 gives month 0; any other OID is looked up as a
        // YearToDateValue and its month is used.
        int currentMonth = ck.getYearToDateOID() == 4001L ? 0 : ((YearToDateValue)IdentifiableManager.current().getIdentifiableThrowRuntimeException(ck.getYearToDateOID())).getMonth();
        // No sum is computed here; the fetched child arrays are handed to a SubTotalFormula inside
        // the returned FormulaValueArray, together with mtm and the month.
        return new FormulaValueArray(
            new SubTotalCalculationDelegateContainer.SubTotalFormula (children), 
            decimalDigits, 
            2, 
            mtm, 
            currentMonth);
    }

    /**
     * A sum whose summands are all zero is zero, so this holds without looking at pos.
     */
    @Override
    protected boolean evaluatesToZeroIfAllVariablesAreZero(CalculatedPosition pos) {
        return true;
    }

    @Override
    protected void fillKillingVetoerSubjects(KillingVetoableSet s) {
    }

    @Override
    protected void removeFromIndex() {
    }

    /**
     * Value holders count unless they are calculated positions, so a subtotal never includes other
     * subtotals or formula results.
     */
    private boolean isSummable(Identifiable pos) {
        return !(pos instanceof CalculatedPosition) && pos instanceof ValueHolder;
    }

    // A preceding subtotal position ends the summed range if this delegate is a partial sum
    private boolean isBoundary(Identifiable position) {
        Transaction transaction = Transaction.current();
        if (!(position instanceof CalculatedPosition)) {
            return false;
        }
        CalculatedPosition calculatedPosition = (CalculatedPosition)position;
        if (!(calculatedPosition.getCalculationDelegate() instanceof SubTotalCalculationDelegate)) {
            return false;
        }
        // The flag read is this delegate's own, not the neighbour's. When this one is partial, any
        // earlier subtotal ends the range; otherwise none does.
        return ((Boolean)readField(persistentFieldIndex, transaction)).booleanValue();
    }

    @Override
    protected void fillXMLElement(LNElement e) {
        Transaction transaction = Transaction.current();
        // Written as the partialSum attribute, which loadFromElement reads back with false as the
        // default when it is absent.
        e.setAttribute("partialSum", XMLUtil.toString(((Boolean)readField(persistentFieldIndex, transaction)).booleanValue()));
    }

    private void loadFromElement(LNElement e) {
        Transaction transaction = Transaction.current();
        writeField(Boolean.valueOf(XMLUtil.getBoolean(e, "partialSum", false)), persistentFieldIndex, transaction);
    }

    /**
     * Persistence hook: index 0 is partialSum, and any other index throws IllegalStateException,
     * as in the other _ln_ accessors.
     */
    public Object _ln_getFieldValue(int fieldIndex) {
        switch (fieldIndex) {
            case 0: {
                return this.partialSum;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    public void _ln_setFieldValue(int fieldIndex, Object newValue) {
        switch (fieldIndex) {
            case 0: {
                this.partialSum = (Boolean)newValue;
                return;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of indices the _ln_ accessors handle, currently only 0.
        return 1;
    }

    public String _ln_getFieldName(int fieldIndex) {
        switch (fieldIndex) {
            case 0: {
                return "partialSum";
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * partialSum is kept in the regular field store, not in swap data.
     */
    public boolean _ln_isSwappedField(int fieldIndex) {
        switch (fieldIndex) {
            case 0: {
                return false;
            }
        }
        throw new IllegalStateException("wrong index: " + fieldIndex);
    }

    /**
     * Goes through the given transaction's change manager at the field's index with no offset;
     * writeField uses the same path.
     */
    private Object readField(int idx, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, idx + 0, txn);
    }

    private void writeField(Object val, int idx, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, idx + 0, val, txn);
    }

    private Object readSwapField(int idx, Transaction txn) {
        return txn.readSwapData(this, idx + super._ln_getFieldCount());
    }

    private void writeSwapField(Object val, int idx, Transaction txn) {
        txn.writeSwapData(this, idx + super._ln_getFieldCount(), (Data)val);
    }

    public SubTotalCalculationDelegate(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public SubTotalCalculationDelegate(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
