/*
 * Remote read contract for the historical rate wizard. It returns the detail rows of initial
 * consolidations for a range of times together with the current period.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.fi.fi_currency2.gui.HistoricalRateBEDataContainer;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@Servlet(891)
public interface HistoricalRateBEWizardServlet extends PackagedResponseServlet {

	@Read
	@MethodKey(737)
	@NotNull
	List<HistoricalRateBEDataContainer.Detail> readAllInitialConsolidationDetails(long from, long till, long tzFrom,
			long tzTill, Month currentPeriod) throws ServerAccessException;

}
