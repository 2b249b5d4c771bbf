package com.calnolio.sarah.database.model.spi;

import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.model.xml.XMLSequence;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service (found with the ServiceLoader) that adds a sub model root to every model and backs it
 * up and restores it with its own XML sequences.
 */
public interface SubModelRootProviderService {

	/** The sub root for the model; null where the module adds none to it. */
	@Nullable
	SubModelRoot createSubModelRoot(ModelRoot root);

	@NotNull
	Iterable<XMLSequence> getBackupXMLSequences();

	@NotNull
	Iterable<XMLSequence> getRestoreXMLSequences();
}
