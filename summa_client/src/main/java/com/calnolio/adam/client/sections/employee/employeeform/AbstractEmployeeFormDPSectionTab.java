/*
 * Base class for the employee-form detail-panel tabs. It passes the tab caption, and optionally
 * the auto-scroll-to-top flag, on to DPSectionTab. Each subclass must decide its own visibility
 * and panel state from the talk context.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.TalkType;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractEmployeeFormDPSectionTab extends DPSectionTab {

	protected AbstractEmployeeFormDPSectionTab(@NotNull Data tabText) {
		super(tabText);
	}

	protected AbstractEmployeeFormDPSectionTab(@NotNull Data tabText, boolean autoScrolltoTop) {
		super(tabText, autoScrolltoTop);
	}

	/**
	 * Implementations call setShow with a rule built from these values and usually hand the same
	 * context to their form panels.
	 */
	public abstract void updateBy(TalkType talkType, EmployeeRole role, Phase talkPhase, PhaseState phaseState, boolean isHrRated);


}
