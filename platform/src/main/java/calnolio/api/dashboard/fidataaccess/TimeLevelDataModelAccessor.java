package calnolio.api.dashboard.fidataaccess;

import com.calnolio.lisa.time.MonthRange;

import ln.base_data.Data;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the month range of a time level given by its identifying value.
 */
public interface TimeLevelDataModelAccessor<T extends Data> {

	@Nullable
	MonthRange getMonthRangeFromTimeLevel(T timeLevel);
}
