package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.changeevent.database.model.ChangeEvent;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;

import java.time.Instant;
import java.util.List;

import ln.base_data.time.point.UTC_MS;
import ln.base_util.IteratorUtil;

import lombok.SneakyThrows;

/**
 * Hilfsklasse für Datenbank-Statistiken für die legale Konsolidierung.
 *
 */
public final class LegalConsolidationDBStatisticsUtil {

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private LegalConsolidationDBStatisticsUtil() {
		throw new IllegalStateException("snh: util class should not be instantiated");
	}

	/**
	 * Implementierung des {@link com.calnolio.identifiable.server.model.XMLImportFinalizer.Finalizer},
	 * welcher nach dem Import den Zeitstempel des ersten passenden Änderungsereignisses
	 * an den Konsolidierungsmanager des {@link SummaRoot} meldet.
	 */
	private static final class LegalConsolidationStatisticsXmlFinalizer implements XMLImportFinalizer.Finalizer {
		
		/**
		 * Größter bisher gemeldeter Wert.
		 */
		private long latestTimestamp;
	
		/**
		 * @param latestTimestamp Anfangswert.
		 */
		private LegalConsolidationStatisticsXmlFinalizer(long latestTimestamp) {
			this.latestTimestamp = latestTimestamp;
		}
	
		/**
		 * Only a larger value replaces the stored one. For example, reporting 500 and then 300
		 * leaves 500.
		 */
		private void updateLatestTimestamp(long latestTimestamp) {
			if (latestTimestamp > this.latestTimestamp) {
				this.latestTimestamp = latestTimestamp;
			}
		}
	
		@Override
		@SneakyThrows
		public void execute() {
			// The search starts at the stored value with action ID 1005. Only the first event
			// found is reported, and if none is found nothing is reported. try-with-resources
			// closes the iterator.
			try (IteratorUtil.ClosableIterator<ChangeEvent> iter = ChangeEventManager.current().getChangeEventsByActionID(latestTimestamp, 1005)) {
				if (iter.hasNext()) {
					UTC_MS postingTimeStamp = iter.next().getTimeStamp();
					SummaRoot.current().getLegalConsolidationManager().postingCreated(Instant.ofEpochMilli(postingTimeStamp.toEpochMillis()));
				}
			}
		}
	}
	
	/**
	 * Stellt sicher, dass ein {@link LegalConsolidationStatisticsXmlFinalizer} im globalen
	 * {@link XMLImportFinalizer} eingehängt ist. Ist bereits einer vorhanden, wird dessen Wert
	 * auf das Maximum aus bisherigem Wert und <code>latestTimestamp</code> gesetzt.
	 * Darf nur während eines Datenbank-Imports aufgerufen werden.
	 *
	 * @param latestTimestamp
	 * 		zu meldender Wert.
	 */
	public static void postingImported(long latestTimestamp) {
		assert XMLRestoreContext.exists() : "This method must only be called during database import!";

		XMLImportFinalizer importFinalizer = XMLImportFinalizer.getGlobalXMLImportFinalizer();
		// There is at most one finalizer per import. Later calls only raise its value.
		List<?> finalizers = importFinalizer.getFinalizers(LegalConsolidationStatisticsXmlFinalizer.class);

		if (finalizers.isEmpty()) {
			importFinalizer.addFinalizer(new LegalConsolidationStatisticsXmlFinalizer(latestTimestamp));
		} else {
			// getFinalizers only returns instances of the requested class
			((LegalConsolidationStatisticsXmlFinalizer) finalizers.get(0)).updateLatestTimestamp(latestTimestamp);
		}
	}
}
