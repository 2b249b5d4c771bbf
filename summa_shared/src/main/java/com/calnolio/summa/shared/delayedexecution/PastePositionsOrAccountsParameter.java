/*
 * Holds the inputs for a delayed job that pastes positions or accounts under a new parent
 * position. These are the OIDs to paste, the parent OID, whether to include children, the
 * ParentPositionChangeProperties and a paste-type byte. The job type and the German title are
 * fixed. All fields are final, and the getters return them unchanged.
 */
package com.calnolio.summa.shared.delayedexecution;

import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;

import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class PastePositionsOrAccountsParameter extends SchedulableRequestMethodParameter {

	@NotNull
	private final List<Long> oidsOfElementsToPaste;
	private final long newParentPositionOID;
	private final boolean includeChildren;
	private final ParentPositionChangeProperties properties;
	/**
	 * No range check is made on this byte, so any value passed in is stored and returned as it is.
	 */
	private final byte pasteType;

	public PastePositionsOrAccountsParameter(@NotNull List<Long> oidsOfElementsToPaste, long newParentPositionOID, boolean includeChildren, ParentPositionChangeProperties properties, byte pasteType) {
		super(DelayedExecutionConfigurationType.PASTE_POSITIONS_OR_ACCOUNTS, UIText.DE("Positionen oder Konten einf\u00fcgen"));
		// The list reference is kept rather than copied, so the @NotNull contract depends on the
		// caller passing a non-null list.
		this.oidsOfElementsToPaste = oidsOfElementsToPaste;
		this.newParentPositionOID = newParentPositionOID;
		this.includeChildren = includeChildren;
		this.properties = properties;
		this.pasteType = pasteType;
	}

	@NotNull
	public List<Long> getOidsOfElementsToPaste() {
		return oidsOfElementsToPaste;
	}

	public long getNewParentPositionOID() {
		return newParentPositionOID;
	}

	public boolean isIncludeChildren() {
		return includeChildren;
	}

	public ParentPositionChangeProperties getProperties() {
		return properties;
	}

	public byte getPasteType() {
		return pasteType;
	}
}
