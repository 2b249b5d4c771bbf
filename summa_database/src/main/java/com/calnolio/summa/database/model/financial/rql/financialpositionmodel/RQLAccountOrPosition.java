package com.calnolio.summa.database.model.financial.rql.financialpositionmodel;

import com.calnolio.summa.database.model.financial.ValueHolder;

/**
 * <p>Use this as super-type interface for resources describing {@link FinancialStructureMember}s of value ({@link Account}s and {@link Position}s).
 * The interface demands to implement {@link ValueHolder}. 
 */
public interface RQLAccountOrPosition extends RQLFinancialPositionModelElement, ValueHolder {

	/**
	 * All four access checks delegate to the owning position model, so accounts and positions
	 * share its section and value permissions.
	 */
	@Override
	public default boolean hasStructureReadAccess() {
		return getPositionModel().hasSectionReadAccess();
	}

	@Override
	public default boolean hasStructureWriteAccess() {
		return getPositionModel().hasSectionWriteAccess();
	}

	@Override
	public default boolean hasValueReadAccess() {
		return getPositionModel().hasValueReadAccess();
	}

	@Override
	public default boolean hasValueWriteAccess() {
		return getPositionModel().hasValueWriteAccess();
	}

	
}
