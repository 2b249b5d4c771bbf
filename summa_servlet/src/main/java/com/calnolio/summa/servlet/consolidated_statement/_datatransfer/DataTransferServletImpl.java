/*
 * Carries out a consolidated data transfer by chaining three remote servlet calls through
 * RestAccessService. The account mapping is posted first. PostingInfoAssembler then pulls values
 * through fetchValueResponses for each organisation element and turns them into posting infos.
 * Finally those posting infos are posted together with the master to obtain the posting responses.
 * Every remote failure is rethrown as ServerAccessException, so callers handle one checked
 * exception type.
 */
package com.calnolio.summa.servlet.consolidated_statement._datatransfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.client.ClientException;
import com.calnolio.lisa.util.ValidationUtil;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.consolidated_statement.AdjustmentLevelMapping;
import com.calnolio.summa.shared.consolidated_statement.DataTransferServlet;
import com.calnolio.summa.shared.consolidated_statement.OrganisationElementConfiguration;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingResponse;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueRequest;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.service.connection.RestAccessException;
import calnolio.service.connection.RestAccessService;

import org.jetbrains.annotations.NotNull;

public class DataTransferServletImpl extends AbstractPlainServlet implements DataTransferServlet {

    @NotNull
    @Override
    public Set<PostingResponse> executeDataTransfer(@NotNull List<AdjustmentLevelMapping> adjustmentLevelMappings,
                                                    @NotNull List<OrganisationElementConfiguration> organisationElements,
                                                    @NotNull Map<URIPath, URIPath> partnerMapping,
                                                    @NotNull Map<URIPath, URIPath> accountMapping,
                                                    @NotNull Set<URIPath> statisticLedgers, @NotNull URIPath balancingDifferenceAccount,
                                                    @NotNull URIPath dataLevel, @NotNull PostingPeriod periodFrom,
                                                    @NotNull PostingPeriod periodTo, @NotNull URIPath master) throws ServerAccessException {

        // All argument checks run before any remote call, so an invalid argument leaves nothing
        // uploaded and nothing fetched.
        ValidationUtil.requireNonNullAndNotEmpty(adjustmentLevelMappings, "AdjustmentLevelMappings is not allowed to be empty!");
        ValidationUtil.requireNonNullAndNotEmpty(organisationElements, "OrganisationElementMappings is not allowed to be empty!");
        ValidationUtil.requireNonNil(partnerMapping, "Partner mapping is not allowed to be nil or contain nil elements!");
        ValidationUtil.requireNonNil(accountMapping, "Account mapping is not allowed to be nil or contain nil elements!");
        ValidationUtil.requireNonNil(statisticLedgers, "Statistic ledgers are not allowed to be empty!");
        // The casts to Data steer overload resolution to the single-value form of requireNonNil.
        ValidationUtil.requireNonNil((Data) balancingDifferenceAccount, "BalancingDifferenceAccount is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) dataLevel, "DataLevel is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) periodFrom, "PeriodFrom is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) periodTo, "PeriodTo is not allowed to be empty!");
        ValidationUtil.requireNonNil((Data) master, "Master is not allowed to be empty!");
        // A reversed range is rejected, while periodFrom equal to periodTo passes and restricts
        // the transfer to that one period.
        ValidationUtil.requirePostingPeriodBeforeOrEqual(periodFrom, periodTo, "PeriodFrom is not allowed to be after PeriodTo");

        // Only the account mapping is uploaded, and this happens before any values are fetched.
        // The partner mapping is used only locally by the assembler, which also remaps accounts
        // itself.
        uploadMappings(accountMapping);

        // fetchValueResponses is handed over as the ServerAccessFunction. The assembler's value
        // requests therefore go through this servlet's REST call, and its failures reach the
        // caller as ServerAccessException.
        PostingInfoAssembler assembler = new PostingInfoAssembler(this::fetchValueResponses, partnerMapping, accountMapping, adjustmentLevelMappings, organisationElements, balancingDifferenceAccount, periodFrom, periodTo);
        List<PostingInfo> postingInfos = assembler.collectPostingInfos(dataLevel, statisticLedgers);
        // The merged posting infos and the master travel in one call, and the returned set is
        // passed back to the caller as is.
        return fetchPostings(postingInfos, master);
    }

    /**
     * Posts the given mapping as the request body. The response is read as a plain Object and
     * discarded, so only a failure is visible to the caller.
     */
    void uploadMappings(@NotNull Map<URIPath, URIPath> mappings) throws ServerAccessException {
        try {
            RestAccessService.get().callServlet(1531, 3065, HttpMethod.POST,
                    1,
                    new TypeReference<Object>() {
                    }.getType(), mappings);
        } catch (RestAccessException | IOException | ClientException exception) {
            throw new ServerAccessException(exception);
        }
    }

    /**
     * Sends one value request and deserialises the answer as a list of ValueResponse. The
     * anonymous TypeReference subclass keeps the generic element type available at run time.
     */
    @NotNull
    List<ValueResponse> fetchValueResponses(@NotNull ValueRequest request) throws ServerAccessException {
        try {
            return RestAccessService.get().callServlet(545, 2818, HttpMethod.POST,
                    1,
                    new TypeReference<List<ValueResponse>>() {
                    }.getType(), request);
        } catch (RestAccessException | IOException | ClientException exception) {
            throw new ServerAccessException(exception);
        }
    }

    /**
     * Sends postings and master as two arguments of one POST. The TypeReference keeps the
     * Set<PostingResponse> element type for deserialisation.
     */
    @NotNull
    Set<PostingResponse> fetchPostings(@NotNull List<PostingInfo> postings, @NotNull URIPath master) throws ServerAccessException {
        try {
            return RestAccessService.get().callServlet(2821, 2822, HttpMethod.POST,
                    1,
                    new TypeReference<Set<PostingResponse>>() {
                    }.getType(), postings, master);
        } catch (RestAccessException | IOException | ClientException exception) {
            throw new ServerAccessException(exception);
        }
    }

}
