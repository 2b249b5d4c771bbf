package com.calnolio.lisa.applicationframe.section.explorer;

/**
 * An explorer model whose data changes without telling: while its section is shown the explorer asks it to
 * {@link #refresh()} again and again, the given time apart.
 */
public interface DynamicExplorerViewModel extends ExplorerViewModel {

	/** The time between two refreshes, in milliseconds. */
	long getDelayTime();
}
