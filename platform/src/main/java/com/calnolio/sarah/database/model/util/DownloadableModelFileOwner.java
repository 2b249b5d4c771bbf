package com.calnolio.sarah.database.model.util;

import com.calnolio.identifiable.database.model.Identifiable;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * An element holding a model file that the client may download.
 */
public interface DownloadableModelFileOwner extends Identifiable {

	/**
	 * Offers the element's file to the current session's client for download; returns the key.
	 *
	 * @throws IOException where the element holds no file
	 */
	@NotNull
	String createDownloadKey() throws IOException;
}
