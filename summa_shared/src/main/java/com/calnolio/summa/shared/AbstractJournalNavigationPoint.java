/*
 * Extends an object-ID navigation point with a financial area OID, a time level OID and a tree
 * path. Equality and hashing add only the two OIDs to the base class's, so points that differ only
 * in their path are equal.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;

import java.util.Arrays;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractJournalNavigationPoint extends ObjectIDNavigationPoint
{
	private long financialAreaOID;
	private long timeLevelOID;
	/**
	 * Transient, so Java serialization leaves it out, and a deserialized point holds null here.
	 * Callers must accept a null path.
	 */
	private transient TreeDataNode[] journalConsolidatablePath;

	public AbstractJournalNavigationPoint(String persistentID, long financialAreaOID, long timeLevelOID,
			TreeDataNode[] journalConsolidatablePath, @NotNull NameData navigationName, long objectID)
	{
		super(persistentID, navigationName, objectID);
		// Only the array is copied; the nodes are shared. Later changes to the caller's array do
		// not reach this point, but the getter hands out this copy directly.
		this.journalConsolidatablePath = journalConsolidatablePath == null ? null : Arrays
				.copyOf(journalConsolidatablePath, journalConsolidatablePath.length);
		this.financialAreaOID = financialAreaOID;
		this.timeLevelOID = timeLevelOID;
	}

	public long getFinancialAreaOID()
	{
		return financialAreaOID;
	}

	public long getTimeLevelOID()
	{
		return timeLevelOID;
	}

	public TreeDataNode[] getJournalConsolidatablePath()
	{
		return journalConsolidatablePath;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Requires an exact class match, so instances of two different subclasses are never equal,
		// even with identical OIDs.
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		AbstractJournalNavigationPoint that = (AbstractJournalNavigationPoint) o;

		if (financialAreaOID != that.financialAreaOID)
			return false;
		if (timeLevelOID != that.timeLevelOID)
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		// Each long is folded to an int by XOR of its high and low 32 bits, covering the same
		// fields that equals compares.
		result = 31 * result + (int) (financialAreaOID ^ (financialAreaOID >>> 32));
		result = 31 * result + (int) (timeLevelOID ^ (timeLevelOID >>> 32));
		return result;
	}
}
