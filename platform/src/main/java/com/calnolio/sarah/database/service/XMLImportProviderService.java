package com.calnolio.sarah.database.service;

import com.calnolio.changeevent.server.PersistentChangeEventReadWriteHandler;
import com.calnolio.changeevent.server.legacy.ChangeEventLegacyUpdater;
import com.calnolio.sarah.server.model.xml.LegacyXMLUpdateHandler;
import com.calnolio.sarah.server.model.xml.XMLSequence;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A service, found through the service loader, that adds sub models to the backup and restore of a
 * model: their sequences, where they go in the key order and how their legacy data is updated.
 */
public interface XMLImportProviderService {

	/** Maps an existing XML key to the new key that goes right after it. */
	@NotNull
	Map<String, String> getAdditionalXMLKeys();

	@NotNull
	Map<String, ? extends XMLSequence> getXMLSequenceMap();

	/** The sequences used where a restore file lacks the sub model. */
	@NotNull
	Map<String, ? extends XMLSequence> getRestoreXMLSequenceSubModelMap();

	@NotNull
	LegacyXMLUpdateHandler.Updater getUpdater();

	@NotNull
	List<? extends ChangeEventLegacyUpdater> getChangeEventReadWriteHandler(@NotNull PersistentChangeEventReadWriteHandler.XmlVersion fromVersion);

	/** Checks the provider's data after an import; throws where it is not consistent. */
	void doAdditionalImportChecks();
}
