package com.calnolio.lisa.doc.embedded;

import java.util.Objects;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A symbol (icon) embedded in a media document.
 */
public class MediaDocumentSymbol extends MediaDocumentObject {

	private static final long serialVersionUID = 1L;

	private final Symbol symbol;
	private final boolean scaled;

	/**
	 * @param objectID the ID of the object within its document
	 * @param scaled whether the symbol is scaled to the height of the text line (else shown in its own size)
	 */
	public MediaDocumentSymbol(int objectID, @NotNull Symbol symbol, boolean scaled) {
		super(objectID);
		this.symbol = Objects.requireNonNull(symbol);
		this.scaled = scaled;
	}

	@NotNull
	public Symbol getSymbol() {
		return symbol;
	}

	public boolean isScaled() {
		return scaled;
	}

	@Override
	public String toString() {
		return "Symbol[" + getObjectID() + ", " + symbol + "]";
	}
}
