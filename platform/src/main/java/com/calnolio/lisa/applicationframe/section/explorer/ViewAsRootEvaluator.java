package com.calnolio.lisa.applicationframe.section.explorer;

/**
 * A node that tells whether the explorer may show it as its root.
 */
public interface ViewAsRootEvaluator {

	boolean isViewableAsRoot();
}
