/*
 * One row of a choice of closed SuSa imports to reopen, holding the import's name, its OID and
 * whether it is marked. The static helper collects the OIDs of the marked rows.
 */
package com.calnolio.summa.shared.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReopenClosedSuSaImportsContainer implements Serializable
{
	/**
	 * Keeps the input order and returns an empty list when nothing is marked; a null list or a
	 * null element throws.
	 */
	public static List<Long> getMarkedSuSaImportsOIDs(List<ReopenClosedSuSaImportsContainer> containerList)
	{
		List<Long> output = new ArrayList<>();
		for (ReopenClosedSuSaImportsContainer container : containerList)
		{
			if (container.isAssigned())
			{
				output.add(container.getSuSaImportOID());
			}
		}
		return output;
	}

	private String suSaImportName;
	private long suSaImportOID;
	private boolean assigned;

	public ReopenClosedSuSaImportsContainer(String suSaImportName, long suSaImportOID, boolean assigned)
	{
		this.suSaImportName = suSaImportName;
		this.suSaImportOID = suSaImportOID;
		this.assigned = assigned;
	}

	public boolean isAssigned()
	{
		return assigned;
	}

	/**
	 * Changes the mark that getMarkedSuSaImportsOIDs reads.
	 */
	public void setAssigned(boolean assigned)
	{
		this.assigned = assigned;
	}

	public String getSuSaImportName()
	{
		return suSaImportName;
	}

	public long getSuSaImportOID()
	{
		return suSaImportOID;
	}
}
