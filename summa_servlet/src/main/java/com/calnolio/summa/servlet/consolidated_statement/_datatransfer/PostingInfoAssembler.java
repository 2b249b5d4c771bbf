/*
 * Turns per-organisation-element value queries into merged posting infos. collectPostingInfos
 * builds one ValueRequest per organisation element and skips elements first included after
 * periodTo. It sends each distinct request once through valueFunction and converts the responses
 * into PostingInfos. Along the way partners and accounts are remapped, and source adjustment
 * levels are replaced by their mapped target levels. A single PostingInfoBuilder is shared across
 * these steps, so the target's financial unit and parent folder must be set before toPostingInfos
 * builds from it. Finally, infos with equal dimensions are merged and their rows with equal row
 * dimensions are summed period by period.
 */
package com.calnolio.summa.servlet.consolidated_statement._datatransfer;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.function.ServerAccessFunction;
import com.calnolio.summa.shared.consolidated_statement.AdjustmentLevelMapping;
import com.calnolio.summa.shared.consolidated_statement.OrganisationElementConfiguration;
import com.calnolio.summa.shared.consolidated_statement.SourceConfiguration;
import com.calnolio.summa.shared.consolidated_statement.TargetConfiguration;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingDimensions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingInfoBuilder;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowDimensions;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowInfo;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.PostingRowInfoBuilder;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueRequest;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.ValueResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;
import ln.base_util.Tuple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PostingInfoAssembler {

    private final List<AdjustmentLevelMapping> adjustmentLevelMappings;
    private final List<OrganisationElementConfiguration> organisationElements;

    private final Map<URIPath, URIPath> partnerMapping;
    private final Map<URIPath, URIPath> accountMapping;

    private final PostingPeriod periodFrom;
    private final PostingPeriod periodTo;

    private final URIPath balancingDifferenceAccount;

    /**
     * Mutable builder shared by collectPostingInfos and toPostingInfos. Values set on it carry
     * over to every later build until overwritten, so the order of its setter calls decides what
     * each built PostingInfo carries.
     */
    private final PostingInfoBuilder postingInfoBuilder = new PostingInfoBuilder();

    /**
     * Supplies the values for a request. Any ServerAccessException it throws ends
     * collectPostingInfos without a result.
     */
    private final ServerAccessFunction<ValueRequest, List<ValueResponse>> valueFunction;

    PostingInfoAssembler(@NotNull ServerAccessFunction<ValueRequest, List<ValueResponse>> valueFunction,
                         @NotNull Map<URIPath, URIPath> partnerMapping,
                         @NotNull Map<URIPath, URIPath> accountMapping,
                         @NotNull List<AdjustmentLevelMapping> adjustmentLevelMappings,
                         @NotNull List<OrganisationElementConfiguration> organisationElements,
                         @NotNull URIPath balancingDifferenceAccount,
                         @NotNull PostingPeriod periodFrom, @NotNull PostingPeriod periodTo) {

        this.valueFunction = valueFunction;
        this.partnerMapping = partnerMapping;
        this.accountMapping = accountMapping;
        this.adjustmentLevelMappings = adjustmentLevelMappings;
        this.organisationElements = organisationElements;
        this.balancingDifferenceAccount = balancingDifferenceAccount;
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;

    }

    @NotNull
    List<PostingInfo> collectPostingInfos(@NotNull URIPath dataLevel, @NotNull Set<URIPath> statisticLedgers) throws ServerAccessException {
        // The set of all source levels goes into every request, and a source level named by
        // several mappings appears once.
        final Set<URIPath> sourceAdjustmentLevels = adjustmentLevelMappings.stream().map(AdjustmentLevelMapping::getSourceAdjustmentLevel).collect(Collectors.toSet());
        // Keyed by ValueRequest equality, so two elements that yield equal requests share one
        // response, yet each still gets its own financial unit and parent folder below.
        Map<ValueRequest, List<ValueResponse>> cache = new HashMap<>();
        List<PostingInfo> result = new ArrayList<>();
        for (OrganisationElementConfiguration organisationElement : organisationElements) {
            ValueRequest request = createValueRequest(statisticLedgers, sourceAdjustmentLevels, dataLevel, organisationElement);
            // Null means the element is first included after periodTo and contributes nothing.
            if (request == null) {
                continue;
            }
            // Equal requests are only sent once
            if (!cache.containsKey(request)) {
                List<ValueResponse> response = valueFunction.call(request);
                cache.put(request, response);
            }
            List<ValueResponse> response = cache.get(request);
            TargetConfiguration targetConfiguration = organisationElement.getTargetConfiguration();
            // Must be set before toPostingInfos, which builds from the same builder and would
            // otherwise carry the previous element's unit and folder.
            postingInfoBuilder.setFinancialUnit(targetConfiguration.getConsolidationUnit())
                    .setParentFolder(targetConfiguration.getParentJournalFolder());
            result.addAll(toPostingInfos(response));
        }
        // Merging runs over all elements together, so infos from different elements with equal
        // dimensions end up in one PostingInfo.
        return mergePostingInfos(result);
    }

    @Nullable
    private ValueRequest createValueRequest(@NotNull Set<URIPath> statisticLedgers, @NotNull Set<URIPath> sourceAdjustmentLevels,
                                            @NotNull URIPath dataLevel, @NotNull OrganisationElementConfiguration organisationElement) {
        TargetConfiguration targetConfiguration = organisationElement.getTargetConfiguration();
        PostingPeriod periodOfFirstInclusion = targetConfiguration.getPeriodOfFirstInclusion();
        // Example with periodFrom 3 and periodTo 6: a first inclusion in period 1 requests from 3
        // without the first posting, and one in period 4 requests from 4 with it. A first
        // inclusion in period 8 yields null, and one exactly in period 3 takes the second branch.
        boolean beforePeriodFrom = periodOfFirstInclusion.compareTo(this.periodFrom) < 0;
        boolean notAfterPeriodTo = periodOfFirstInclusion.compareTo(this.periodTo) <= 0;
        PostingPeriod periodFrom;
        boolean includeFirstPosting;
        if (beforePeriodFrom) {
            includeFirstPosting = false;
            periodFrom = this.periodFrom;
        } else if (notAfterPeriodTo) {
            includeFirstPosting = true;
            periodFrom = periodOfFirstInclusion;
        } else {
            // first included after the requested range: nothing to request
            return null;
        }
        // Source elements are passed as a map from each element to its display currencies.
        return new ValueRequest(statisticLedgers, sourceAdjustmentLevels, dataLevel, balancingDifferenceAccount,
                periodTo, periodFrom, groupCurrenciesByElement(organisationElement), includeFirstPosting, targetConfiguration.getQueryTransactionTypeOfFirstInclusion());
    }

    @NotNull
    private List<PostingInfo> toPostingInfos(@NotNull List<ValueResponse> valueResponses) {
        List<PostingInfo> result = new ArrayList<>();
        // Each response yields one PostingInfo per target level mapped from its adjustment level,
        // and a level with no mapping produces none.
        for (ValueResponse valueResponse : valueResponses) {
            List<PostingRowInfo> postingRows = remapPostingRows(valueResponse.getPostingRows());
            Set<URIPath> adjustmentLevels = targetLevelsOf(valueResponse.getAdjustmentLevel());
            // The builder keeps the financial unit and parent folder set by collectPostingInfos,
            // so only these fields and the adjustment level change between builds.
            postingInfoBuilder.setDataLevel(valueResponse.getDataLevel()).setDisplayCurrency(valueResponse.getDisplayCurrency())
                    .setPostingRowInfos(postingRows);
            result.addAll(adjustmentLevels.stream().map(adjustmentLevel -> postingInfoBuilder.setAdjustmentLevel(adjustmentLevel).build()).collect(Collectors.toList()));
        }
        return result;
    }

    @NotNull
    private List<PostingInfo> mergePostingInfos(@NotNull List<PostingInfo> result) {
        // Grouping relies on PostingDimensions equality. The order of the returned list follows
        // the HashMap and is unspecified.
        Map<PostingDimensions, List<PostingRowInfo>> combinedRows = new HashMap<>();
        for (PostingInfo response : result) {
            combinedRows.computeIfAbsent(response.getPostingDimensions(), $ -> new ArrayList<>()).addAll(response.getPostingRows());
        }
        return combinedRows.keySet().stream().map(dimensions -> new PostingInfo(dimensions.getDataLevel(),
                dimensions.getAdjustmentLevel(), dimensions.getDisplayCurrency(), dimensions.getFinancialUnit(),
                dimensions.getParentFolder(), mergePostingRows(combinedRows.get(dimensions)))).collect(Collectors.toList());
    }

    @NotNull
    private Map<URIPath, Set<URIPath>> groupCurrenciesByElement(@NotNull OrganisationElementConfiguration organisationElement) {
        // Several source configurations for the same element add to one set, so a repeated
        // currency appears once.
        Map<URIPath, Set<URIPath>> result = new HashMap<>();
        for (SourceConfiguration sourceConfiguration : organisationElement.getSourceOrganisationElements()) {
            result.computeIfAbsent(sourceConfiguration.getOrganisationElement(), $ -> new HashSet<>())
                    .add(sourceConfiguration.getDisplayCurrency());
        }
        return result;
    }

    @NotNull
    private Set<URIPath> targetLevelsOf(@NotNull URIPath sourceLevel) {
        // A source level mapped to several targets yields all of them. The comparison calls equals
        // on sourceLevel, so a mapping with a null source level simply does not match.
        return adjustmentLevelMappings.stream()
                .filter($ -> sourceLevel.equals($.getSourceAdjustmentLevel()))
                .map(AdjustmentLevelMapping::getTargetAdjustmentLevel).collect(Collectors.toSet());
    }

    // Sums the values of rows with equal dimensions over their combined period span
    @NotNull
    private List<PostingRowInfo> mergePostingRows(@NotNull List<PostingRowInfo> postingRows) {
        List<PostingRowInfo> result = new ArrayList<>();
        Map<PostingRowDimensions, List<PostingRowInfo>> rowDimensionsListMap = groupRowsByDimensions(postingRows);
        for (PostingRowDimensions rowDimensions : rowDimensionsListMap.keySet()) {
            List<PostingRowInfo> samePostingRows = rowDimensionsListMap.get(rowDimensions);
            if (samePostingRows == null || samePostingRows.isEmpty()) {
                continue;
            }
            // The span runs from the earliest start to the latest end among the grouped rows.
            Tuple<PostingPeriod, PostingPeriod> periodSpan = spanPeriods(samePostingRows);
            PostingPeriod combinedPeriodFrom = periodSpan.getElement1();
            PostingPeriod combinedPeriodTo = periodSpan.getElement2();
            // One slot per period of the span, counting both ends.
            long[] combinedValues = new long[combinedPeriodFrom.periodsBetween(combinedPeriodTo, 12) + 1];
            for (PostingRowInfo samePostingRow : samePostingRows) {
                // Offset of the row's first period inside the span. Example: A covers periods 1 to
                // 3 with [10,20,30] and B covers 2 to 4 with [5,5,5]. The span 1 to 4 has four
                // slots, A starts at offset 0 and B at 1, giving [10,25,35,5].
                int beginPeriodIndexOfSamePostingRow = combinedPeriodFrom.periodsBetween(samePostingRow.getPeriodFrom(), 12);
                long[] transactionValues = samePostingRow.getTransactionValues();
                for (int i = 0; i < transactionValues.length; i++) {
                    combinedValues[beginPeriodIndexOfSamePostingRow + i] += transactionValues[i];
                }
            }
            result.add(new PostingRowInfo(rowDimensions.getPartner(), rowDimensions.getTransactionType(),
                    combinedPeriodFrom, combinedPeriodTo, rowDimensions.getAccount(), combinedValues));
        }
        return result;
    }

    private Map<PostingRowDimensions, List<PostingRowInfo>> groupRowsByDimensions(@NotNull List<PostingRowInfo> postingRows) {
        return postingRows.stream().collect(Collectors.groupingBy(PostingRowInfo::getPostingRowDimensions, Collectors.toList()));
    }

    @NotNull
    private List<PostingRowInfo> remapPostingRows(@NotNull List<PostingRowInfo> postingRows) {
        // With both mappings empty, the input list itself is returned, not a copy.
        if (partnerMapping.isEmpty() && accountMapping.isEmpty()) {
            return postingRows;
        }
        // One builder is reused for all rows. with($) runs first on each row, and then partner and
        // account are replaced by their mapped values.
        final PostingRowInfoBuilder builder = new PostingRowInfoBuilder();
        return postingRows.stream().map($ -> builder
                .with($)
                .setPartner(remapPath($.getPartner(), partnerMapping))
                .setAccount(remapPath($.getAccount(), accountMapping))
                .build()).collect(Collectors.toList());
    }

    @NotNull
    private URIPath remapPath(@NotNull URIPath path, @NotNull Map<URIPath, URIPath> mapping) {
        // Paths absent from the mapping are kept unchanged.
        URIPath remappedPath = mapping.get(path);
        return remappedPath != null ? remappedPath : path;
    }

    @NotNull
    private Tuple<PostingPeriod, PostingPeriod> spanPeriods(@NotNull List<PostingRowInfo> postingRows) {
        // NIL marks a bound not yet set and is compared by identity. An empty list would return
        // NIL for both bounds, which mergePostingRows avoids by skipping empty groups.
        PostingPeriod periodFrom = PostingPeriod.NIL;
        PostingPeriod periodTo = PostingPeriod.NIL;
        for (PostingRowInfo postingRow : postingRows) {
            PostingPeriod comparedPeriodFrom = postingRow.getPeriodFrom();
            if (periodFrom == PostingPeriod.NIL || comparedPeriodFrom.compareTo(periodFrom) < 0) {
                periodFrom = comparedPeriodFrom;
            }
            PostingPeriod comparedPeriodTo = postingRow.getPeriodTo();
            if (periodTo == PostingPeriod.NIL || comparedPeriodTo.compareTo(periodTo) > 0) {
                periodTo = comparedPeriodTo;
            }
        }
        return new Tuple<>(periodFrom, periodTo);
    }
}
