package com.calnolio.summa.shared.container;

import java.io.Serializable;

/**
 * Interface representing the basic configuration settings of a SuSaImport
 */
public interface SuSaImportConfig extends Serializable
{
	/**
	 * @return whether the corresponding SuSaImport is closed
	 */
	boolean isClosed();

	/**
	 * @return flag determining whether access permission is granted for all valuation levels
	 */
	boolean isAccessPermissionGrantedForAllValuationLevels();
}
