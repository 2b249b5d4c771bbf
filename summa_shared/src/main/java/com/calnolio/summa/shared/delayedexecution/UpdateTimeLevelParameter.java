/*
 * Holds the inputs for a delayed job that edits an existing time level, identified by its OID. It
 * carries a new global name with a force flag, a media document, attribute values, a month
 * interval, and the archived and closed flags. The job type and the German title are fixed. Every
 * field is final, and the getters return the stored references without copying or null checks.
 */
package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;

import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.interval.MonthInterval;

/**
 * This class describes the input for the delayed execution of an update to a time level.
 */
public class UpdateTimeLevelParameter extends SchedulableRequestMethodParameter {

	private final long timeLevelOid;
	private final Name globalName;
	/**
	 * Kept separate from globalName, so whoever runs the job decides how the flag affects the name
	 * change.
	 */
	private final boolean forceNameChange;
	private final MediaDocument mediaDocument;
	private final Map<String, Object> attributeValueMap;
	private final MonthInterval monthInterval;
	/**
	 * archived and closed are independent flags, and nothing here stops both from being true.
	 */
	private final boolean archived;
	private final boolean closed;

	public UpdateTimeLevelParameter(long timeLevelOid, Name globalName, boolean forceNameChange, MediaDocument mediaDocument, Map<String, Object> attributeValueMap, MonthInterval monthInterval, boolean archived, boolean closed) {
		super(DelayedExecutionConfigurationType.UPDATE_TIME_LEVEL, UIText.DE("Datenebene bearbeiten"));
		this.timeLevelOid = timeLevelOid;
		this.globalName = globalName;
		this.forceNameChange = forceNameChange;
		this.mediaDocument = mediaDocument;
		// The map is kept by reference, so the caller must not change it after creating the
		// parameter if the job should see the original values.
		this.attributeValueMap = attributeValueMap;
		this.monthInterval = monthInterval;
		this.archived = archived;
		this.closed = closed;
	}

	public long getTimeLevelOid() {
		return timeLevelOid;
	}

	public Name getGlobalName() {
		return globalName;
	}

	public boolean isForceNameChange() {
		return forceNameChange;
	}

	public MediaDocument getMediaDocument() {
		return mediaDocument;
	}

	public Map<String, Object> getAttributeValueMap() {
		return attributeValueMap;
	}

	public MonthInterval getMonthInterval() {
		return monthInterval;
	}

	public boolean isArchived() {
		return archived;
	}

	public boolean isClosed() {
		return closed;
	}
}
