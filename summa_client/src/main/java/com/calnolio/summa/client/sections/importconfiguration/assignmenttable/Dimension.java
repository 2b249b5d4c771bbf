/*
 * Lists the dimensions an import configuration can assign. Each one is tied to the assignment map
 * it reads from an AssignmentTableContainer, a German count label, and a new editor tab of its own
 * class. Each constant also fixes whether its tab is shown; five pass true. The partner tab
 * depends on LegalEntityPartnerUtil.isPartnerDimensionEnabled and the time-level tab on the
 * license. The flags are computed once, when the enum class is initialised, so later changes to
 * those settings are not reflected.
 */
package com.calnolio.summa.client.sections.importconfiguration.assignmenttable;

import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.AssignmentTableContainer.AssignmentMap;

import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Import configuration dimension.
 *
 */
public enum Dimension {

	ACCOUNT(true) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getAccountAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			// Produces a short noun phrase, not a sentence: count 1 gives the singular phrase
			// without a number, and count 3 gives the plural phrase with %1 set to 3.
			return (Data) UIText.iif(count == 1).thenDE("Ein Konto")
					.otherwise("%1 Konten").param("%1", count).build();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(
				final ActionListener clsEditingAction) {

			return new AccountAssignmentTableDPSectionTab(clsEditingAction);
		}

	},
	ACCOUNTING_AREA(true) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getAccountingAreaAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText
					.iif(count == 1)
					.thenDE("Ein Buchungskreis oder eine Kostenstelle")
					.otherwise("%1 Buchungskreise oder Kostenstellen")
					.param("%1", count).build();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(
				final ActionListener clsEditingAction) {

			return new AccountingAreaAssignmentTableDPSectionTab(
					clsEditingAction);
		}

	},
	/**
	 * The visibility flag is taken from LegalEntityPartnerUtil once, while the enum class is being
	 * initialised.
	 */
	LEGAL_ENTITY_PARTNER(LegalEntityPartnerUtil.isPartnerDimensionEnabled()) {

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText.iif(count == 1).thenDE("Ein Partner")
					.otherwise("%1 Partner").param("%1", count).build();
		}

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getLegalEntityPartnerAssignments();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(
				final ActionListener clsEditingAction) {

			return new LegalEntityPartnerAssignmentTab(
					clsEditingAction);
		}

	},
	TRANSACTION_CURRENCY(true) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getTransactionCurrencyAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText.iif(count == 1).thenDE("Eine Transaktionswährung")
					.otherwise("%1 Transaktionswährungen").param("%1", count)
					.build();
		}

		// This override is package-private while the others are public. The abstract method is
		// package-private, so both forms are allowed, but code outside the package cannot call it
		// through Dimension either way.
		@Override
		AbstractAssignmentTableDPSectionTab createDimensionTab(
				final ActionListener clsEditingAction) {

			return new TransactionCurrencyAssignmentTableDPSectionTab(
					clsEditingAction);
		}

	},
	TRANSACTION_TYPE(true) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getTransactionTypeAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText.iif(count == 1).thenDE("Eine Bewegungsart")
					.otherwise("%1 Bewegungsarten").param("%1", count).build();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(
				final ActionListener clsEditingAction) {

			return new TransactionTypeAssignmentTable(
					clsEditingAction);
		}

	},
	/**
	 * The license is read through the privileged access bridge while the enum class is
	 * initialised. Any exception thrown there stops Dimension from loading, surfacing as an
	 * ExceptionInInitializerError on first use.
	 */
	TIMELEVEL(getAccessBridge().getLicense().isPlanningTimeLevelsEnabled()) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getTimeLevelAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText.iif(count == 1).thenDE("Eine Datenebene")
					.otherwise("%1 Datenebenen").param("%1", count).build();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(final ActionListener clsEditingAction) {

			return new TimeLevelAssignmentTableDPSectionTab(clsEditingAction);
		}

	},
	VALUATION_LEVEL(true) {

		@Override
		public AssignmentMap getContainerMap(final AssignmentTableContainer container) {

			return container.getValuationLevelAssignments();
		}

		@Override
		@NotNull
		Data getCountLabel(final int count) {

			return (Data) UIText.iif(count == 1).thenDE("Eine Bewertungsebene")
					.otherwise("%1 Bewertungsebenen").param("%1", count)
					.build();
		}

		@Override
		public AbstractAssignmentTableDPSectionTab createDimensionTab(final ActionListener clsEditingAction) {

			return new ValuationLevelAssignmentTableDPSectionTab(clsEditingAction);
		}

	};

	/**
	 * Set once per constant from its constructor argument and never changed afterwards.
	 */
	private final boolean tabVisible;

	/**
	 * @param tabVisible
	 *            specifies whether a tab for the import configuration of this
	 *            dimension should be visible
	 */
	Dimension(final boolean tabVisible) {

		// Stores the flag computed at enum initialisation; isDimensionTabVisible returns it
		// unchanged.
		this.tabVisible = tabVisible;
	}

	/**
	 * @return is true if a tab for the import configuration of this dimension
	 *         should be visible, false otherwise
	 */
	public boolean isDimensionTabVisible() {

		return tabVisible;
	}

	/**
	 * Returns the map which contains the assignments of this dimension from
	 * the specified container
	 * 
	 * @param container
	 *            the source container
	 * @return the assignment map for this dimension
	 */
	public abstract AssignmentMap getContainerMap(AssignmentTableContainer container);

	/**
	 * Builds a noun phrase naming count items of this dimension, with singular wording only when
	 * count is exactly one.
	 */
	@NotNull
	abstract Data getCountLabel(int count);

	/**
	 * Creates a gui tab for the configuration of this dimension
	 * 
	 * @param clsEditingAction
	 *            listener passed to the new tab
	 * @return a new tab for this dimension
	 */
	abstract AbstractAssignmentTableDPSectionTab createDimensionTab(ActionListener clsEditingAction);

	/**
	 * Calls SarahAccessBridge.getInstance inside AccessController.doPrivileged, so the lookup runs
	 * with this class's own permissions rather than those of its callers. Only the TIMELEVEL
	 * constant uses it.
	 */
	private static SarahAccessBridge getAccessBridge() {

		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

}
