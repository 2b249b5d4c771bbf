package com.calnolio.lisa.time;

import com.calnolio.lisa.beans.PropertyChangeFacade;

/**
 * Tells which deviant years and periodicities can be chosen.
 */
public interface PeriodModel {

	DeviantYear[] getDeviantYears();

	Periodicity[] getActivatedPeriodicities(DeviantYear deviantYear);

	String getDeviantYearMnemonic(DeviantYear deviantYear);

	PropertyChangeFacade getPropertyChangeFacade();
}
