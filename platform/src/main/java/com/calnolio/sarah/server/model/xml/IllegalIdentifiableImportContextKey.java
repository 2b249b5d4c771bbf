package com.calnolio.sarah.server.model.xml;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.num.Int32;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of elements an import finds in a state the model doesn't allow; the import collects them by kind and
 * reports them together.
 */
public enum IllegalIdentifiableImportContextKey {
	CONSOLIDATED_FINANCIAL_STATEMENT("Konzernabschlüsse"),
	CURRENCY_DIFFERENCE_ACCOUNT_ON_POSITION_SALDO_SWITCH_ACCOUNT("Währungsdifferenzkonten auf Konten mit Positionssaldowechsel"),
	DEFAULT_BUSINESS_EVENT("Buchungen"),
	QUOTED_BUSINESS_UNIT_REFERENCES("quotierte Referenzen auf Kostenstellen"),
	SALDO_SWITCH_ACCOUNT_ON_CURRENCY_DIFFERENCE_ACCOUNT("Saldowechselkonten auf Währungsdifferenzkonten");

	@NotNull
	private final String elementKind;

	IllegalIdentifiableImportContextKey(@NotNull String elementKind) {
		this.elementKind = elementKind;
	}

	/** The start of the report on the count illegal elements of this kind; the elements are appended to it. */
	@NotNull
	public UITextBlockGlobalBuilder generateMessage(int count) {
		return UITextBlockGlobalBuilder.create(UIText.textDE("Beim Import wurden %1 unzulässige %2 gefunden:")
				.param("%1", Int32.valueOf(count)).param("%2", UIText.DE(elementKind)).build());
	}
}
