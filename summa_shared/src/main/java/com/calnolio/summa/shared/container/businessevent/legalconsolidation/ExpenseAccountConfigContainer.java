/*
 * Pairs an expense account with a part, a double stored as given. Both fields can be replaced
 * after construction.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

public class ExpenseAccountConfigContainer implements Serializable {

    private IdentifiableView expenseAccount;
    /**
     * No range is enforced here, so whatever the caller passes is stored.
     */
    private double           part;


    public ExpenseAccountConfigContainer( IdentifiableView expenseAccount, double part ) {
        this.expenseAccount = expenseAccount;
        this.part = part;
    }


    public IdentifiableView getExpenseAccount() {
        return expenseAccount;
    }


    public void setExpenseAccount( IdentifiableView expenseAccount ) {
        this.expenseAccount = expenseAccount;
    }


    public double getPart() {
        return part;
    }


    public void setPart( double part ) {
        this.part = part;
    }

}
