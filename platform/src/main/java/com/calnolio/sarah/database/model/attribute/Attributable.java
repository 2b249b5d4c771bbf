package com.calnolio.sarah.database.model.attribute;

import com.calnolio.sarah.database.model.workspace.WorkspaceOIDProvider;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A model element that user-defined attributes can be given values for; the dimension type tells
 * which attributes apply to it.
 */
public interface Attributable extends WorkspaceOIDProvider {

	@NotNull
	AttributableDimensionType getAttributableDimensionType();

	/** How the element takes attributes; attributables take user-defined attributes unless they say otherwise. */
	@NotNull
	default AttributableType getAttributableType() {
		return AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE;
	}

	/** Whether the user may change the element's attribute values; elements such as root folders say no. */
	default boolean isAttributableUpdatable() {
		return true;
	}

	/** The symbol shown for the element in the attribute views. */
	ln.base_data.other.Symbol getSymbol();

	/** What kind of element this is, shown in the attribute views; by default the kind of its dimension. */
	@NotNull
	default Data getAttributableTypeDescription() {
		switch (getAttributableDimensionType()) {
			case CONSOLIDATIONUNITS:
				return UIText.DE("Konsolidierungseinheit");
			case VALUEHOLDER:
				return UIText.DE("Position");
			case TRANSACTIONTYPE:
				return UIText.DE("Buchungsart");
			case VALUATIONLEVEL:
				return UIText.DE("Bewertungsebene");
			case TIMELEVEL:
				return UIText.DE("Datenebene");
			case CURRENCY:
				return UIText.DE("Währung");
			case CONSOLIDATIONPARTNER:
				return UIText.DE("Partner");
			case YEARTODATE:
				return UIText.DE("Kumulierter Wert");
			default:
				return UIText.DE("Element");
		}
	}
}
