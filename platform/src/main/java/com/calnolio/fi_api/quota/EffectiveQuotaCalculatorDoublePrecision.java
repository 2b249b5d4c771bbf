package com.calnolio.fi_api.quota;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * Computes the effective quotas a root element (the parent company) holds in every element it
 * holds directly or indirectly, with double precision. The effective quota in an investment is
 * the sum, over its shareholders, of the shareholder's effective quota times the shareholder's
 * direct quota in the investment; the root holds 100% of itself. Circular holdings are resolved
 * by iteration until the quotas no longer change.
 */
public final class EffectiveQuotaCalculatorDoublePrecision {

	private static final int MAX_ITERATIONS = 1000;
	private static final double EPSILON = 1e-12;

	@NotNull
	private final ConsolidationDimensionElementRef root;
	/** investment -> (shareholder -> direct quota as fraction) */
	@NotNull
	private final Map<ConsolidationDimensionElementRef, Map<ConsolidationDimensionElementRef, Double>> directQuotas = new LinkedHashMap<>();

	public EffectiveQuotaCalculatorDoublePrecision(@NotNull ConsolidationDimensionElementRef root,
			@NotNull Iterable<? extends DirectInvestment> directInvestments) {
		this.root = Objects.requireNonNull(root, "root");
		for (DirectInvestment investment : directInvestments) {
			Map<ConsolidationDimensionElementRef, Double> shareholders =
					directQuotas.computeIfAbsent(investment.investment, k -> new LinkedHashMap<>());
			for (ConsolidationDimensionElementRef shareholder : investment.quotaInfo.shareholders()) {
				double fraction = (double) investment.quotaInfo.directQuotaOfShareholder(shareholder)
						/ com.calnolio.base.numeric.Percentage5.ONE_HUNDRED_PERCENT_VALUE;
				shareholders.merge(shareholder, fraction, Double::sum);
			}
		}
	}

	/**
	 * The effective quota (as fraction, 1.0 = 100%) of the root in each element it holds directly
	 * or indirectly, the root itself included with 1.0.
	 */
	@NotNull
	public IMap<ConsolidationDimensionElementRef, Double> calculateEffectiveQuotas() {
		Set<ConsolidationDimensionElementRef> reachable = reachableFromRoot();
		Map<ConsolidationDimensionElementRef, Double> quotas = new LinkedHashMap<>();
		for (ConsolidationDimensionElementRef element : reachable) {
			quotas.put(element, element.equals(root) ? 1.0 : 0.0);
		}
		for (int iteration = 0; iteration < MAX_ITERATIONS; iteration++) {
			double change = 0.0;
			for (ConsolidationDimensionElementRef element : reachable) {
				if (element.equals(root)) {
					continue;
				}
				double quota = 0.0;
				Map<ConsolidationDimensionElementRef, Double> shareholders = directQuotas.get(element);
				if (shareholders != null) {
					for (Map.Entry<ConsolidationDimensionElementRef, Double> holder : shareholders.entrySet()) {
						Double holderQuota = quotas.get(holder.getKey());
						if (holderQuota != null) {
							quota += holderQuota * holder.getValue();
						}
					}
				}
				change = Math.max(change, Math.abs(quota - quotas.get(element)));
				quotas.put(element, quota);
			}
			if (change < EPSILON) {
				break;
			}
		}
		return IMap.ofAll(quotas);
	}

	/**
	 * The root and all investments reachable from it through shareholdings.
	 */
	@NotNull
	private Set<ConsolidationDimensionElementRef> reachableFromRoot() {
		// shareholder -> investments it holds
		Map<ConsolidationDimensionElementRef, Set<ConsolidationDimensionElementRef>> holdings = new LinkedHashMap<>();
		for (Map.Entry<ConsolidationDimensionElementRef, Map<ConsolidationDimensionElementRef, Double>> investment : directQuotas.entrySet()) {
			for (ConsolidationDimensionElementRef shareholder : investment.getValue().keySet()) {
				holdings.computeIfAbsent(shareholder, k -> new java.util.LinkedHashSet<>()).add(investment.getKey());
			}
		}
		Set<ConsolidationDimensionElementRef> reached = new java.util.LinkedHashSet<>();
		Deque<ConsolidationDimensionElementRef> todo = new ArrayDeque<>();
		todo.add(root);
		Set<ConsolidationDimensionElementRef> seen = new HashSet<>();
		while (!todo.isEmpty()) {
			ConsolidationDimensionElementRef element = todo.poll();
			if (!seen.add(element)) {
				continue;
			}
			reached.add(element);
			todo.addAll(holdings.getOrDefault(element, Set.of()));
		}
		return reached;
	}
}
