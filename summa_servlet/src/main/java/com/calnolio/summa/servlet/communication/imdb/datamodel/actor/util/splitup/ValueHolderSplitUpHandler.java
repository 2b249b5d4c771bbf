/*
 * Expands category and ledger references into value holders. Both public methods load the stored
 * object by oid. The account split and the ledger resolution share iterateAccounts, which walks a
 * financial position tree in which a position's children are its sub-positions plus its accounts,
 * and keeps only the accounts. Without the account split, or for a holder that is not a
 * FinancialPosition, the holder itself is returned.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.fi_api.category.CategoryRef;
import com.calnolio.fi_api.ledger.LedgerRef;
import com.calnolio.fi_api.values.query.CategorySplitup;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.jetbrains.annotations.NotNull;

public class ValueHolderSplitUpHandler {

	public static ObjectIterable<? extends ValueHolder> resolveSplitUp(final CategorySplitup splitUp, final CategoryRef ref) throws IdentifiableNotFoundException {
		ValueHolder valueHolder = IdentifiableManager.current().getIdentifiable(ref.oid);
		
		if(splitUp == CategorySplitup.SplitUpByAccount && valueHolder instanceof FinancialPosition){
			// The lambda serves as the Iterable, so the tree is walked again each time an iterator
			// is requested.
			return JdkCollectionBridge.asYdkObjectIterable(() -> iterateAccounts((FinancialPosition) valueHolder));
		}
		return ObjectIterable.of(valueHolder);
	}

	@SuppressWarnings("cast")
	public static ObjectIterable<? extends ValueHolder> resolveLedger(final LedgerRef ref) throws IdentifiableNotFoundException {
		FinancialPositionModel model = IdentifiableManager.current().getIdentifiable(ref.oid);
		// The model's root is cast to FinancialPosition, so every account below the ledger's root
		// position is returned.
		return JdkCollectionBridge.asYdkObjectIterable(() -> iterateAccounts((FinancialPosition) model.getRoot()));
	}
	
	@NotNull
	private static Iterator<Account> iterateAccounts(
			final FinancialPosition rootPosition) {
		return new IteratorUtil.TypeFilterIterator<Account, Identifiable>(
				IteratorUtil.getTreeIterator(new Tree<Identifiable>(){
					@Override
					public Identifiable getRoot() {
						return rootPosition;
					}

					@Override
					public Iterator<? extends Identifiable> getChildren(
							Identifiable current) {
						// A position contributes its child positions and its accounts through one
						// combined iterator; any other node, such as an account, is a leaf.
						if (current instanceof FinancialPosition){
							IteratorUtil.MultipleIterator mIt = new IteratorUtil.MultipleIterator();
							Iterator childIt = ((FinancialPosition) current).getChildren().iterator();
							Iterator<Account> accountIt = ((FinancialPosition) current).getAccounts().iterator();
							mIt.addIterator(childIt);
							mIt.addIterator(accountIt);
							return mIt;
						}
						return IteratorUtil.getEmptyIterator();
					}

				})) {
			@Override
			public Account filter(Identifiable object) {
				// Account nodes pass through as Accounts, and positions map to null.
				if (object instanceof Account){
					return (Account) object;
				}
				return null;
			}
		};
	}
	
}
