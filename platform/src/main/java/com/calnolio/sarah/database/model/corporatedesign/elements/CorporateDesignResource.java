package com.calnolio.sarah.database.model.corporatedesign.elements;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A resource of the corporate design (e.g. a logo or a font file).
 */
public interface CorporateDesignResource {

	/**
	 * The display name of the kind of resource.
	 */
	@NotNull
	Data getTypeName();
}
