/*
 * Restore-only sequence for the "SaldoSwitchHandler" XML data: it loads that file, hands the
 * reader to OldSaldoSwitchLegacyFactory.doLegacy, then runs the
 * "CancelCarryForwardAccountFinalizer" finalizers and reports success.
 */
package com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.xmlimport.ImportFinalizerHandler;

import java.io.IOException;

/**
 * Special handling for the deprecated saldo switch legacy data
 */
public class OldSaldoSwitchLegacyXMLSequence extends DefaultXMLSequence {


	public OldSaldoSwitchLegacyXMLSequence() {
		super("SaldoSwitchHandler");
	}

	@Override
	protected boolean doExecuteRestore(XMLSequence.RestoreContext ctx, RestoreFile file) throws IOException {
		try (XMLFileReader reader = file.getXMLFileReader("SaldoSwitchHandler")) {

			reader.load();

			// handle saldoswitchhandler entries
			OldSaldoSwitchLegacyFactory.doLegacy(reader);

		}
		// Runs after the try-with-resources block, so the reader is already closed when the
		// finalizers execute; an IOException while loading or handling the entries skips them.
		ImportFinalizerHandler.executeAllFinalizers(
				"CancelCarryForwardAccountFinalizer");
		return true;
	}

	/**
	 * Backup is refused with UnsupportedOperationException.
	 */
	@Override
	protected boolean doExecuteBackup(XMLSequence.BackupContext ctx, BackupFile file) throws IOException {
		// special sequence for restore only
		throw new UnsupportedOperationException("snh");
	}
}
