/*
 * Adds a sales tax node to each time-dependent part, for rule containers whose parts each carry a
 * month range and a sales tax. Both constructors only forward to the time-dependent base, which
 * keeps the parts in a set and creates the first part through createEmptyPart.
 */
package com.calnolio.summa.shared.container.automaticbooking;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.treedatanodes.SalesTaxTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

public abstract class AbstractSalesTaxHolderCounterBookingRulesDataContainer<T extends AbstractSalesTaxHolderCounterBookingRulesDataContainer.SalesTaxHolderTimeDependentPartContainer> extends AbstractTimeDependentCounterBookingRulesDataContainer<T> {

	public static abstract class SalesTaxHolderTimeDependentPartContainer<T extends SalesTaxHolderTimeDependentPartContainer> extends AbstractTimeDependentCounterBookingRulesDataContainer.TimeDependentPartContainer<SalesTaxHolderTimeDependentPartContainer> {

		//<editor-fold defaultstate="collapsed" desc="data">
		private SalesTaxTreeDataNode salesTax;
		//</editor-fold>

		protected SalesTaxHolderTimeDependentPartContainer(MonthRange monthRange, SalesTaxTreeDataNode salesTax) {
			super(monthRange);
			// The sales tax is stored as given, and it can be replaced later through setSalesTax.
			this.salesTax = salesTax;
		}

		public SalesTaxTreeDataNode getSalesTax() {
			return salesTax;
		}

		public void setSalesTax(SalesTaxTreeDataNode salesTax) {
			this.salesTax = salesTax;
		}
	}

	protected AbstractSalesTaxHolderCounterBookingRulesDataContainer(CounterBookingContainerType type, TimeLevelTreeDataNode timeLevelNode, CounterBookingContainerValueType valueType) {
		super(type, timeLevelNode, valueType);
	}

	/**
	 * Copying goes through the base copy constructor, which copies each part with createCopy.
	 */
	protected AbstractSalesTaxHolderCounterBookingRulesDataContainer(AbstractTimeDependentCounterBookingRulesDataContainer<T> copyObject) {
		super(copyObject);
	}
}
