/*
 * Turns an account into a tree node for the web client's structure tree, and tells the row
 * dimension provider and the drill-down logic how to continue below it. canHandle selects this
 * generator for Account content. createTreeNode builds the node, configureRowDimensionProvider
 * records the account as the row's value holder, and getInitialDrillDownDimension picks the first
 * dimension to expand. Each method that takes content casts it through toAccount, so those calls
 * are valid only after canHandle has returned true.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.servlet.rest.webclient.container.AccountDetails;
import com.calnolio.summa.servlet.rest.webclient.container.TransactionCategoryType;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class AccountTreeNodeGenerator implements TreeNodeGenerator {

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent,
                                   @NotNull RowDimensionProvider rowDimensionProvider) {
        TreeNode result = TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider,
                TreeNodeStyle.account);

        Account account = toAccount(treeNodeContent);
        LedgerSaldoSwitchHandler ledgerSwitchHandler = SummaRoot.current().getLedgerSaldoSwitchHandler();
        // An account counts as a saldo switch account if the ledger handler reports it as either
        // an account-level or a position-level switch account. Either match sets the flag sent
        // with the account details.
        boolean isSaldoSwitchAccount = ledgerSwitchHandler.isAccountSaldoSwitchAccount(account) || ledgerSwitchHandler.isPositionSaldoSwitchAccount(account);
        boolean isReconcilableTransaction = AccountUtil.isAccountBookedAgainstMinimumOneUserDefinedLegalEntityPartner(account);
        result.account_details = AccountDetails.forAccount(TransactionCategoryType.ofTransactionCategoryCapable(account), isSaldoSwitchAccount, isReconcilableTransaction);

        return result;
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider,
                                              @NotNull Identifiable treeNodeContent) {
        rowDimensionProvider.setValueHolder(toAccount(treeNodeContent));
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent,
                                                           @NotNull RowDimensionProvider rowDimensionProvider) {
        // A partner already fixed on this row rules out drilling by partner again, so the row
        // falls back to reporting units. Only without a partner does an account booked against
        // partners open the partner dimension.
        if (RowDimensionChecks.hasPartner(rowDimensionProvider)) {
            return DrillDownDimension.reportingunit;
        }
        if (RowDimensionChecks.isAccountBookedAgainstPartner(toAccount(treeNodeContent))) {
            return DrillDownDimension.partner;
        }
        return DrillDownDimension.reportingunit;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable treeNodeContent) {
        return treeNodeContent instanceof Account;
    }

    @NotNull
    private static Account toAccount(@NotNull Identifiable identifiable) {
        // The assertion runs only when assertions are enabled. Otherwise a wrong type fails at the
        // cast with a ClassCastException.
        assert identifiable instanceof Account : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (Account) identifiable;
    }

}
