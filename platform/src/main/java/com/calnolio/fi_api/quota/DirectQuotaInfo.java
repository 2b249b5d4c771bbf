package com.calnolio.fi_api.quota;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.numeric.Percentage5;
import com.calnolio.fi_api.group.ConsolidationDimensionElementRef;

import org.jetbrains.annotations.NotNull;

/**
 * The direct quotas of the shareholders in one investment at one point in time.
 */
public final class DirectQuotaInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final IMap<ConsolidationDimensionElementRef, Percentage5> quotasOfShareholders;

	private DirectQuotaInfo(@NotNull IMap<ConsolidationDimensionElementRef, Percentage5> quotasOfShareholders) {
		this.quotasOfShareholders = Objects.requireNonNull(quotasOfShareholders);
	}

	/**
	 * @param quotasOfShareholders the direct quota of each shareholder
	 */
	@NotNull
	public static DirectQuotaInfo of(@NotNull IMap<ConsolidationDimensionElementRef, Percentage5> quotasOfShareholders) {
		return new DirectQuotaInfo(quotasOfShareholders);
	}

	/**
	 * The shareholders holding a direct quota.
	 */
	@NotNull
	public ObjectIterable<ConsolidationDimensionElementRef> shareholders() {
		List<ConsolidationDimensionElementRef> shareholders = new ArrayList<>();
		for (RMap.Entry<ConsolidationDimensionElementRef, Percentage5> entry : quotasOfShareholders) {
			shareholders.add(entry.key());
		}
		return Collections.unmodifiableList(shareholders)::iterator;
	}

	/**
	 * The direct quota of the shareholder as {@link Percentage5#value} (0 if it holds none).
	 */
	public long directQuotaOfShareholder(@NotNull ConsolidationDimensionElementRef shareholder) {
		Percentage5 quota = quotasOfShareholders.getOrNull(shareholder);
		return quota == null ? 0L : quota.value;
	}

	/**
	 * The sum of the direct quotas of all shareholders.
	 */
	@NotNull
	public Percentage5 totalDirectQuota() {
		long total = 0L;
		for (RMap.Entry<ConsolidationDimensionElementRef, Percentage5> entry : quotasOfShareholders) {
			total = Math.addExact(total, entry.value().value);
		}
		return Percentage5.of(total);
	}

	@NotNull
	public IMap<ConsolidationDimensionElementRef, Percentage5> quotasOfShareholders() {
		return quotasOfShareholders;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DirectQuotaInfo other && quotasOfShareholders.equals(other.quotasOfShareholders);
	}

	@Override
	public int hashCode() {
		return quotasOfShareholders.hashCode();
	}

	@Override
	public String toString() {
		return "DirectQuotaInfo" + quotasOfShareholders;
	}
}
