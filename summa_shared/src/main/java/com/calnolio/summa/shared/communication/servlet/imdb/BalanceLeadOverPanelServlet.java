/*
 * Declares two remote reads for the balance lead-over panel: refreshing a business event data
 * container and checking a company for inverted values.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.BalanceLeadOverBEDataContainer;

import org.jetbrains.annotations.NotNull;

@Servlet( 446 )
public interface BalanceLeadOverPanelServlet extends PackagedResponseServlet {

	/**
	 * Both the argument and the result are non-null BalanceLeadOverBEDataContainer instances, with
	 * fullUpdate passed alongside as a separate flag.
	 */
	@Read
	@MethodKey( 447 )
	public @NotNull BalanceLeadOverBEDataContainer readUpdatedBalanceLeadOverBEDataContainer(
																																																											@NotNull BalanceLeadOverBEDataContainer container,
																																																											boolean fullUpdate ) throws ServerAccessException;

	/**
	 * Answers per company OID with a plain boolean.
	 */
	@Read
	@MethodKey( 448 )
	public boolean readHasInvertedValues( long companyOID ) throws ServerAccessException;

}
