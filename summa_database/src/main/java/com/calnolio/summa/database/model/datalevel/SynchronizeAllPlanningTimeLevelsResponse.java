/*
 * Counts closed planning time levels, one increment per level, and turns the count into a German
 * message about them.
 */
package com.calnolio.summa.database.model.datalevel;

import java.io.Serializable;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class SynchronizeAllPlanningTimeLevelsResponse implements Serializable {

	private int closedPlanningTimeLevels = 0;

	public SynchronizeAllPlanningTimeLevelsResponse() {
		super();
	}
	
	public void incrementNumberOfClosedPlanningTimeLevels() {
		closedPlanningTimeLevels++;
	}
	
	@NotNull
	public UIText getClosedPlanningTimeLevelsInformation() {
		// A count of zero yields UIText.NIL, one yields the singular sentence, and two or more
		// yield the plural one.
		if (closedPlanningTimeLevels > 0) {
			if (closedPlanningTimeLevels > 1) {
				return UIText.DE("Die verbleibenden Plan-Datenebenen sind geschlossen und können nicht synchronisiert werden.");
			} else {
				return UIText.DE("Die verbleibende Plan-Datenebene ist geschlossen und kann nicht synchronisiert werden.");
			}
		} else {
			return UIText.NIL;
		}
	}
}
