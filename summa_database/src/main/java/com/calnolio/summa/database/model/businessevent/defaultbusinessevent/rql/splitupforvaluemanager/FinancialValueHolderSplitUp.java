/*
 * Expands a query key into one key per financial value holder drawn from a fixed root, with the
 * split-up type choosing the candidates: the root alone, the persistent accounting areas and area
 * references in the root's tree, or that tree's leaves. Tree walks follow getValueChildren from
 * the root. A candidate is kept only if ValueDatabaseFacade.hasValuesFor accepts it together with
 * the key's value holder, time level, valuation level and value source groups. The SplitUp base
 * then writes each kept holder into the key with setFinancialValueHolder.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference;

import java.util.Iterator;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

public class FinancialValueHolderSplitUp extends SplitUp<FinancialValueHolder> {

    private final FinancialValueHolderSplitUpType splitUpType;

    private final FinancialValueHolder root;

    public FinancialValueHolderSplitUp(FinancialValueHolderSplitUpType splitUpType,
                                       FinancialValueHolder root) {
        super(MutableValueKey::setFinancialValueHolder);
        this.splitUpType = splitUpType;
        this.root = root;
    }

    @Override
    protected Iterator<FinancialValueHolder> getElementIterator(MutableValueKey mutableValueKey) {
        Iterator<FinancialValueHolder> it;
        switch (splitUpType) {
            case DEFAULT:
                it = IteratorUtil.<FinancialValueHolder>getSingleIterator(root);
                break;
            case ACCOUNTING_AREA:
                // The root's type is checked each time a key reaches this stage, not at
                // construction. A wrong root therefore fails only when the first key arrives, and
                // it fails with a German user-facing message rather than a programming error.
                if (!((root instanceof PersistentAccountingArea) || (root instanceof AccountingAreaReference) || (root instanceof OrganisationGroup))) {
                    throw new IllegalUserActionException((Data) UIText.DE("Es können nur Elemente vom Typ 'Buchungskreis', 'Referenz auf Buchungskreis' und 'Organisationsgruppe' abgefragt werden, wenn die Abfrageebene 'ACCOUNTING_AREA' gewählt ist!"));
                }
                it = accountingAreaIterator();
                break;
            case LEAF:
                it = leafIterator();
                break;
            default:
                throw new IllegalStateException("snh: unexpected financialValueHolderSplitupType " + splitUpType);
        }

        // The filter returns null to reject a candidate. A DEFAULT split whose root fails the
        // value check therefore yields no keys, and the incoming key is dropped.
        return new IteratorUtil.TypeFilterIterator<FinancialValueHolder, FinancialValueHolder>(it) {
            @Override
            public FinancialValueHolder filter(FinancialValueHolder next) {
                return ValueDatabaseFacade.hasValuesFor(mutableValueKey.getValueHolder(), next, mutableValueKey.getTimeLevel(), mutableValueKey.getValuationLevel(), mutableValueKey.getValueSourceGroup(), mutableValueKey.getValueSourceGroupToExclude()) ? next : null;
            }
        };
    }

    /**
     * Keeps persistent accounting areas and persistent area references wherever they sit in the
     * tree. For example, a group with child areas A and B and a persistent reference R yields A, B
     * and R.
     */
    private Iterator<FinancialValueHolder> accountingAreaIterator() {
        return this.<FinancialValueHolder>filteredTreeIterator(holder ->
                ((holder instanceof PersistentAccountingAreaReference) || (holder instanceof PersistentAccountingArea)));
    }

    /**
     * A leaf is a holder whose getValueChildren iterator is empty. For root G with children A (no
     * children) and B (child C), the leaves are A and C, and G is not one.
     */
    private Iterator<FinancialValueHolder> leafIterator() {
        return this.<FinancialValueHolder>filteredTreeIterator(holder -> !holder.getValueChildren().hasNext());
    }

    /**
     * Filtering is applied to the output of the tree walk, not to the walk itself. Rejected nodes
     * are still descended into, so matches under a non-matching parent are found.
     */
    private Iterator<FinancialValueHolder> filteredTreeIterator(Predicate<FinancialValueHolder> predicate) {
        Iterator<FinancialValueHolder> treeIterator = IteratorUtil.getTreeIterator(new Tree<FinancialValueHolder>() {
            @Override
            public FinancialValueHolder getRoot() {
                return root;
            }

            @Override
            public Iterator<? extends FinancialValueHolder> getChildren(FinancialValueHolder node) {
                return node.getValueChildren();
            }
        });

        return new IteratorUtil.TypeFilterIterator<FinancialValueHolder, FinancialValueHolder>(treeIterator) {
            @Override
            public FinancialValueHolder filter(FinancialValueHolder next) {
                return predicate.test(next) ? next : null;
            }
        };
    }
}
