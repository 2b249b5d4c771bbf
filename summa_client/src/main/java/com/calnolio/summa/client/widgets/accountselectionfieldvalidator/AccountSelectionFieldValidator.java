package com.calnolio.summa.client.widgets.accountselectionfieldvalidator;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidatorResponse;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.widgets.AccountValidator;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.text.Text;

/**
 * The AccountSelectionFieldValidator validates the Tree Selection Fields
 * under the following constraints: 
 * a) The user is not allowed to select other
 * objects than accounts and positions.
 * b) The user is not allowed to select other accounts than allowed via
 * AccountConstraintsValidator.
 * c) The user is not allowed to select other positions than allowed via
 * PositionConstraintsValidator.
 * An empty selection (null) is only accepted if null is allowed.
 */
public class AccountSelectionFieldValidator extends AccountValidator {
    /**
     * Never reassigned. Every public constructor sets both constraint validators, so
     * checkSelectionWithoutException only meets a null one if a caller passes null.
     */
    private final AccountConstraintsValidator accountConstraints;
    private final PositionConstraintsValidator positionConstraints;
    private final boolean nullAllowed;

    /**
     * Constructor for account selection field validator (without position selection).
     * @param accountConstraints the account constraints validator.
     * @param nullAllowed true if null is allowed, false otherwise. 
     */
    public AccountSelectionFieldValidator(AccountConstraintsValidator accountConstraints, 
            boolean nullAllowed) {
        // The position side gets a NO_POSITION validator rather than null, so position nodes are
        // still routed to a validator.
        this(accountConstraints, new PositionConstraintsValidator.Builder()
                .setSelectableType(PositionConstraintsValidator.SelectableType.NO_POSITION).build(), nullAllowed);
    }

    /**
     * Constructor for position selection field validator (without account selection).
     * @param positionConstraints the position constraints validator.
     * @param nullAllowed true if null is allowed, false otherwise. 
     */
    public AccountSelectionFieldValidator(PositionConstraintsValidator positionConstraints,
            boolean nullAllowed) {
        // This mirrors the account-only case: account nodes are routed to a NO_ACCOUNT validator.
        this(new AccountConstraintsValidator.Builder().setSelectableType(AccountConstraintsValidator.SelectableType.NO_ACCOUNT).build(),
                positionConstraints, nullAllowed);
    }

    /**
     * Constructor for account selection field validator (without position selection) with visual validation enabled/disabled.
     * @param accountConstraints the account constraints validator.
     * @param enableVisalValidation true if visual validation is enabled, false otherwise.
     * @param nullAllowed true if null is allowed, false otherwise. 
     */
    public AccountSelectionFieldValidator(AccountConstraintsValidator accountConstraints, 
            boolean enableVisalValidation, boolean nullAllowed) {
        this(accountConstraints, new PositionConstraintsValidator.Builder()
                .setSelectableType(PositionConstraintsValidator.SelectableType.NO_POSITION).build(), enableVisalValidation, nullAllowed);
    }

    /**
     * Constructor for account and position selection field validator
     * @param accountConstraints the account constraints validator. 
     * @param positionConstraints the position constraints validator.
     * @param nullAllowed true if null is allowed, false otherwise. 
     */
    public AccountSelectionFieldValidator(AccountConstraintsValidator accountConstraints, 
            PositionConstraintsValidator positionConstraints, boolean nullAllowed) {
        // Visual validation is off unless the three-argument account constructor is used.
        this(accountConstraints, positionConstraints, false, nullAllowed);
    }

    /**
     * Constructor for account and position selection field validator
     * @param accountConstraintsValidator the account constraints validator. 
     * @param positionConstraintsValidator the position constraints validator.
     * @param enableVisalValidation true if visual validation is enabled, false otherwise.
     * @param nullAllowed true if null is allowed, false otherwise.
     */
    private  AccountSelectionFieldValidator(AccountConstraintsValidator accountConstraintsValidator, 
            PositionConstraintsValidator positionConstraintsValidator, 
            boolean enableVisalValidation, boolean nullAllowed) {
        super(enableVisalValidation);
        this.accountConstraints = accountConstraintsValidator;
        this.positionConstraints = positionConstraintsValidator;
        this.nullAllowed = nullAllowed;
    }
    
    /**
     * Checks the given selection against the account and position constraints.
     */
    @Override
    public TreeSelectionValidatorResponse checkSelectionWithoutException(IdentifiableView selection) {
        // Null is handled before any instanceof test. When null is rejected, the response carries
        // the text "null" as its message.
        if (selection == null) {
            if (nullAllowed)
                return TreeSelectionValidatorResponse.OK;
            else
                return new TreeSelectionValidatorResponse((Data) Text.valueOf("null"), null); //$NON-NLS-1$
        }
        try {
            // Accounts are tested first, so only nodes that are not accounts reach the position
            // branch.
            if (selection instanceof AccountTreeDataNode) {
                accountConstraints.checkSelection((AccountTreeDataNode) selection);
            } else if (selection instanceof PositionTreeDataNode) {
                // a reference position pointing to an account is checked as that account
                if (isAccountSelectionUnderReferenceAllowed() && 
                        selection instanceof ReferencePositionTreeDataNode &&
                        AccountManager.getInstance().getAccount(
                                ((ReferencePositionTreeDataNode) selection).getContainer().getValueHolderOID()) != null)
                    accountConstraints.checkSelection(AccountManager.getInstance().getAccount(
                            ((ReferencePositionTreeDataNode) selection).getContainer().getValueHolderOID()));
                    else
                        positionConstraints.checkSelection((PositionTreeDataNode) selection); 
            } else {
                // Unlike a constraint violation, this is not caught below and reaches the caller
                // as an exception.
                throw new ClassCastException("snh: unknown class '"+selection.getClass().getName()+"'!"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (SelectionException ex) {
            // A violation reported by either constraints validator becomes a failed response
            // instead of propagating.
            return new TreeSelectionValidatorResponse(ex.getMessageData(), null);
        }
        return TreeSelectionValidatorResponse.OK;
    }

    /**
     * Exposes the validator used for account nodes. For the position-only constructor this is the
     * NO_ACCOUNT one.
     */
    public AccountConstraintsValidator getAccountConstraintsValidator() {
        return accountConstraints;
    }

    public PositionConstraintsValidator getPositionConstraintsValidator() {
        return positionConstraints;
    }

    /**
     * Compares only the two constraint validators; nullAllowed and the visual-validation flag take
     * no part. hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccountSelectionFieldValidator that = (AccountSelectionFieldValidator) o;

        return (accountConstraints != null ? 
                accountConstraints.equals(that.accountConstraints) : that.accountConstraints == null) && 
                (positionConstraints != null ? 
                        positionConstraints.equals(that.positionConstraints) : that.positionConstraints == null);
    }

    @Override
    public int hashCode() {
        // Example: hashes 3 and 5 give 31 * 3 + 5 = 98. A null field counts as 0.
        int result = accountConstraints != null ? accountConstraints.hashCode() : 0;
        result = 31 * result + (positionConstraints != null ? positionConstraints.hashCode() : 0);
        return result;
    }

}
