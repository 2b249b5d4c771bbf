/*
 * Builds a two-column table of the model's operation protocol after checking that the session may
 * show it; each protocol entry becomes one row of its time and its text.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.OperationProtocol;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.UTC;

/**
 * The operation protocol of the model, one row per operation with its time, to those allowed to see it.
 */
public class OperationProtocolServletImpl extends AbstractIMDBServlet implements OperationProtocolServlet {

	@Override
	public SimpleTableReport readOperationProtocol() throws ServerAccessException {
		// The permission is checked before any report is built, so a refused caller gets only the
		// exception.
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.MetaDataPermissions.SHOW_OPERATION_PROTOCOL)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, das Betriebsprotokoll anzuzeigen."));
		}
		SimpleTableReport report = new SimpleTableReport();
		report.addFixedLeftColumn(UIText.DE("Zeitpunkt"));
		report.addLeftColumn(UIText.DE("Vorgang"));
		// Rows follow the order getEntries gives; an empty protocol yields a report with the two
		// column headers and no rows.
		for (OperationProtocol.Entry entry : ModelRoot.current().getOperationProtocol().getEntries()) {
			SimpleTableReport.Row row = report.addRow();
			// Values are added in column order, so the time must come before the text.
			row.addValue(UTC.valueOf(entry.getTime()));
			row.addValue(entry.getText());
		}
		return report;
	}
}
