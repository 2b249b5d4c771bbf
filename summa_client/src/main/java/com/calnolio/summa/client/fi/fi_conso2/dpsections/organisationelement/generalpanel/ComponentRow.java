package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel;

/**
 * This enum contains the different rows available in the general panel.
 */
public enum ComponentRow {
	/**
	 * A row's place in the context's list decides its form row index, not the order declared here.
	 */
	TYPE, TYPE_DESCRIPTION, REFERENCE, NAME, ICON, FORMAT, PRESENTATION, LEP_MEDIA_DOC, USER_DEFINED_PROPERTIES;
}
