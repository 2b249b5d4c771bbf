package com.calnolio.lisa.doc.embedded;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Told when a file of a media document has been loaded, or could not be.
 */
public interface FileLoaderObserver {

	void succeeded(@NotNull File file);

	void failed(@NotNull Exception exception);
}
