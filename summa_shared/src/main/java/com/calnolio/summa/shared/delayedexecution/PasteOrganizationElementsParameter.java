/*
 * Holds the inputs for a delayed job that pastes organization elements under a parent. These are
 * the parent OID, the OIDs to paste and a copy flag. The job type and the German title are fixed.
 */
package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import java.util.List;

import ln.base_data.i18n.UIText;

public class PasteOrganizationElementsParameter extends SchedulableRequestMethodParameter {

	private final long parentOid;
	private final List<Long> oidsOfObjectsToPaste;
	private final boolean copy;

	public PasteOrganizationElementsParameter(long parentOid, List<Long> oidsOfObjectsToPaste, boolean copy) {
		super(DelayedExecutionConfigurationType.PASTE_ORGANIZATION_ELEMENTS, UIText.DE("Organisationselemente einf\u00fcgen"));
		this.parentOid = parentOid;
		// The list is stored as passed, not copied, so changes the caller makes later are visible
		// through getOidsOfObjectsToPaste.
		this.oidsOfObjectsToPaste = oidsOfObjectsToPaste;
		this.copy = copy;
	}

	public long getParentOid() {
		return parentOid;
	}

	public List<Long> getOidsOfObjectsToPaste() {
		return oidsOfObjectsToPaste;
	}

	public boolean isCopy() {
		return copy;
	}
}
