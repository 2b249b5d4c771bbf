/*
 * Copies a financial position model's name, mnemonic and type key and, at construction, walks its
 * position tree once to flatten it into an ordered list of ValueHolderContainer leaves. Reference
 * positions contribute their referenced accounts and recurse into referenced financial positions
 * under the reference's individual name. Financial positions contribute their accounts and then
 * either themselves, when they are leaves, or their children. Which accounts are listed and which
 * leaves are flagged for export depends on exportOnAccountLevel and on whether the model is a
 * SubLedger. getValueHolderLeafs returns the live internal list.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.position.Position;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

public final class WorkspaceElementContainer {
    private String name;
    private String mnemonic;
    private String typeKey;
    private FinancialPositionModel financialPositionModel;
    private List<ValueHolderContainer> valueHolderLeafs = new ArrayList<>();

    /**
     * When true, every account met in the walk is listed and flagged for export, and financial
     * positions are never listed themselves, only descended into.
     */
    private boolean exportOnAccountLevel;

    public WorkspaceElementContainer(final FinancialPositionModel fpm, final String typeKey, final boolean exportOnAccountLevel) {
        financialPositionModel = fpm;
        this.name = fpm.getNameAsString();
        this.mnemonic = fpm.getMnemonic();
        this.typeKey = typeKey;
        this.exportOnAccountLevel = exportOnAccountLevel;

        // The walk runs last because collectValueHolders reads exportOnAccountLevel, which must
        // already be set; the root gets no individual name.
        this.collectValueHolders(fpm.getRoot(), null, fpm instanceof SubLedger);
    }

    public FinancialPositionModel getFinancialPositionModel() {
        return financialPositionModel;
    }

    public String getName() {
        return name;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public boolean isExportOnAccountLevel() {
        return exportOnAccountLevel;
    }

    public List<ValueHolderContainer> getValueHolderLeafs() {
        return valueHolderLeafs;
    }

    /**
     * Appends leaves depth-first, so the list follows the tree order.
     */
    private void collectValueHolders(Position position, @Nullable String individualName, boolean isSubLedger) {
        if (position instanceof ReferencePosition) {
            ReferencePosition referencePosition = (ReferencePosition) position;
            List<ValueHolder> referencedValueHolders = referencePosition.getReferencedValueHolders();
            // Computed before the loop so every referenced account sees the same answer, wherever
            // financial positions appear among the references.
            boolean hasAttachedFinancialPositions = false;
            for (ValueHolder vh : referencedValueHolders) {
                if (vh instanceof FinancialPosition) {
                    hasAttachedFinancialPositions = true;
                    break;
                }
            }
            for (ValueHolder vh : referencedValueHolders) {
                if (vh instanceof Account) {
                    // An account under a reference is skipped only when account-level export is
                    // off, no financial position is referenced alongside it, and the model is not
                    // a subledger.
                    if (!exportOnAccountLevel) {
                        if (!hasAttachedFinancialPositions
                                && !isSubLedger) {
                            // ReferencePositions mit Referenced-Accounts brauchen nicht exportiert zu werden,
                            // außer man stößt noch auf ein Bestandskonto oder LNTD-Referenced-Position, das exportiert werden muss
                            // Bei Subledgers/Subledger-Referenz-Positionen dagegen soll das Konto exportiert werden
                            continue;
                        }
                    }
                    // The export flag is false only when account-level export is off, a referenced
                    // financial position is present, and the model is a subledger. For example, a
                    // subledger reference holding one account and one financial position lists the
                    // account with export false.
                    ValueHolderContainer vhc = new ValueHolderContainer(vh,
                            DisplayDataFormatContextManager.toDisplayString((Data) referencePosition.getIndividualName(vh.getObjectID())),
                            exportOnAccountLevel || !hasAttachedFinancialPositions || !isSubLedger);
                    this.valueHolderLeafs.add(vhc);
                } else if (vh instanceof FinancialPosition) {
                    // A referenced financial position carries the reference's individual name for
                    // that object down into the recursion.
                    collectValueHolders((FinancialPosition) vh,
                            DisplayDataFormatContextManager.toDisplayString((Data) referencePosition.getIndividualName(vh.getObjectID())),
                            isSubLedger);
                }
            }
        } else if (position instanceof FinancialPosition) {
            FinancialPosition fp = (FinancialPosition) position;
            List<Position> children = fp.getChildren();
            boolean hasChildren = !children.isEmpty();

            // Accounts are listed when account-level export is on, the position has children, or
            // the model is a subledger. They are flagged as not exported only for a childless
            // position in a subledger without account-level export.
            if (exportOnAccountLevel || hasChildren || isSubLedger) {
                for (Account account : fp.getAccounts()) {
                    ValueHolderContainer vhc = new ValueHolderContainer(account, null,
                            exportOnAccountLevel || hasChildren || !isSubLedger);
                    this.valueHolderLeafs.add(vhc);
                }
            }

            // A childless non-folder position is itself a leaf, always exported and named with the
            // caller's individual name. Otherwise its children are walked with no name, so a name
            // from a reference does not reach grandchildren; a childless folder adds only its
            // accounts.
            if (!exportOnAccountLevel && !hasChildren && !fp.isFolder()) {
                ValueHolderContainer vhc = new ValueHolderContainer(fp, individualName, true);
                this.valueHolderLeafs.add(vhc);
            } else {
                for (Position child : children) {
                    collectValueHolders(child, null, isSubLedger);
                }
            }
        }
    }
}
