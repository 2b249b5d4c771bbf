package com.calnolio.summa.shared.consolidated_statement;

import com.calnolio.http.HttpMethod;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.PublicAPI;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet dedicated to data transfer tasks
 */
@SuppressWarnings("unused")
@Servlet(2789)
public interface DataTransferServlet extends PackagedResponseServlet {

	/**
	 * Executes the data transfer
	 */
	@PublicAPI(method = HttpMethod.POST, minVersion = 1)
	@Execute
	@MethodKey(2790)
	Set<PostingResponse> executeDataTransfer(@NotNull List<AdjustmentLevelMapping> adjustmentLevelMappings,
											 @NotNull List<OrganisationElementConfiguration> organisationElementConfigurations,
											 @NotNull Map<URIPath, URIPath> accountMapping,
											 @NotNull Map<URIPath, URIPath> transactionTypeMapping,
											 @NotNull Set<URIPath> consolidationUnits,
											 @NotNull URIPath targetFinancialArea,
											 @NotNull URIPath targetCurrency,
											 @NotNull PostingPeriod startPeriod,
											 @NotNull PostingPeriod endPeriod,
											 @NotNull URIPath parentJournalFolder) throws ServerAccessException;

}
