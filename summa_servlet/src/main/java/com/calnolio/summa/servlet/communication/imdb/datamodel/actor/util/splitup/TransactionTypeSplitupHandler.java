/*
 * Turns a transaction type reference into the oids of the transaction types a query should cover.
 * resolveSplitUp picks the mode, and only the split by transaction type loads anything, by
 * delegating to collectTransactionTypeOids. That method resolves the model element and gathers the
 * types under a category, a group or all categories. Query types are redirected to the group or
 * full set they belong to, and gathered sets have their query types filtered out.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.fi_api.values.query.TransactionTypeSplitup;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeSplitupHandler {
	
	public static ObjectIterable<Long> resolveSplitUp(final TransactionTypeSplitup splitUp, final TransactionTypeRef ref) throws IdentifiableNotFoundException {
		final long oid = TransactionTypeConverter.toOid(ref); 
		
		if(splitUp == TransactionTypeSplitup.SplitUpByTransactionTypeGroup){
			throw new UnsupportedOperationException("Split up by transaction group cannot be implemented in a useful way.");
		}else if(splitUp == TransactionTypeSplitup.SplitUpByTransactionType){
			return collectTransactionTypeOids(oid);
		}else{
			// Any other mode, including null, returns the ref's own oid without loading it, so no
			// IdentifiableNotFoundException can arise on this path.
			return ObjectIterable.of(oid);
		}
	}

	/**
	 * Resolves the transaction type model element with the given oid and, if it is a transaction category/group, 
	 * collects its transaction types.
	 * @param oid
	 * @return the oids of the collected transaction types
	 * @throws IdentifiableNotFoundException 
	 */
	@NotNull
	private static ObjectIterable<Long> collectTransactionTypeOids(final long oid) throws IdentifiableNotFoundException {
		final IdentifiableManager im = IdentifiableManager.current();
		ObjectIterable<TransactionType> transactionTypes;

		// oid -9999 selects the transaction types of all categories
		if(oid == -9999L){
			// distinct() keeps a type that is listed under several categories only once.
			transactionTypes = JdkCollectionBridge.asYdkObjectIterable(SummaRoot.current().getTransactionTypeModel().getTransactionCategories())
			.map(TransactionCategory::getTransactionTypes)
			.flatMap(JdkCollectionBridge::asYdkObjectIterable)
			.distinct();
		}else{
			final TransactionTypeModelElement ttElement = im.getIdentifiable(oid);

			if (ttElement instanceof TransactionCategory){
				transactionTypes = JdkCollectionBridge.asYdkObjectIterable(() -> ((TransactionCategory) ttElement).getTransactionTypes().iterator());
			}else if (ttElement instanceof TransactionGroup){
				transactionTypes = JdkCollectionBridge.asYdkObjectIterable(() -> ((TransactionGroup) ttElement).getTransactionTypes().iterator());
			}else if(ttElement instanceof TransactionType){
				final TransactionType ttType = (TransactionType) ttElement;
				// Might be a Query TT - which can either be under the NonCategorized TT-Category or under a Categorized TT
				// Split accordingly into whatever TT-group this query tt belongs in
				if(ttType instanceof CategorizedQueryTransactionType){
					// Recursing with the group's oid lands in the TransactionGroup branch, so the
					// recursion goes only one level deep; for example, a categorized query type
					// yields the non-query types of its own group.
					return collectTransactionTypeOids(ttType.getTransactionGroup().getObjectID());
				}else if(ttType instanceof NonCategorizedQueryTransactionType){
					// A non-categorized query type expands to the non-query types of all
					// categories.
					return collectTransactionTypeOids(-9999L);
				}

				// An ordinary transaction type splits into just its own oid and skips the query
				// filter below.
				return ObjectIterable.of((TransactionType) ttElement).map(Identifiable::getObjectID);
			}else{
				throw new IllegalArgumentException(String.format("Unknown type of %s: %s", TransactionTypeModelElement.class, ttElement.getClass()));
			}
		}

		// The query filter and the mapping to oids apply to the all-categories, category and group
		// branches.
		return transactionTypes
		.filter((t) -> {
			// Any UnsupportedOperationException from the check propagates unchanged and ends the
			// iteration.
			try {
				// Filter out query transaction types
				return !t.isQueryTransactionType();
			} catch (UnsupportedOperationException e) {
				throw e;
			}
		})
		.map(t -> t.getObjectID());
	}

	
}
