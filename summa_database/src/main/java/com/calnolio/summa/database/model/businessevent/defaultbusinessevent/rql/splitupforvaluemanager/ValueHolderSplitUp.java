/*
 * Splits one queried value holder into the value holders that a value query should visit,
 * according to its ValueHolderSplitUpType. DEFAULT yields the holder itself. ACCOUNT flattens
 * positions and reference positions into bookable accounts. GROUP flattens into positions that
 * carry no accounts of their own. The base SplitUp gets MutableValueKey::setValueHolder in the
 * constructor. getElementIterator filters every candidate, so only holders with an account type
 * and stored values for the key's value source groups remain. Holder types that a split-up type
 * does not support raise IllegalUserActionException when the iterator is built.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.position.Position;

import java.util.Iterator;
import java.util.function.Predicate;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

public final class ValueHolderSplitUp extends SplitUp<ValueHolder>
{

	/**
	 * The holder the query targets; every strategy starts from it, either returning it alone or
	 * flattening its summable children.
	 */
	private final ValueHolder valueHolder;


	/**
	 * Picks the strategy in getElementIterator; a value outside DEFAULT, ACCOUNT and GROUP ends in
	 * IllegalStateException there.
	 */
	private final ValueHolderSplitUpType splitUpType;

	//=============================================================================================
	//Construction
	//=============================================================================================
	ValueHolderSplitUp(final ValueHolder valueHolder, final ValueHolderSplitUpType splitUpType)
	{
		// The base class receives the key setter for the value holder element, while the two
		// fields are set only after super returns.
		super(MutableValueKey::setValueHolder);
		this.splitUpType = splitUpType;
		this.valueHolder = valueHolder;
	}


	//=============================================================================================
	//Overriding SplitUp
	//=============================================================================================

	@Override
	@SuppressWarnings("null")
	protected Iterator<? extends ValueHolder> getElementIterator(final MutableValueKey mutableValueKey)
	{
		final Iterator<? extends ValueHolder> source;
		// The source iterator is chosen per call, so an unsupported holder type surfaces each time
		// an iterator is requested, not at construction.
		switch (this.splitUpType)
		{
			case DEFAULT:
				source = IteratorUtil.getSingleIterator(this.valueHolder);
				break;
			case ACCOUNT:
				source = this.getAccountIterator();
				break;
			case GROUP:
				source = this.getGroupIterator();
				break;
			default:
				throw new IllegalStateException("snh: unexpected ValueHolderSplitUpType " + this.splitUpType);
		}

		// Holders without an account type are dropped before the value database is asked.
		// hasValuesFor also gets the key's value source group and the group to exclude, so the
		// same split-up can yield different elements for different keys.
		return new IteratorUtil.FilterIterator<ValueHolder>(source)
		{

			@Override
			public boolean accept(final ValueHolder vh)
			{
				if (vh.getAccountType() == null)
				{
					return false;
				}
				return ValueDatabaseFacade.hasValuesFor(vh, mutableValueKey.getValueSourceGroup(), mutableValueKey.getValueSourceGroupToExclude());
			}
		};
	}

	//=============================================================================================
	//Private Methods
	//=============================================================================================
	private Iterator<? extends ValueHolder> getAccountIterator()
	{
		//bookable account: self
		if (this.valueHolder instanceof BookableAccount)
		{
			return IteratorUtil.getSingleIterator(this.valueHolder);
		}

		// Calculated positions have no bookable accounts to flatten into, so ACCOUNT rejects them
		// with a German message listing the allowed element types.
		if (this.valueHolder instanceof CalculatedPosition)
		{
			throw new IllegalUserActionException(UITextBlock.DE("Elemente vom Typ 'Formel', 'Summenzeile' und 'Zeitreihe' können nicht abgefragt werden, wenn die Abfrageebene 'ACCOUNT' gewählt ist. Bitte wählen Sie ein Element vom Typ:\n- Konto\n- Position\n- Referenz auf Konto\n- Referenz auf Position"));
		}

		//flatten position and reference position into bookable accounts
		if (this.valueHolder instanceof FinancialPosition || this.valueHolder instanceof ReferencePosition)
		{
			// Only children that are bookable accounts pass. For example, a position whose
			// summable children are two accounts and one sub-position yields just the two
			// accounts.
			return this.valueHolder.getSummableValueChildren(vh -> vh instanceof BookableAccount);
		}
		// Any holder type not handled above is reported to the user with its class name.
		throw new IllegalUserActionException(UIText.textGlobal("snh: unexpected type of valueHolder %1").param("%1", Text.safeValueOf(this.valueHolder.getClass().getName())).build());
	}

	//-------------------------------------------------------------------------------------------------
	private Iterator<? extends ValueHolder> getGroupIterator()
	{
		// GROUP accepts only positions and references; accounts and calculated positions are
		// rejected with a German message.
		if (this.valueHolder instanceof BookableAccount || this.valueHolder instanceof CalculatedPosition)
		{
			throw new IllegalUserActionException(UITextBlock.DE("Elemente vom Typ 'Konto', 'Formel', 'Summenzeile' und 'Zeitreihe' können nicht abgefragt werden, wenn die Abfrageebene 'GROUP' gewählt ist. Bitte wählen Sie ein Element vom Typ:\n- Position\n- Referenz auf Konto\n- Referenz auf Position"));
		}
		// Accepts only a Position that is also an RQLAccountOrPosition and whose parent position
		// is absent or has no accounts. Such a position passes if its values can be affected by
		// another value holder type, otherwise only if it has no children. For example, a leaf
		// position under a parent that has accounts is still rejected.
		final Predicate<ValueHolder> filter = vh -> {

			final FinancialPosition parentPosition = vh.getParentPosition();
			if (vh instanceof Position)
			{
				//real position without any accounts to process as group
				if (!(vh instanceof RQLAccountOrPosition))
				{
					return false;
				}

				if (parentPosition != null && !parentPosition.getAccounts().isEmpty())
				{
					return false;
				}

				//values that can be affected by another value holder type are accepted regardless of children
				if (vh.canValuesBeAffectedByOtherValueHolderType())
				{
					return true;
				}

				return vh.hasNoChildren();
			}

			return false;
		};

		if (this.valueHolder instanceof FinancialPosition)
		{
			// A position with accounts of its own is itself the group; one without accounts is
			// replaced by its filtered children.
			if (((FinancialPosition) this.valueHolder).getAccounts().isEmpty())
			{
				return this.valueHolder.getSummableValueChildren(filter);
			}
			return IteratorUtil.getSingleIterator(this.valueHolder);
		}
		//flatten reference position into real position without any accounts
		if (this.valueHolder instanceof ReferencePosition)
		{
			// Reference positions are always flattened through the same filter, never returned
			// themselves.
			return this.valueHolder.getSummableValueChildren(filter);
		}
		throw new IllegalUserActionException(Text.safeValueOf("snh: unexpected type of valueHolder " + this.valueHolder.getClass().getName()));
	}
}
