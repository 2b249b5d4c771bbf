/*
 * Lists the three transformation kinds. Each pairs a German label with a factory that builds an
 * empty configuration of its own class; toString shows the label through the display formatting
 * context.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum TransformationConfigType {
    ADJUST_BOOKINGLINE (UIText.DE("Buchungszeilen und Eröffnungsbilanzwerte anpassen")) {
        @Override
        public TransformationConfiguration createNewContainer() {
            return new AdjustBookingLineTransformationConfiguration();
        }
    },
    COUNTER_BOOKINGLINE (UIText.DE("Aufriss nach Gegenkonto")) {
        @Override
        public TransformationConfiguration createNewContainer() {
            return new CounterBookingLineTransformationConfiguration();
        }
    },
    ADJUST_POSTING (UIText.DE("Belegköpfe anpassen")) {
	    @Override
	    public TransformationConfiguration createNewContainer() {
	        return new AdjustPostingTransformationConfiguration();
	    }
	};

	private final UIText description;

    private TransformationConfigType(@NotNull UIText description) {
        this.description = description;
    }

    @NotNull
    public UIText getDescription() {
        return description;
    }

	/**
	 * Each constant overrides this to return a new instance per call.
	 * FinancialWarehouseTransformationContainer relies on this to reset settings when the type
	 * changes.
	 */
	public abstract TransformationConfiguration createNewContainer();
	
	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString(description);
    }
}
