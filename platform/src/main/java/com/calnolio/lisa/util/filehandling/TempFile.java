package com.calnolio.lisa.util.filehandling;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A file that lives only for a while: created on demand, deleted when done.
 */
public interface TempFile {

	@NotNull
	File getFile();

	/** Creates the (empty) file if it does not exist. */
	void create() throws IOException;

	/** Deletes the file; true if it is gone. */
	boolean delete();
}
