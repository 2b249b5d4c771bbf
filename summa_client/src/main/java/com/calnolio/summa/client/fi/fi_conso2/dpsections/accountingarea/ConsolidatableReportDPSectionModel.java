/*
 * Loads the data for a report view. After the default load, it fetches a category report and a
 * consolidatable report from the accounting area servlet and stores them under the two keys below.
 * It then clears the changed flag, so a fresh load does not count as an edit. On a server access
 * failure, it shows an error message in the model's context and rethrows as LoadDataException,
 * leaving the flag untouched.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;

public final class ConsolidatableReportDPSectionModel extends
		DefaultDPSectionModel {
	static final String categoryReportKey = "consolidatableCategoryReport";
	static final String consolidatableReportKey = "consolidatableyReport";

	@Override
	public void loadData() throws LoadDataException {
		super.loadData();
		try {
			set(categoryReportKey, ServletAccess.get(
					AccountingAreaServlet.class)
					.readConsolidatableCategoryReport());
			set(consolidatableReportKey, ServletAccess.get(
					AccountingAreaServlet.class).readConsolidatableReport(false));
			// Cleared only after both set calls succeed, so values stored by loading leave the
			// model marked unmodified.
			propHasChanged().set(false);
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(this.context, ex);
			throw new LoadDataException(ex);
		}
	}
}
