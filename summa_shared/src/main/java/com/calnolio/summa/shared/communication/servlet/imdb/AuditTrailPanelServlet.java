/*
 * Declares two remote create calls for audit trails, one for business events and one for currency
 * conversions, each taking a name, a parent OID and a period filter flag.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import ln.base_data.text.Name;

@Servlet( 480 )
public interface AuditTrailPanelServlet extends PackagedResponseServlet {

	/**
	 * Only the business event variant has the extra usePeriodGrouping flag.
	 */
	@Create
	@MethodKey( value = 1097 )
	void createBusinessEventAuditTrail( Name name, long parentOID, boolean usePeriodFilter,
																																					boolean usePeriodGrouping ) throws ServerAccessException;

	@Create
	@MethodKey( value = 1098 )
	void createCurrencyConversionAuditTrail( Name name, long parentOID, boolean usePeriodFilter ) throws ServerAccessException;
}
