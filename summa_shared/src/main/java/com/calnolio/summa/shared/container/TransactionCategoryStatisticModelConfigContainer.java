/*
 * Configures a position model of type TransactionCategory that is tied to one transaction category
 * OID. It limits the workspace elements that may be created to a fixed list. It uses the currency
 * saldo-with-periodic-update account type as root, shows the root, and turns off account type
 * toggling, booking, SuSa import and get-type toggling. Instances are built only through
 * getDefault, which switches assignment-state checking on, and createClone copies the OID and the
 * current assignment-state flag.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.ArrayUtil;

public class TransactionCategoryStatisticModelConfigContainer extends FinancialPositionModelConfigContainer {

    /**
     * Whitelist read by isCreatableWorkspaceElementPermitted; any element kind not in this array
     * is refused.
     */
    private static final CreatableWorkspaceElement[] creatableWorkspaceElements = new CreatableWorkspaceElement[]{CreatableWorkspaceElement.POSITION, CreatableWorkspaceElement.SEPARATOR_LINE, CreatableWorkspaceElement.SUM, CreatableWorkspaceElement.FORMULA, CreatableWorkspaceElement.TIME_LINE, CreatableWorkspaceElement.REFERENCE};

    private long transactionCategoryOID;

    /**
     * The parameter is stored as the transaction category OID.
     */
    public static TransactionCategoryStatisticModelConfigContainer getDefault(long transactionOID){
        return new TransactionCategoryStatisticModelConfigContainer(transactionOID);
    }

    private TransactionCategoryStatisticModelConfigContainer(long transactionOID) {
        super(PositionModelType.TransactionCategory);

        transactionCategoryOID = transactionOID;

        // Checking is on for every new instance; createClone then overwrites it with the source's
        // current value.
        setCheckAssignmentState(true);

    }

    public long getTransactionCategoryOID(){
        return transactionCategoryOID;
    }

    @Override
    public boolean isCreatableWorkspaceElementPermitted(CreatableWorkspaceElement creatableElement, IdentifiableView creatableContent) {
        // creatableContent is ignored, so only the element kind decides; for example SUM gives
        // true whatever content is passed.
        return ArrayUtil.contains(creatableWorkspaceElements, creatableElement);
    }

    @Override
    public FinancialPositionModelConfigContainer createClone() {

        // getDefault sets the check flag to true, so the next line is needed to carry over a false
        // value from this instance.
        TransactionCategoryStatisticModelConfigContainer clone = getDefault(transactionCategoryOID);
        clone.setCheckAssignmentState(isCheckAssignmentState());

        return clone;

    }

    @Override
    public AccountType getRootAccountType() {
        // Returns the shared constant, so every container of this type reports the same root
        // account type instance.
        return DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE;
    }

    @Override
    public Data getTypeDescription() {
        return UIText.DE("Spiegel");
    }

    @Override
    public boolean isRootVisible() {
        return true;
    }

    @Override
    public boolean isToggleAccountTypeEnabled() {
        // the position account types should not be changed by the user
        return false;
    }

    @Override
    public boolean isBookingEnabled() {
        // user should not be able to book on transaction category models
        return false;
    }

    @Override
    public boolean isSuSaImportEnabled() {
        return false;
    }

    @Override
    public boolean isToggleGetTypeEnabled() {
        // the position get types should not be changed by the user
        return false;
    }
}
