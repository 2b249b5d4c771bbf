/*
 * Stores statistic model assignments keyed by value holder and transaction type. A side set holds
 * every transaction type OID that currently has at least one assignment. putAssignment and
 * removeAssignment keep both structures in step, and contains(valueHolder) walks the side set to
 * probe each possible key. The isAssigned checks return false for absent keys and otherwise
 * compare the stored state.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_util.IteratorUtil;

public class StatisticModelAssignmentSet implements Serializable
{
	/**
	 * Keys come from buildKey, so only one assignment per value holder object ID and transaction
	 * type is kept.
	 */
	private final Map<String, StatisticModelAssignment> assignmentsByKey = new HashMap<>();
	private final Set<Long> transactionTypeOIDs = new HashSet<>();

	public Iterator<StatisticModelAssignment> getAssignmentsIterator()
	{
		if (assignmentsByKey.isEmpty())
		{
			return IteratorUtil.getEmptyIterator();
		}
		return assignmentsByKey.values().iterator();
	}

	public boolean isEmpty()
	{
		return assignmentsByKey.isEmpty();
	}

	/**
	 * NON_ASSIGN counts here only when stored explicitly; an absent key returns false, even though
	 * getAssignment would report NON_ASSIGN for it.
	 */
	public boolean isAssignedAsException(IdentifiableView valueHolder, long transactionTypeOID)
	{
		if (!contains(valueHolder, transactionTypeOID))
		{
			return false;
		}
		return getAssignment(valueHolder, transactionTypeOID).getAssignState().equals(StatisticModelAssignment.State.NON_ASSIGN);
	}

	public boolean isAssignedPositive(IdentifiableView valueHolder, long transactionTypeOID)
	{
		if (!contains(valueHolder, transactionTypeOID))
		{
			return false;
		}
		return getAssignment(valueHolder, transactionTypeOID).getAssignState().equals(StatisticModelAssignment.State.POSITIVE_ASSIGN);
	}

	public boolean isAssignedDontCheck(IdentifiableView valueHolder, long transactionTypeOID)
	{
		if (!contains(valueHolder, transactionTypeOID))
		{
			return false;
		}
		return getAssignment(valueHolder, transactionTypeOID).getAssignState().equals(StatisticModelAssignment.State.DONT_CHECK);
	}

	public boolean isAssignedNegative(IdentifiableView valueHolder, long transactionTypeOID)
	{
		if (!contains(valueHolder, transactionTypeOID))
		{
			return false;
		}
		return getAssignment(valueHolder, transactionTypeOID).getAssignState().equals(StatisticModelAssignment.State.NEGATIVE_ASSIGN);
	}

	/**
	 * When nothing is stored, a fresh NON_ASSIGN assignment is returned without being added to the
	 * map. createAssignment throws IllegalArgumentException unless the value holder is a position
	 * or account tree node.
	 */
	public StatisticModelAssignment getAssignment(IdentifiableView valueHolder, long transactionTypeOID)
	{
		StatisticModelAssignment obj = assignmentsByKey.get(buildKey(valueHolder, transactionTypeOID));
		if (obj == null)
		{
			obj = StatisticModelAssignment.createAssignment(valueHolder, transactionTypeOID, StatisticModelAssignment.State.NON_ASSIGN);
		}
		return obj;
	}

	public void putAssignment(IdentifiableView valueHolder, long transactionTypeOID, StatisticModelAssignment.State state)
	{
		// Putting the same value holder and transaction type again replaces the earlier
		// assignment.
		assignmentsByKey.put(buildKey(valueHolder, transactionTypeOID), StatisticModelAssignment.createAssignment(valueHolder, transactionTypeOID, state));
		transactionTypeOIDs.add(transactionTypeOID);
	}

	public boolean contains(IdentifiableView valueHolder, long transactionTypeOID)
	{
		String key = buildKey(valueHolder, transactionTypeOID);
		return assignmentsByKey.get(key) != null;
	}

	/**
	 * Is valueholder part of any assignments?
	 */
	public boolean contains(IdentifiableView valueHolder)
	{
		// One lookup per known transaction type, so the cost grows with the number of distinct
		// types, not the number of assignments.
		for (Long transactionTypeOID : transactionTypeOIDs)
		{
			if (contains(valueHolder, transactionTypeOID))
			{
				return true;
			}
		}
		return false;
	}

	public boolean removeAssignment(IdentifiableView valueHolder, long transactionTypeOID)
	{
		if (!contains(valueHolder, transactionTypeOID))
		{
			return false;
		}
		assignmentsByKey.remove(buildKey(valueHolder, transactionTypeOID));
		// keep the transaction type while other value holders are still assigned to it
		if (assignmentsByKey.values().stream().noneMatch(assignment -> assignment.getTransactionTypeOID() == transactionTypeOID))
		{
			transactionTypeOIDs.remove(transactionTypeOID);
		}
		return true;
	}

	public StatisticModelAssignmentSet createCopy()
	{
		StatisticModelAssignmentSet copy = new StatisticModelAssignmentSet();
		// The copy has its own map and set but shares the assignment objects, whose fields are
		// final.
		copy.assignmentsByKey.putAll(this.assignmentsByKey);
		copy.transactionTypeOIDs.addAll(this.transactionTypeOIDs);
		return copy;
	}

	public void clear()
	{
		assignmentsByKey.clear();
		transactionTypeOIDs.clear();
	}

	private String buildKey(IdentifiableView valueHolder, long transactionTypeOID)
	{
		// For object ID 10 and transaction type 3 the key is "key_10_3". A negative type keeps its
		// sign, so ALL_TRANSACTIONTYPES gives "key_10_-9999".
		return "key_" + valueHolder.getObjectID() + "_" + transactionTypeOID;
	}
}
