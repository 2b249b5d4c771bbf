/*
 * Lists valuation levels as a discover rowset with OID, NAME and TYPE columns. Delta levels and
 * level groups are chained into one iterator, and each row is labelled by its kind. A level is
 * kept only if the current user holds the permission the level itself creates.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.lisa.datawrapper.data.DataColumn;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;

import java.util.Collection;

import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_util.IteratorUtil;

public class DiscoverValuationLevelsRequestHandler extends DiscoverRequestHandler2<ValuationLevel> {

	public DiscoverValuationLevelsRequestHandler() {
		super(new DataColumn(LNDiscoverConstants.TYPE, UserDefinedDataType.valueOf(VarChar.TYPE)));
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_ADJUSTMEMTLEVEL";
	}

	@Override
	public String getUUID() {
		return "A73811F9-70A2-4E19-8F03-8E0B78B1087B";
	}

	@Override
	public String getDescription() {
		return "A list of all AdjustmentLevel and AdjustmentLevelGroups.";
	}

	@Override
	protected DiscoverLNResultSet<ValuationLevel> doGetData(Collection<RestrictionHandler<ValuationLevel>> restrictions) {
		IteratorUtil.MultipleIterator<ValuationLevel> iter = new IteratorUtil.MultipleIterator<ValuationLevel>();

		// Deltas are added first, so all Delta rows come before Group rows.
		iter.addIterator(SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels().iterator());
		iter.addIterator(SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups().iterator());

		return new DiscoverIdentifiableResultSet<ValuationLevel>(iter, getColumnData(), restrictions) {
			@Override
			protected void doFillDataRow(MutableInputDataRow row, ValuationLevel identifiable) {
				super.doFillDataRow(row, identifiable);
				// Any level that is not a ValuationLevelDelta is labelled Group, matching the
				// groups added second.
				row.set(2, identifiable instanceof ValuationLevelDelta ? "Delta" : "Group");
			}

			@Override
			protected boolean isPermitted(ValuationLevel entity) {
				// The level builds the permission to check, rather than this handler.
				return SecurityManager.current().hasPermission(entity.createPermission(false));
			}
		};
	}

}
