package com.calnolio.summa.parser.agresso;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * Drill-Down-Konverter für Agresso
 */
public class AgressoExternalBookingDriller extends AbstractExternalBookingDriller {

	/**
	 * Erstellt einen neuen {@link AbstractMasterRowLoader}.
	 * 
	 * @param uac prüft ob der Spaltenlader, beispielsweise durch einen Benutzerabbruch, beendet werden soll
	 * @param statusListener Status-Listener des Spaltenladers (darüber wird eigentlich dem Benutzer der Lade-Status signalisiert)
	 * @return neuer {@link AbstractMasterRowLoader}
	 */
	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController uac, StatusListener statusListener) {
		// Only the master loader gets the status listener. Both loaders share the same driller
		// context.
		return new AgressoMasterRowLoader(getDrillerContext(), uac, statusListener);
	}

	/** {@inheritDoc} */
	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController uac) {
		// The detail loader receives no status listener.
		return new AgressoDetailRowLoader(getDrillerContext(), uac);
	}

}
