/*
 * Carries the inputs for a delayed merge job: the target OID, the OIDs of the elements to merge,
 * and the killOthers flag. All of these are fixed at construction. Unlike the other parameter
 * classes in this package, the caller supplies the job title.
 */
package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * This class describes the input for the delayed execution of a merge.
 */
public final class MergeParameter extends SchedulableRequestMethodParameter {

	private final long targetOID;
	@NotNull
	private final long[] elementsToMergeOIDs;
	private final boolean killOthers;

	public MergeParameter(long targetOID, @NotNull long[] elementsToMergeOIDs, boolean killOthers, @NotNull UIText jobTypeName) {
		super(DelayedExecutionConfigurationType.MERGE, jobTypeName);
		this.targetOID = targetOID;
		// The array is stored and returned without copying, so any later change the caller makes
		// to it shows up in the job input.
		this.elementsToMergeOIDs = elementsToMergeOIDs;
		this.killOthers = killOthers;
	}

	public long getTargetOID() {
		return targetOID;
	}

	@NotNull
	public long[] getElementsToMergeOIDs() {
		return elementsToMergeOIDs;
	}

	public boolean isKillOthers() {
		return killOthers;
	}
}
