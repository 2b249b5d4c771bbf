/*
 * Persistent period configuration that exposes its months and container, renders itself to XML for
 * a language code, and can be copied or killed.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.biintegration.PeriodConfigurationContainer;

import ln.imdb.Persistent;
import ln.xml.LNElement;

@Persistent
public interface PeriodConfiguration {

	PeriodConfigurationContainer getPeriodConfigurationContainer();

	Month[] getAllMonths();

	LNElement getXMLElement(String langCode);

	void kill();

	PeriodConfiguration createCopy();
}
