/*
 * Bridges the stored transaction type model and the fi_api reference types. Each lookup method
 * turns a ref into an oid, fetches the stored object through the current IdentifiableManager and
 * passes both to TransactionTypeConverter to build the API object; an unknown oid surfaces as
 * IdentifiableNotFoundException. The create methods add new user-defined types or categories to
 * the model, and the type creators first count the groups of the target category. The three map
 * getters share one flattened stream of every group of every category and key each group's ref to
 * one of that group's special transaction types.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import static com.calnolio.base.collection.map.IMap.collector;
import static com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter.toFicoTransactionType;
import static com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter.toFicoTransactionTypeCategory;
import static com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter.toFicoTransactionTypeGroup;
import static com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter.toOid;
import static com.calnolio.summa.servlet.communication.imdb.datamodel.actor.transactiontype.TransactionTypeConverter.toTransactionTypeRef;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.fi_api.transaction_type.TransactionType;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategory;
import com.calnolio.fi_api.transaction_type.TransactionTypeCategoryRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroup;
import com.calnolio.fi_api.transaction_type.TransactionTypeGroupRef;
import com.calnolio.fi_api.transaction_type.TransactionTypeRef;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup;
import com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType;

import java.lang.invoke.WrongMethodTypeException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeFacade{
	
	@NotNull 
	public static TransactionType lookupTransactionType(final TransactionTypeRef ref) throws IdentifiableNotFoundException{
		// The oid comes from the converter rather than from a field of the ref, unlike the group
		// lookup below. The fully qualified name is needed because the API TransactionType is
		// imported under the same simple name.
		com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType transactionType = IdentifiableManager.current().getIdentifiable(toOid(ref));
		return toFicoTransactionType(ref, transactionType);
	}
	
	@NotNull
	public static TransactionTypeCategory lookupTransactionTypeCategory(final TransactionTypeCategoryRef ref) throws IdentifiableNotFoundException{
		TransactionCategory category = IdentifiableManager.current().getIdentifiable(toOid(ref));
		return toFicoTransactionTypeCategory(ref, category);
	}
	
	@NotNull
	public static TransactionTypeGroup lookupTransactionTypeGroup(final TransactionTypeGroupRef ref) throws IdentifiableNotFoundException{
		// Group refs expose their oid directly, so no converter call is needed here.
		TransactionGroup transactionGroup = IdentifiableManager.current().getIdentifiable(ref.oid);
		return toFicoTransactionTypeGroup(ref, transactionGroup);
	}
	
	/**
	 * For a category split into exactly two groups, creates the new type under the group the ref
	 * names, so the caller picks which of the two receives it. The group is loaded first and then
	 * its owning category's groups are counted; for example, a group whose category holds one or
	 * three groups throws WrongMethodTypeException and nothing is created.
	 */
	@NotNull
	public static UserDefinedTransactionType createTransactionType(final TransactionTypeGroupRef ref, final String name) throws IdentifiableNotFoundException{
		TransactionGroup parent = IdentifiableManager.current().getIdentifiable(ref.oid);
		List<TransactionGroup> groups = parent.getTransactionCategory().getTransactionGroups();
		if (groups.size() != 2){
			throw new WrongMethodTypeException("Method should only be used for creating TransactionTypes under TransactionCategories with TWO TransactionGroups");
		}
		return UserDefinedTransactionType.create(NameAndAttributes.valueOf(Name.valueOf(name)), true, parent);
	}
	
	/**
	 * Counterpart for categories with exactly one group: the caller names only the category, and
	 * the type goes under groups.get(0), the sole group. A category with two groups is rejected
	 * here and has to go through the group overload above.
	 */
	@NotNull
	public static UserDefinedTransactionType createTransactionType(final TransactionTypeCategoryRef ref, final String name) throws IdentifiableNotFoundException{
		TransactionCategory parent = IdentifiableManager.current().getIdentifiable(toOid(ref));
		List<TransactionGroup> groups = parent.getTransactionGroups();
		if (groups.size() != 1){
			throw new WrongMethodTypeException("Method should only be used for creating TransactionTypes under TransactionCategories with only ONE TransactionGroup");
		}
		return UserDefinedTransactionType.create(NameAndAttributes.valueOf(Name.valueOf(name)), true, groups.get(0));
	}
	
	/**
	 * Builds the category directly from the name and delimiter amount with a fixed symbol. Unlike
	 * the other create methods it loads nothing, so it declares no IdentifiableNotFoundException.
	 */
	@NotNull
	public static TransactionCategory createTransactionCategory(final String name, final int delimiterAmount){
		return new TransactionCategory(NameAndAttributes.valueOf(Name.valueOf(name)), true, delimiterAmount, Symbol.ACCOUNT_ACCRUAL_YELLOW_16);
	}
	
	/**
	 * Maps every group to its initial consolidation transaction type; the three getters differ
	 * only in which of the group's types they read.
	 */
	public static IMap<TransactionTypeGroupRef, TransactionTypeRef> getConsolidationScopeAdditionTransactionTypes(){
		return getAllTransactionGroups()
		.map(g -> RMap.Entry.of(TransactionTypeGroupRef.of(g.getObjectID()), toTransactionTypeRef(g.getInitialConsolidationTransactionType().getObjectID())))
		.collect(collector());
	}
	
	public static IMap<TransactionTypeGroupRef, TransactionTypeRef> getConsolidationScopeDisposalTransactionTypes(){
		return getAllTransactionGroups()
		.map(g -> RMap.Entry.of(TransactionTypeGroupRef.of(g.getObjectID()), toTransactionTypeRef(g.getEndConsolidationTransactionType().getObjectID())))
		.collect(collector());
	}
	
	public static IMap<TransactionTypeGroupRef, TransactionTypeRef> getCurrencyTranslationTransactionTypes(){
		return getAllTransactionGroups()
		.map(g -> RMap.Entry.of(TransactionTypeGroupRef.of(g.getObjectID()), toTransactionTypeRef(g.getCurrencyDifferenceTT().getObjectID())))
		.collect(collector());
	}

	/**
	 * Streams the groups of all categories in category order, flattened so that each element is
	 * one group.
	 */
	@NotNull
	private static Stream<TransactionGroup> getAllTransactionGroups() {
		return SummaRoot.current().getTransactionTypeModel().getTransactionCategories().stream()
		.map(TransactionCategory::getTransactionGroups)
		.flatMap(Collection::stream);
	}
	
}
