/*
 * Holds the inputs for a delayed job that creates a time level. The job type is fixed to
 * CREATE_TIME_LEVEL and the job title is a fixed German text. The month span can be given either
 * as a MonthRange or as a MonthInterval. The MonthRange constructor converts its value and
 * delegates to the MonthInterval one, so every instance stores a MonthInterval. All fields are
 * final and set once. The getters return the stored references, and the attribute map is kept as
 * passed rather than copied.
 */
package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.TimeLevelCopyOption;

import java.util.Map;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.MonthInterval;

import org.jetbrains.annotations.NotNull;

public class CreateTimeLevelParameter extends SchedulableRequestMethodParameter {

	private final NameAndAttributes nameAndAttributes;
	private final Map<String, Object> attributeValueMap;
	private final MonthInterval monthInterval;
	private final TimeLevelCopyOption timeLevelCopyOption;
	private final long sourceTimeLevelOID;
	private final boolean force;
	private final long parentOID;

	public CreateTimeLevelParameter(NameAndAttributes nameAndAttributes, @NotNull Map<String, Object> attributeValueMap, MonthRange monthInterval, @NotNull TimeLevelCopyOption timeLevelCopyOption, long sourceTimeLevelOID, boolean force, long parentOID) {
		// The conversion runs as the argument to the delegating call, so the rest of the class
		// only deals with MonthInterval.
		this(nameAndAttributes, attributeValueMap, LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(monthInterval), timeLevelCopyOption, sourceTimeLevelOID, force, parentOID);
	}

	public CreateTimeLevelParameter(NameAndAttributes nameAndAttributes, @NotNull Map<String, Object> attributeValueMap, MonthInterval monthInterval, @NotNull TimeLevelCopyOption timeLevelCopyOption, long sourceTimeLevelOID, boolean force, long parentOID) {
		// Unlike MergeParameter, this class does not let callers choose the job type or the
		// display title.
		super(DelayedExecutionConfigurationType.CREATE_TIME_LEVEL, UIText.DE("Neue Plan-Datenebene anlegen"));
		this.nameAndAttributes = nameAndAttributes;
		this.attributeValueMap = attributeValueMap;
		this.monthInterval = monthInterval;
		this.timeLevelCopyOption = timeLevelCopyOption;
		this.sourceTimeLevelOID = sourceTimeLevelOID;
		this.force = force;
		this.parentOID = parentOID;
	}

	/**
	 * Returns the whole NameAndAttributes object, not just a name string.
	 */
	public NameAndAttributes getName() {
		return nameAndAttributes;
	}

	public Map<String, Object> getAttributeValueMap() {
		return attributeValueMap;
	}

	public MonthInterval getMonthInterval() {
		return monthInterval;
	}

	@NotNull
	public TimeLevelCopyOption getTimeLevelCopyOption() {
		return timeLevelCopyOption;
	}

	public long getSourceTimeLevelOID() {
		return sourceTimeLevelOID;
	}

	public boolean isForce() {
		return force;
	}

	public long getParentOID() {
		return parentOID;
	}
}
