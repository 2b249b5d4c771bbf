package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet providing methods to split up values and balances into its sources.
 * 
 */
@Servlet(581)
public interface SplitUpServlet extends PackagedResponseServlet {

	/**
	 * Splits up the value of the specified {@link Position} according to the passed <i>categorizationIndex</i> and
	 * <i>dimensionIndex</i>, for the debit or credit side according to the <i>isDebitSide</i> parameter.
	 * 
	 * @param keyForSplitUp
	 *            The {@link SplitUpKey} that holds the metadata for the split up request.
	 * @return a {@link SplitUpFacade} instance, which can be used to access the data for the result of the split up
	 *         operation.
	 * @throws ServerAccessException if the specified position is not a base position (account or shell)
	 */
	@Read
	@MethodKey(582)
	@NotNull
	SplitUpFacade readAccountValueSplitUp(SplitUpKey keyForSplitUp) throws ServerAccessException;

}
