package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.io.Serializable;

/**
 * Immutable assignment of one value holder and transaction type within a position model to a
 * state.
 */
public final class StatisticModelAssignment implements Serializable
{
	/**
	 * Each state prints as a short symbol: "-" negative, "" non-assign, "+" positive, "x" don't
	 * check.
	 */
	public static enum State
	{
		NEGATIVE_ASSIGN, // Assign -1 as transaction measurement.
		NON_ASSIGN, // Assign 0 as transaction measurement.
		POSITIVE_ASSIGN, // Assign +1 as transaction measurement.
		DONT_CHECK;     // Skip assign

		@Override
		public String toString()
		{
			if (this.equals(NEGATIVE_ASSIGN))
			{
				return "-";
			}
			if (this.equals(NON_ASSIGN))
			{
				return "";
			}
			if (this.equals(DONT_CHECK))
			{
				return "x";
			}

			return "+";
		}
	}

	/**
	 * OID of the value holder.
	 */
	private final long valueHolderOID;

	/**
	 * OID of the PositionModel
	 */
	private final long positionModelOID;

	/**
	 * OID of the TransactionType.
	 */
	private final long transactionTypeOID;

	/**
	 * Assignment state.
	 */
	private final State assignState;

	/**
	 * Wildcard value for transaction type oid: will assign all (future) transaction types of valueholder
	 */
	public static final long ALL_TRANSACTIONTYPES = -9999L;

	private StatisticModelAssignment(long pValueHolderOID,
	                                 long pPositionModelOID,
	                                 long pTransactionTypeOID,
	                                 State pAssignState)
	{
		valueHolderOID = pValueHolderOID;
		positionModelOID = pPositionModelOID;
		transactionTypeOID = pTransactionTypeOID;
		assignState = pAssignState;
	}

	/**
	 * Returns a state.
	 *
	 * @return State
	 */
	public State getAssignState()
	{
		return assignState;
	}

	/**
	 * Returns this object's transactionTypeOID.
	 *
	 * @return this object's transactionTypeOID
	 */
	public long getTransactionTypeOID()
	{
		return transactionTypeOID;
	}

	/**
	 * Returns this object's valueHolderOID.
	 *
	 * @return this object's valueHolderOID
	 */
	public long getValueHolderOID()
	{
		return valueHolderOID;
	}

	/**
	 * Returns this object's positionModelOID.
	 *
	 * @return this object's positionModelOID
	 */
	public long getPositionModelOID()
	{
		return positionModelOID;
	}

	/**
	 * Prints only the symbol of the state, so assignments with the same state print alike.
	 */
	@Override
	public String toString()
	{
		try
		{
			return assignState != null ? assignState.toString() : "assignstate is null";
		}
		catch (IllegalArgumentException iaEx)
		{
			throw passThrough(iaEx);
		}
	}

	/**
	 * Creates an assignment for the given value holder.
	 *
	 * @param pVHBase           ValueHolder
	 * @param pTransactionTypeOID TransactionType object id
	 * @param pAssignState      State
	 * @return StatisticModelAssignment
	 */
	public static StatisticModelAssignment createAssignment(IdentifiableView pVHBase, long pTransactionTypeOID, State pAssignState)
	{
		// The value holder OID stored is the object ID of the passed node.
		final long lTransactionPosID = pVHBase.getObjectID();
		final long lPositionModelID;

		// Only position and account tree nodes are accepted, because the position model OID is
		// read from them. Any other type throws IllegalArgumentException.
		if (pVHBase instanceof PositionTreeDataNode) {
			lPositionModelID = ((PositionTreeDataNode) pVHBase).getPositionModelOID();
		}else if (pVHBase instanceof AccountTreeDataNode) {
			lPositionModelID = ((AccountTreeDataNode) pVHBase).getPositionModelOID();
		} else {
			throw new IllegalArgumentException("Unknown valueholder: " + pVHBase.getClass());
		}

		return new StatisticModelAssignment(lTransactionPosID, lPositionModelID, pTransactionTypeOID, pAssignState);
	}

	private static IllegalArgumentException passThrough(IllegalArgumentException iaEx)
	{
		return iaEx;
	}
}
