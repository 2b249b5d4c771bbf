package com.calnolio.summa.shared.container.report.importStatus;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SuSa import counts per month of one consolidation unit, for the consolidation status report.
 * A month without an entry counts as 0.
 */
public class ConsolidationUnitAdditionalReportDataContainer implements Serializable
{
	private final long consolidationUnitID;
	private final String consolidationUnitName;
	private final Map<Month, Integer> monthCounts;

	public ConsolidationUnitAdditionalReportDataContainer(long consolidationUnitID, String consolidationUnitName, Map<Month, Integer> monthCounts)
	{
		this.consolidationUnitID = consolidationUnitID;
		this.consolidationUnitName = consolidationUnitName;
		this.monthCounts = new HashMap<>(monthCounts);
	}

	public long getConsolidationUnitID()
	{
		return consolidationUnitID;
	}

	public String getConsolidationUnitName()
	{
		return consolidationUnitName;
	}

	public Set<Month> getMonthSet()
	{
		return monthCounts.keySet();
	}

	public int getImportCount(Month month)
	{
		Integer count = monthCounts.get(month);
		return count == null ? 0 : count;
	}

	public void setImportCount(Month month, int count)
	{
		monthCounts.put(month, count);
	}

	/** The row label of the unit in the import count sheet. */
	@Override
	public String toString()
	{
		return consolidationUnitName;
	}
}
