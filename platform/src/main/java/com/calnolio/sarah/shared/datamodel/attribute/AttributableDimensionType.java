package com.calnolio.sarah.shared.datamodel.attribute;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * The dimension whose elements an attribute can be assigned to.
 */
public enum AttributableDimensionType {
	CONSOLIDATIONUNITS("Konsolidierungseinheiten"),
	VALUEHOLDER("Positionen"),
	TRANSACTIONTYPE("Bewegungsarten"),
	VALUATIONLEVEL("Bewertungsebenen"),
	TIMELEVEL("Zeitebenen"),
	CURRENCY("Währungen"),
	CONSOLIDATIONPARTNER("Partner"),
	YEARTODATE("Kumulierte Zeiträume"),
	/** Elements only used internally by the user interface. */
	UITYPE_INTERN("Interne Elemente");

	private final UIName name;

	AttributableDimensionType(@NotNull String germanName) {
		this.name = UIName.DE(germanName);
	}

	/** The name of the dimension, e.g. for messages. */
	@NotNull
	public UIName getNameData() {
		return name;
	}
}
