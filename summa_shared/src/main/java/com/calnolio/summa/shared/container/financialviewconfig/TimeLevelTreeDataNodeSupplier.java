package com.calnolio.summa.shared.container.financialviewconfig;

import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/**
 * This class can translate id of a TimeLevelTreeDataNode to the
 * corresponding TimeLevelTreeDataNode
 */
public interface TimeLevelTreeDataNodeSupplier {
	
	/**
	 * Implementations map a time level id to its node.
	 */
	public TimeLevelTreeDataNode getTimeLevel(long id);
	
}
