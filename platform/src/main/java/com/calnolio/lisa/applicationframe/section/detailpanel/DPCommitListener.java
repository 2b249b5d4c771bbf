package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * Told when the changes of a section model were committed (or dropped).
 */
public interface DPCommitListener {

	/**
	 * @param inserted true when the commit created a new object
	 */
	void committed(DPSectionModel sectionModel, boolean inserted);

	/** The changes of the model were dropped; nothing to do by default. */
	default void aborted(DPSectionModel sectionModel) {
	}
}
