package com.calnolio.lisa.applicationframe.section.detailpanel;

/**
 * Told when the changes of a section model were committed (or dropped).
 */
public interface DPCommitListener {

	/**
	 * @param toDatabase true when the model's changes were written to the database, as the panel's Speichern always
	 *                   tells (e.g. the import tree then selects a new import it saved)
	 */
	void committed(DPSectionModel sectionModel, boolean toDatabase);

	/** The changes of the model were dropped; nothing to do by default. */
	default void aborted(DPSectionModel sectionModel) {
	}
}
