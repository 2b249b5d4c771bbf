/*
 * Holds a formula-based calculated position: the Formula, its format type and decimal digits, and
 * the MyVariable bindings that tie formula variables to tree nodes, transaction types and
 * year-to-date values. Formula and variables are replaced together through setFormula, so the list
 * always belongs to the current formula. Read permission follows the variables' type owners. Each
 * variable keeps its value-get type consistent with its owner's account type through
 * adjustValueGetTypeIfNecessary.
 */
package com.calnolio.summa.shared.container.calculatedposition;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.summa.shared.CalculatedPositionType;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_log.Logger;
import ln.expression.formula.Formula;
import ln.expression.formula.FormulaContext;
import ln.expression.formula.FormulaEvaluationException;
import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaResult;
import ln.expression.formula.component.Variable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FormulaCalculationDelegateContainer extends CalculationDelegateContainer {

    private final List<MyVariable> variables = new ArrayList<>();
    private Formula formula;
    private byte formatType;
    private int decimalDigits;

    /**
     * Builds the container used before a formula is entered: decimalDigits -1, format type 1, no
     * formula and no variables, so validate on it returns the prompt to enter a formula. The
     * constructor's checked parse exception is turned into an IllegalStateException here.
     */
    public static FormulaCalculationDelegateContainer getEmptyFormulaContainer() {
        try {
            return new FormulaCalculationDelegateContainer();
        } catch (FormulaParseException e) {
            throw new IllegalStateException("Could not create empty formula");
        }
    }

    private FormulaCalculationDelegateContainer() throws FormulaParseException {
        this(-1, (byte) 1, null, Collections.emptyList());
    }

    public FormulaCalculationDelegateContainer(int decimalDigits, byte formatType, Formula formula) throws FormulaParseException {
        this(decimalDigits, formatType, formula, Collections.emptyList());
    }

    /**
     * The given collection is copied into the container's own list, so later changes to the
     * caller's collection do not show here; a null collection fails with a NullPointerException in
     * addAll.
     */
    public FormulaCalculationDelegateContainer(int decimalDigits, byte formatType, Formula formula, Collection<? extends MyVariable> variables) throws FormulaParseException {
        super(CalculatedPositionType.FORMULA);
        this.decimalDigits = decimalDigits;
        this.formatType = formatType;
        this.formula = formula;
        this.variables.addAll(variables);
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    public Formula getFormula() {
        return formula;
    }

    public byte getFormatType() {
        return formatType;
    }

    public void setFormatType(byte formatType) {
        this.formatType = formatType;
    }

    public List<MyVariable> getVariableList() {
        return Collections.unmodifiableList(variables);
    }

    /**
     * Clears the list before adding, so variables of the previous formula never remain next to the
     * new ones.
     */
    public void setFormula(Formula formula, List<MyVariable> newVariables) throws FormulaParseException {
        this.formula = formula;
        variables.clear();
        variables.addAll(newVariables);
    }

    @Override
    public HelpID getHelpId() {
        return HelpID.create("FormulaCalculationDelegateContainer");
    }

    /**
     * Readable only if the current user has section access to the position model of every
     * variable's type owner. No variables means true. A variable without a type owner asks for none.
     */
    @Override
    public boolean hasReadPermissions() {
        // findAny stops at the first owner whose position model lacks section access, so the
        // result turns false as soon as one such owner is found.
        return variables.stream()
                .map(MyVariable::getTypeOwner)
                .filter(owner -> owner != null)
                .map(PositionModelElement::getPositionModelOID)
                .filter(oid -> !com.calnolio.permission.SecurityManager.current().hasPermission(
                        SummaPermissions.HierarchyPermissions.createSectionAccessPermission(oid)))
                .findAny()
                .isEmpty();
    }

    @Override
    public CalculationDelegateContainer createCopy() {
        try {
            // The copy shares the same Formula object, and its list holds the same MyVariable
            // instances, so changing a variable through one container also changes it in the
            // other.
            FormulaCalculationDelegateContainer copy = new FormulaCalculationDelegateContainer(decimalDigits, formatType, formula);
            copy.variables.addAll(variables);
            return copy;
        } catch (FormulaParseException e) {
            // A parse failure is logged as fatal and rethrown as IllegalArgumentException.
            Logger.fatal(e);
            throw new IllegalArgumentException("Could not copy container, formula invalid!");
        }
    }

    @Override
    public @NotNull UIText validate() {
        // A missing formula is the only error reported; any formula that is set passes.
        if (formula == null) {
            return UIText.DE("Bitte geben Sie eine Formel ein!");
        }
        return UIText.NIL;
    }

    /**
     * Binds one named formula variable to a type owner node, an optional transaction type, a
     * year-to-date value, and a value-get type code kept consistent with the owner's account type.
     */
    public static final class MyVariable extends Variable implements Serializable {

        public static final byte NO_TYPE = -1;

        public static final byte GET_START = 21;
        public static final byte GET_INC_AND_DEC = 23;
        public static final byte GET_END = 25;

        public static final byte GET_TYPE_ACCORDING_TO_UI = 99;

        private TypeOwnerTreeDataNode typeOwner;
        private TreeDataNode variableTransactionType;
        private IdentifiableView yearToDateValue;
        /**
         * Starts as NO_TYPE; the full constructor and both setters recompute it from the owner's
         * account type.
         */
        private byte valueGetType = NO_TYPE;

        public MyVariable(String name, IdentifiableView yearToDateValue) {
            // A null name is stored as an empty string, the same as in the other constructor.
            super(null == name ? "" : name);
            this.yearToDateValue = yearToDateValue;
        }

        public MyVariable(String name, TypeOwnerTreeDataNode typeOwner, IdentifiableView yearToDateValue, @Nullable TreeDataNode transactionType, byte valueGetType) {
            super(null == name ? "" : name);
            this.typeOwner = typeOwner;
            this.yearToDateValue = yearToDateValue;
            this.variableTransactionType = transactionType;
            this.valueGetType = adjustValueGetTypeIfNecessary(null == this.typeOwner ? null : this.typeOwner.getType(), valueGetType);
        }

        public TypeOwnerTreeDataNode getTypeOwner() {
            return typeOwner;
        }

        /**
         * The owner is set first so that setValueGetType adjusts the current code against the new
         * owner's type; the transaction type is reset to no restriction. Example: a variable
         * without an owner holds NO_TYPE (-1), and setting an owner whose type has value type 1
         * turns that into GET_INC_AND_DEC, since -1 is not positive.
         */
        public void setTypeOwner(TypeOwnerTreeDataNode typeOwner) {
            this.typeOwner = typeOwner;
            setTransactionTypeModelView(TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION);
            setValueGetType(this.valueGetType);
        }

        public IdentifiableView getYearToDateValue() {
            return yearToDateValue;
        }

        /**
         * True exactly when an owner with a non-null account type is set.
         */
        public boolean isValueGetTypeSelectable() {
            return hasType(null == this.typeOwner ? null : this.typeOwner.getType());
        }

        public void setYearToDateValue(IdentifiableView newYTD) {
            yearToDateValue = newYTD;
        }

        /**
         * Returns NO_TYPE when there is no account type. Otherwise it keeps a positive code such
         * as GET_START or GET_TYPE_ACCORDING_TO_UI unchanged and replaces a zero or negative code
         * with the type's default. For example, NO_TYPE with a type of value type 1 becomes
         * GET_INC_AND_DEC (23), and with any other value type GET_END (25).
         */
        public static byte adjustValueGetTypeIfNecessary(AccountType type, byte newValueGetType) {
            if (null == type) {
                return NO_TYPE;
            } else if (!hasType(type)) {
                return GET_INC_AND_DEC;
            } else if (newValueGetType <= 0) {
                return defaultValueGetType(type);
            } else {
                return newValueGetType;
            }
        }

        private static byte defaultValueGetType(AccountType type) {
            if (null != type && type.getValueType() == 1) {
                return GET_INC_AND_DEC;
            } else {
                return GET_END;
            }
        }

        private static boolean hasType(AccountType type) {
            return null != type;
        }

        @Override
        public FormulaResult getFormulaValue(FormulaContext context) throws FormulaEvaluationException {
            return null;
        }

        /**
         * Only account and ledger position nodes carry a transaction category; any other owner,
         * including null, yields null.
         */
        public IdentifiableView getTransactionCategory() {
            if (typeOwner instanceof AccountTreeDataNode) {
                return ((AccountTreeDataNode) typeOwner).getTransactionCategory();
            } else if (typeOwner instanceof LedgerPositionTreeDataNode) {
                return ((LedgerPositionTreeDataNode) typeOwner).getTransactionCategory();
            } else {
                return null;
            }
        }

        @Nullable
        public TreeDataNode getVariableTransactionType() {
            return variableTransactionType;
        }

        public void setTransactionTypeModelView(TreeDataNode transactionTypeModelView) {
            this.variableTransactionType = transactionTypeModelView;
        }

        public void setValueGetType(byte newValueGetType) {
            this.valueGetType = adjustValueGetTypeIfNecessary(null == typeOwner ? null : typeOwner.getType(), newValueGetType);
        }

        public byte getValueGetType() {
            return valueGetType;
        }

    }

}
