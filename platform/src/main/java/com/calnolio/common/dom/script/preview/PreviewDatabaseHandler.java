package com.calnolio.common.dom.script.preview;

import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the preview data of the modules of a document (e.g. a dashboard) in a database while the document is
 * edited; a module is known by its GUID. The methods tell whether they did what they were asked.
 */
public interface PreviewDatabaseHandler {

	boolean isCreated(@NotNull UUID moduleGuid);

	/** The ID the database gave the module; NIL if it has none. */
	Int32 getModuleID(UUID moduleGuid);

	boolean create(UUID moduleGuid, Name moduleName);

	boolean update(UUID moduleGuid, Name moduleName);

	boolean delete(UUID moduleGuid);
}
