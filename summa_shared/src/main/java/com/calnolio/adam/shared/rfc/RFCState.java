package com.calnolio.adam.shared.rfc;

import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Enumerates the possible states that an RFC can get traversed
 * during it's lifetime.
 */
public enum RFCState implements SymbolOwner {
  
	/**
	 * get(int) looks states up by these ids, so ids must stay unique. With duplicates, the first
	 * declared constant wins.
	 */
	DRAFT(0, UIText.DE("In Erstellung"), Symbol.DOCUMENT_16),
	READY_FOR_DISCUSSION(1, UIText.DE("Diskussionsbereit"), Symbol.TRIANGLE_RED_16),
	AUDITOR(2, UIText.DE("Auditor"), Symbol.TRIANGLE_YELLOW_16),
	VALID_FROM(3, UIText.DE("Gültig ab"), Symbol.FLAG_CHECKERED_16),
	/**
	 * Only INVALID_FROM has a supplement other than EMPTY.
	 */
	INVALID_FROM(4, UIText.DE("Ungültig ab"), Symbol.ERROR_16) {
		@Override
		public RFCStateSupplement getStandardStateSupplement() {
			return RFCStateSupplement.REPLACED_BY;
		}
	};

	/**
	 * The id of the enum instance.
	 */
	private final int id;

	private final UIText displayName;

	private final int iconId;

	/**
	 * The constructor for this enum, id is the value that should be
	 * associated with this particular instance.
	 * @param id the id to associate with this instance
	 */
	private RFCState(int id, @NotNull UIText displayName, @NotNull Symbol symbol) {
		this.id = id;
		this.displayName = displayName;
		// Only the icon id is kept, and getSymbol rebuilds the Symbol from it on each call.
		this.iconId = symbol.getIconID();
	}

	/**
	 * @return the id associated with this instance
	 */
	public int getId() {
		return id;
	}

	@Override
	@NotNull
	public Symbol getSymbol() {
		return Symbol.valueOf(this.iconId);
	}

	/**
	 * @return the {@link RFCStateSupplement} that belongs to <b>this</b> state
	 * by default. The default implementation returns the special
	 * {@link RFCStateSupplement#EMPTY} value.
	 */
	public RFCStateSupplement getStandardStateSupplement() {
		return RFCStateSupplement.EMPTY;
	}

	/**
	 * @return A label representation of <b>this</b> enum value.
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
	}

	@NotNull
	public UIText getDisplayName() {
		return this.displayName;
	}

	/**
	 * Gets the RFCState that has the provided id, or throws an
	 * {@link IllegalArgumentException} if there is none.
	 */
	public static RFCState get(int id) {
		// This is a linear scan over values(), which is cheap for five constants.
		for (RFCState state : RFCState.values())
			if (id == state.id)
				return state;
		throw new IllegalArgumentException("No enum constant for id " + id + " found!");
	}
	
	/**
	 * Gets the RFCState for the provided server constant.
	 */
	public static RFCState get(String serverConstant) {
		// The server names differ from the enum names ("TEAM_RFC_EDITOR" maps to AUDITOR), so
		// valueOf cannot replace this switch. A null argument throws NullPointerException.
		switch (serverConstant) {
			case "DRAFT" : return DRAFT;
			case "READY_FOR_DISCUSSION": return READY_FOR_DISCUSSION;
			case "TEAM_RFC_EDITOR" : return AUDITOR;
			case "VALID_FROM" : return VALID_FROM;
			case "INVALID_FROM" : return INVALID_FROM;
		}
		// Any unmapped string throws, including one that differs only in case.
		throw new IllegalArgumentException("No enum constant for String '" + serverConstant + "' found!");
	}

}
