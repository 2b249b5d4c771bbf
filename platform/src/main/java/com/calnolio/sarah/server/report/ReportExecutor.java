package com.calnolio.sarah.server.report;

import java.io.File;

import com.calnolio.lisa.util.status.StatusListener;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a report for a session: it is told the progress and publishes the files the report makes.
 */
public interface ReportExecutor extends StatusListener {

	/**
	 * Offers the file for download under the ID.
	 *
	 * @param deleteAfterDownload whether the file is deleted once fetched
	 */
	void createDownload(@NotNull String downloadID, @NotNull File file, @NotNull String fileName, boolean deleteAfterDownload);

	/** The model the report runs on. */
	@NotNull
	ModelKey getModelKey();

	/** Identifies who runs the report (e.g. the session), written into exported data. */
	@NotNull
	String getExecutorIdentifier();
}
