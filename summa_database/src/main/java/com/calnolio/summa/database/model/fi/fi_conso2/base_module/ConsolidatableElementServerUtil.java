/*
 * Static helpers for the consolidation model: license flag queries, mapping an object to its
 * workspace type, counting tree descendants of one exact class, gathering financial areas and
 * accounting-area references, and reporting parent changes to the value storage. The tree helpers
 * build an IteratorUtil tree iterator from a root and a child function and then wrap it in a
 * filter. The class holds no state. License, root and value-storage lookups go through the current
 * singletons on each call, so results follow whatever those return at that moment.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module;

import com.calnolio.identifiable.server.model.Sortable;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.summa.database.accountvalue.changeactions.ConsolidationParentChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.ConsolidationSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConsolidatableElementServerUtil
{

	/**
	 * Throwing here, rather than leaving the body empty, also stops instantiation through
	 * reflection.
	 */
	private ConsolidatableElementServerUtil()
	{
		throw new UnsupportedOperationException("snh");
	}

	/**
	 * Reads the license on every call and caches nothing, so a changed license takes effect
	 * immediately.
	 */
	public static boolean isFC1Enabled()
	{
		return LicenseController.getInstance().getLicense().isFIConsolidation_1_Enabled();
	}

	public static boolean isFC2Enabled()
	{
		return LicenseController.getInstance().getLicense().isFIConsolidation_2_Enabled();
	}

	@Nullable
	public static ConsolidatableWorkspaceType getConsolidatableWorkspaceType(@Nullable Object object)
	{
		// The order of checks decides the result for an object that implements several of these
		// interfaces: one that is both an AccountingAreaElement and a ConsolidationAreaElement
		// yields the accounting-area type. A null argument or an unmatched type falls through and
		// returns null.
		if (object instanceof AccountingAreaElement)
		{
			return ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;
		} else if (object instanceof ConsolidationAreaElement)
		{
			return ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
		} else if (object instanceof OrganisationElement)
		{
			return ConsolidatableWorkspaceType.ORGANISATION_ELEMENT_WORKSPACE;
		}

		return null;
	}

	/**
	 * Walks the child-parent tree from the given holder and counts the nodes whose runtime class
	 * is exactly searchedClazz. A subclass instance does not match, so a search for a base class
	 * counts none of its subclasses. The whole iterator is consumed to get the count.
	 */
	public static int countChildren(final ChildParentSupportHolder sortable, final Class searchedClazz)
	{
		Iterator iterator = IteratorUtil.getTreeIterator(new Tree<ChildParentSupportHolder>()
		{
			@Override
			public ChildParentSupportHolder getRoot()
			{
				return sortable;
			}

			@Override
			public Iterator<? extends ChildParentSupportHolder> getChildren(ChildParentSupportHolder element)
			{
				return element.getChildParentSupport().getChildIterator();
			}
		});

		iterator = new IteratorUtil.FilterIterator<ChildParentSupportHolder>(iterator)
		{
			@Override
			public boolean accept(ChildParentSupportHolder element)
			{
				return Util.equals(element.getClass(), searchedClazz);
			}
		};

		return IteratorUtil.getIterationCount(iterator);
	}

	/**
	 * Same counting as the overload above, but children come from getSortableChildren instead of
	 * the child-parent support.
	 */
	public static int countChildren(final Sortable sortable, final Class searchedClazz)
	{
		Iterator iterator = IteratorUtil.getTreeIterator(new Tree<Sortable>()
		{
			@Override
			public Sortable getRoot()
			{
				return sortable;
			}

			@Override
			public Iterator<? extends Sortable> getChildren(Sortable sortable)
			{
				return sortable.getSortableChildren().iterator();
			}
		});

		iterator = new IteratorUtil.FilterIterator<Sortable>(iterator)
		{
			@Override
			public boolean accept(Sortable element)
			{
				return Util.equals(element.getClass(), searchedClazz);
			}
		};

		return IteratorUtil.getIterationCount(iterator);
	}

	/**
	 * The reference set is copied into a fresh HashSet, so callers can modify the result. Entries
	 * that are equal by equals and hashCode appear once.
	 */
	public static Collection<AccountingAreaReference> createAccountingAreaAreaReferences()
	{
		final Iterator<AccountingAreaReference> accountingAreaReferenceIterator = SummaRoot.current()
				.getOrganisationElementFacade().createAccountingAreaAndConsolidationAccountingAreaReferenceIterator();
		return new HashSet<AccountingAreaReference>(IteratorUtil.buildSet(accountingAreaReferenceIterator));
	}

	/**
	 * The result yields all accounting areas without consolidation areas, then the consolidation
	 * accounting areas, then the consolidation areas. All three source iterators are obtained when
	 * this method is called, not when the result is first read.
	 */
	public static Iterator<FinancialArea> createFinancialAreaIterator()
	{
		final Iterator accountingAreas =
				SummaRoot.current().getAccountingAreaFacade().getAccountingAreasWithoutConsolidationAreas();
		final Iterator consolidationAccountingAreas =
				SummaRoot.current().getAccountingAreaFacade().getConsolidationAccountingAreas();
		final Iterator consolidationAreas = SummaRoot.current().getGroupFacade().getConsolidationAreas();

		return new IteratorUtil.MultipleIterator(new Iterator[]{accountingAreas, consolidationAccountingAreas, consolidationAreas});
	}

	/**
	 * Yields the accounting-area matches first and then the consolidation-area matches for the
	 * same currency conversion.
	 */
	public static Iterator<FinancialArea> getFinancialAreasUsingCurrencyConversion(CurrencyConversion currencyConversion)
	{
		final Iterator<? extends FinancialArea> accountingAreaFAs = SummaRoot.current().getAccountingAreaFacade()
				.getAreasUsingCurrencyConversion(currencyConversion);
		final Iterator<? extends FinancialArea> consolidationAreaFAs = SummaRoot.current().getGroupFacade()
				.getConsolidationAreasUsingCurrencyConversion(currencyConversion);
		return new IteratorUtil.MultipleIterator(new Iterator[]{accountingAreaFAs, consolidationAreaFAs});
	}

	/**
	 * When the parent changes and the model is initialized, the change action goes to the value
	 * storage before any hierarchy recalculation. affectedNodes must be non-null in that case,
	 * because isEmpty is called on it.
	 */
	public static void notifyAVAccessBridgeOfParentChange(FinancialValueHolder node, FinancialValueHolder oldParent,
			FinancialValueHolder newParent, Set<FinancialValueHolder> affectedNodes)
	{
		// Only record a change action if the parent has actually changed and the model is initialized
		if (!Util.equals(oldParent, newParent) && ModelRoot.isModelInitialized())
		{
			final ConsolidationParentChangeAction ca =
					ConsolidationParentChangeAction.create(node, oldParent, newParent);

			// Notify the AV access bridge of the parent change
			LNValueStorage.current().accountValueChange(ca);

			// Recalculate the consolidation hierarchy only if there are affected nodes
			if (!affectedNodes.isEmpty())
			{
				ConsolidationSaldoSwitchEnhancer.executeForConsolidationHierarchyRecalculation(affectedNodes);
			}
		}
	}

	/**
	 * Returns a lazy iterator over root and its descendants, reached through the child-parent
	 * support, keeping those the predicate accepts. The cast to T is unchecked, so the predicate
	 * must accept only instances of T. Otherwise a ClassCastException surfaces where the caller
	 * uses the element.
	 */
	@NotNull
	public static <T extends ConsolidatableElement> Iterator<T> filterTree(@NotNull final ConsolidatableElement root, @NotNull final Predicate<ConsolidatableElement> instanceOfMethod)
	{
		final Iterator vatResultsIterator = IteratorUtil.getTreeIterator(new Tree<ConsolidatableElement>()
		{
			@Override
			public ConsolidatableElement getRoot()
			{
				return root;
			}

			@Override
			public Iterator<ConsolidatableElement> getChildren(ConsolidatableElement element)
			{
				return element.getChildParentSupport().getChildIterator();
			}
		});
		return new IteratorUtil.TypeFilterIterator<T, ConsolidatableElement>(vatResultsIterator)
		{
			@Override
			public T filter(ConsolidatableElement element)
			{
				// Returning null marks the element as rejected for the type filter.
				return instanceOfMethod.test(element) ? (T) element : null;
			}
		};
	}
}
