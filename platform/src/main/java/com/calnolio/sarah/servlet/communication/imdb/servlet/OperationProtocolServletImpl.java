package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.OperationProtocolServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.i18n.UIText;

/**
 * The operation protocol. The model keeps none (its protocol part is stored empty), so the
 * protocol is refused to those allowed to see it.
 */
public class OperationProtocolServletImpl extends AbstractIMDBServlet implements OperationProtocolServlet {

	@Override
	public SimpleTableReport readOperationProtocol() throws ServerAccessException {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.MetaDataPermissions.SHOW_OPERATION_PROTOCOL)) {
			throw new ServerAccessException(UIText.DE("Keine Berechtigung, das Betriebsprotokoll anzuzeigen."));
		}
		throw new ServerAccessException(UIText.DE("Dieses Modell führt kein Betriebsprotokoll."));
	}
}
