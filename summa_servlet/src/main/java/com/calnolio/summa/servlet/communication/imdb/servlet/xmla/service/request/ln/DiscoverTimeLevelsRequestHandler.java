/*
 * Lists time levels as a discover rowset with OID, NAME, TYPE, FIRST_MONTH and LAST_MONTH columns.
 * Rows come from the model's time-level iterator, and each row labels the level and gives the
 * first and last day of its month range. A level is kept only if the current user holds access
 * permission for it.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collection;

import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;

public class DiscoverTimeLevelsRequestHandler extends DiscoverRequestHandler2<TimeLevel> {

	private final static String FIRST_MONTH_COLUMN = "FIRST_MONTH";

	private final static String LAST_MONTH_COLUMN = "LAST_MONTH";

	/**
	 * The three extra columns land at row indexes 2, 3 and 4, matching the row.set calls below.
	 */
	public DiscoverTimeLevelsRequestHandler() {
		super(new DataColumn(LNDiscoverConstants.TYPE, UserDefinedDataType.valueOf(VarChar.TYPE)), new DataColumn(FIRST_MONTH_COLUMN,
				UserDefinedDataType.valueOf(Date.TYPE)), new DataColumn(LAST_MONTH_COLUMN, UserDefinedDataType.valueOf(Date.TYPE)));
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_TIMELEVELS";
	}

	@Override
	public String getUUID() {
		return "2240140B-EBA8-4909-94D2-0AC16DD7CCF2";
	}

	@Override
	public String getDescription() {
		return "A list of all timelevel.";
	}

	@Override
	protected DiscoverLNResultSet<TimeLevel> doGetData(Collection<RestrictionHandler<TimeLevel>> restrictions) {
		return new DiscoverIdentifiableResultSet<TimeLevel>(SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false),
				getColumnData(), restrictions) {

			// Indexes 0 and 1, OID and NAME, are not set here; this override writes only the extra
			// columns.
			@Override
			protected void doFillDataRow(MutableInputDataRow row, TimeLevel identifiable) {
				super.doFillDataRow(row, identifiable);

				// Any level that is not an ActualTimeLevel is labelled Budget.
				row.set(2, identifiable instanceof ActualTimeLevel ? "Actual" : "Budget");
				// Both dates come from the month range's first and last day, converted into the
				// Date type the column holds.
				row.set(3, ln.source.api.Date.valueOf(identifiable.getMonthRange().getFirstDay().getDate()));
				row.set(4, ln.source.api.Date.valueOf(identifiable.getMonthRange().getLastDay().getDate()));
			}

			// Checked per level, using the level's own object ID.
			@Override
			protected boolean isPermitted(TimeLevel identifiable) {
				return SecurityManager.current().hasPermission(
						SummaPermissions.createTimeLevelAccessPermission(identifiable.getObjectID(), false));
			}
		};
	}

}
