/*
 * Maps each web report column display mode to the difference dimension it views and to the row
 * handler it adds to a ColumnGenerator. Each constant overrides configureColumnGenerator to add
 * exactly one handler. single_entity, short_consolidation and extended_consolidation all share the
 * Consolidatables dimension and differ only in the handler they add.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.shared.SummaKeys;

import org.jetbrains.annotations.NotNull;

/**
 * Display modes of the web report columns
 */
public enum DisplayMode {
	period(SummaKeys.Constants.DiffDimensions.Periods) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			columnGenerator.addRow(new PeriodColumnRowHandler());
		}
	},
	single_entity(SummaKeys.Constants.DiffDimensions.Consolidatables) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			columnGenerator.addRow(new SingleEntityColumnRowHandler());
		}
	},
	adjustmentlevel(SummaKeys.Constants.DiffDimensions.ValuationLevels) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			columnGenerator.addRow(new AdjustmentLevelColumnRowHandler());
		}
	},
	partner(SummaKeys.Constants.DiffDimensions.LegalEntityPartner) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			columnGenerator.addRow(new PartnerColumnRowHandler());
		}
	},
	short_consolidation(SummaKeys.Constants.DiffDimensions.Consolidatables) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			// The short and extended consolidation modes use the same handler class, built through
			// two separate factory methods.
			columnGenerator.addRow(ConsolidationColumnRowHandler.createShortConsolidation());
		}
	},
	extended_consolidation(SummaKeys.Constants.DiffDimensions.Consolidatables) {
		@Override
		public void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator) {
			columnGenerator.addRow(ConsolidationColumnRowHandler.createExtendedConsolidation());
		}
	};


	/**
	 * Fixed per constant when the constant is constructed; callers read it through
	 * getViewDimension.
	 */
	private final SummaKeys.Constants.DiffDimensions viewDimension;


	DisplayMode(SummaKeys.Constants.DiffDimensions viewDimension) {
		this.viewDimension = viewDimension;
	}

	public SummaKeys.Constants.DiffDimensions getViewDimension() {
		return viewDimension;
	}

	/**
	 * Every constant must override this, and each override adds its handler to the generator
	 * passed in.
	 */
	public abstract void configureColumnGenerator(@NotNull ColumnGenerator columnGenerator);

}
