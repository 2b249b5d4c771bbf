/*
 * Describes a saldo switch between a debit and a credit position, with one consolidation entry per
 * group and the booking information used once the switch is activated. Positions and activation
 * can change through setters, and the booking information container is set separately after
 * construction, so it stays null until then. isEqualTo compares two containers field by field.
 * createClone produces a copy whose entry list and booking information are new objects while the
 * positions are shared. The stream method yields only entries that have a financial area selected.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PositionSaldoSwitchContainer implements Serializable
{
	/**
	 * Either side may be null.
	 */
	private @Nullable PositionTreeDataNode debitPosition;
	private @Nullable PositionTreeDataNode creditPosition;

	// When this is set to true, a (the) booking side saldo has to be switched, according to saldoSwitchBookingInformationContainer
	private boolean saldoSwitchActivated;

	// A list of consolidation entries, one per consolidatable (perspective) for this saldo switch manipulation.
	// Only consolidatables assigned to the group associated with the respective consolidation entry will be chosen
	private List<ConsolidationEntry> consolidationEntryList;

	private SaldoSwitchBookingInformationContainer saldoSwitchBookingInformationContainer;

	public PositionSaldoSwitchContainer(@Nullable PositionTreeDataNode debitPosition, @Nullable PositionTreeDataNode creditPosition,
	                                    List<ConsolidationEntry> consolidationEntryList)
	{
		this.debitPosition = debitPosition;
		this.creditPosition = creditPosition;
		this.consolidationEntryList = consolidationEntryList;
	}

	public @Nullable PositionTreeDataNode getDebitPosition()
	{
		return debitPosition;
	}

	public @Nullable PositionTreeDataNode getCreditPosition()
	{
		return creditPosition;
	}

	public boolean isSaldoSwitchActivated()
	{
		return saldoSwitchActivated;
	}

	public SaldoSwitchBookingInformationContainer getSaldoSwitchBookingInformationContainer()
	{
		return saldoSwitchBookingInformationContainer;
	}

	public void setSaldoSwitchBookingInformationContainer(SaldoSwitchBookingInformationContainer saldoSwitchBookingInformationContainer)
	{
		this.saldoSwitchBookingInformationContainer = saldoSwitchBookingInformationContainer;
	}

	public void setDebitPosition(@Nullable PositionTreeDataNode debitPosition)
	{
		this.debitPosition = debitPosition;
	}

	public void setCreditPosition(@Nullable PositionTreeDataNode creditPosition)
	{
		this.creditPosition = creditPosition;
	}

	public void setSaldoSwitchActivated(boolean saldoSwitchActivated)
	{
		this.saldoSwitchActivated = saldoSwitchActivated;
	}

	/**
	 * Delegates to the booking information container, so that container must be set before this is
	 * called.
	 */
	public boolean isSaldoSwitchPerLegalEntityPartner()
	{
		return saldoSwitchBookingInformationContainer.isSaldoSwitchPerPartnerActivated();
	}

	public List<ConsolidationEntry> getConsolidationEntryList()
	{
		return consolidationEntryList;
	}

	/**
	 * Positions are compared with Util.equals and the activation flag directly. The entry lists
	 * are then compared by size and pairwise in order, looking only at group and selected
	 * financial area; unlike ConsolidationEntry.equals, the candidate financial areas are ignored.
	 * Lists [A, B] and [B, A] differ because order matters. Last come the booking information
	 * containers. The argument and both entry lists must be non-null.
	 */
	public boolean isEqualTo(PositionSaldoSwitchContainer container)
	{
		if (!Util.equals(getDebitPosition(), container.getDebitPosition()))
		{
			return false;
		}
		if (!Util.equals(getCreditPosition(), container.getCreditPosition()))
		{
			return false;
		}
		if (isSaldoSwitchActivated() != container.isSaldoSwitchActivated())
		{
			return false;
		}
		List<PositionSaldoSwitchContainer.ConsolidationEntry> currentConsolidationEntryList = container.getConsolidationEntryList();
		if (currentConsolidationEntryList.size() != consolidationEntryList.size())
		{
			return false;
		}
		for (int i = 0; i < consolidationEntryList.size(); i++)
		{
			PositionSaldoSwitchContainer.ConsolidationEntry first = consolidationEntryList.get(i);
			PositionSaldoSwitchContainer.ConsolidationEntry second = currentConsolidationEntryList.get(i);
			if (!Util.equals(first.getGroup(), second.getGroup()))
			{
				return false;
			}
			if (!Util.equals(first.getSelectedFinancialArea(), second.getSelectedFinancialArea()))
			{
				return false;
			}
		}
		if (!Util.equals(saldoSwitchBookingInformationContainer, container.saldoSwitchBookingInformationContainer))
		{
			return false;
		}
		return true;
	}

	public PositionSaldoSwitchContainer createClone()
	{
		// Each entry is copied so that changing a selected financial area on the clone leaves this
		// container's entries untouched.
		List<ConsolidationEntry> clonedEntries = new ArrayList<>(consolidationEntryList.size());
		for (ConsolidationEntry entry : consolidationEntryList)
		{
			clonedEntries.add(entry.copy());
		}

		// The position nodes themselves are not copied; both containers refer to the same nodes.
		PositionSaldoSwitchContainer newContainer = new PositionSaldoSwitchContainer(debitPosition, creditPosition, clonedEntries);
		newContainer.setSaldoSwitchActivated(isSaldoSwitchActivated());
		// A null booking information container stays null in the copy; otherwise a new one is
		// built from the six values read out of the original.
		if (saldoSwitchBookingInformationContainer != null)
		{
			newContainer.setSaldoSwitchBookingInformationContainer(new SaldoSwitchBookingInformationContainer(
					saldoSwitchBookingInformationContainer.getDebitTransactionTypeForDebitAccount(),
					saldoSwitchBookingInformationContainer.getCreditTransactionTypeForDebitAccount(),
					saldoSwitchBookingInformationContainer.getDebitTransactionTypeForCreditAccount(),
					saldoSwitchBookingInformationContainer.getCreditTransactionTypeForCreditAccount(),
					saldoSwitchBookingInformationContainer.getActivationAccountValueType(),
					saldoSwitchBookingInformationContainer.isSaldoSwitchPerPartnerActivated()
			));
		}

		return newContainer;
	}

	/**
	 * Null entries and entries without a selection are skipped, so every element of the stream is
	 * non-null and has a selected financial area.
	 */
	public Stream<@NotNull ConsolidationEntry> getConsolidationEntriesWithSelectedConsolidatablesStream()
	{
		return consolidationEntryList.stream().filter(consolidationEntry -> consolidationEntry != null && consolidationEntry.getSelectedFinancialArea() != null);
	}

	/**
	 * One group, the financial areas that may be searched for it, and the area currently chosen
	 * among them, which starts as null.
	 */
	public static class ConsolidationEntry implements Serializable
	{
		private final IdentifiableView group;

		// The financialAreas in which to search for the value of group
		private final List<FinancialAreaTreeDataNode> financialAreas;

		// Can be null for selection possibility
		private @Nullable FinancialAreaTreeDataNode selectedFinancialArea;

		public ConsolidationEntry(IdentifiableView group, List<FinancialAreaTreeDataNode> financialAreas)
		{
			this.group = group;
			this.financialAreas = financialAreas;
		}

		public IdentifiableView getGroup()
		{
			return group;
		}

		public List<FinancialAreaTreeDataNode> getFinancialAreas()
		{
			return financialAreas;
		}

		public @Nullable FinancialAreaTreeDataNode getSelectedFinancialArea()
		{
			return selectedFinancialArea;
		}

		public void setSelectedConsolidatable(@Nullable FinancialAreaTreeDataNode consolidatable)
		{
			this.selectedFinancialArea = consolidatable;
		}

		/**
		 * The new entry gets its own ArrayList of the same financial areas, while the group and
		 * the selected area are shared references.
		 */
		private ConsolidationEntry copy()
		{
			ArrayList<FinancialAreaTreeDataNode> newFinancialAreas = new ArrayList<>(this.financialAreas);
			ConsolidationEntry newEntry = new ConsolidationEntry(this.group, newFinancialAreas);
			newEntry.setSelectedConsolidatable(this.getSelectedFinancialArea());
			return newEntry;
		}

		/**
		 * Unlike isEqualTo, equality here also includes the list of candidate financial areas.
		 */
		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;

			if (o == null || getClass() != o.getClass()) return false;

			ConsolidationEntry entry = (ConsolidationEntry)o;

			return Objects.equals(group, entry.group)
					&& Objects.equals(financialAreas, entry.financialAreas)
					&& Objects.equals(selectedFinancialArea, entry.selectedFinancialArea);
		}

		@Override
		public int hashCode()
		{
			// Hashes the same three fields equals compares.
			return Objects.hash(group, financialAreas, selectedFinancialArea);
		}
	}


}
