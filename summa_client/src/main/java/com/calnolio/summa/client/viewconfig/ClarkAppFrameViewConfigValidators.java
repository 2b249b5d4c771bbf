package com.calnolio.summa.client.viewconfig;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.PeriodModel;
import com.calnolio.lisa.time.Periodicity;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Corrects view config values that no longer fit the current models.
 */
public final class ClarkAppFrameViewConfigValidators {

	private ClarkAppFrameViewConfigValidators() {
	}

	/** Keeps a periodicity to those the period model offers. */
	public static final class PeriodicityValidator {

		private PeriodicityValidator() {
		}

		/**
		 * The periodicity if the period model offers it; otherwise the same kind in the first
		 * offered deviant year, and if that kind isn't activated, the next coarser activated one
		 * (the coarsest, if none is coarser). Null only if the model offers no periodicity.
		 */
		@Nullable
		public static Periodicity validate(@NotNull PeriodModel periodModel, @Nullable Periodicity periodicity) {
			DeviantYear[] deviantYears = periodModel.getDeviantYears();
			if (deviantYears == null || deviantYears.length == 0) {
				return null;
			}
			DeviantYear deviantYear = periodicity != null && Arrays.asList(deviantYears).contains(periodicity.getDeviantYear())
					? periodicity.getDeviantYear() : deviantYears[0];
			Periodicity[] activated = periodModel.getActivatedPeriodicities(deviantYear);
			if (activated == null || activated.length == 0) {
				return null;
			}
			if (periodicity == null) {
				return activated[activated.length - 1];
			}
			Periodicity wanted = deviantYear.getPeriodicity(periodicity.getType());
			Periodicity best = null;
			for (Periodicity candidate : activated) {
				if (candidate.equals(wanted)) {
					return candidate;
				}
				if (candidate.getMonthCount() >= wanted.getMonthCount()
						&& (best == null || candidate.getMonthCount() < best.getMonthCount())) {
					best = candidate;
				}
			}
			return best != null ? best : activated[activated.length - 1];
		}
	}
}
