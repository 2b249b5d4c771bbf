package com.calnolio.sarah.server.task.taskmanagement;

import com.calnolio.common.dom.taskmanagement.elements.RDBMSExportJobElement;
import com.calnolio.common.dom.taskmanagement.elements.RDBMSExportJobElement.RDBMSExportConfigContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * The server's configuration of scheduled tasks. It takes over the jobs older databases defined
 * themselves (e.g. the daily relational database export of a report), per database.
 */
public final class TaskManagementConfig {

	private static final TaskManagementConfig INSTANCE = new TaskManagementConfig();

	private final Map<ModelKey, List<RDBMSExportJobElement>> legacyRDBMSJobs = new LinkedHashMap<>();

	private TaskManagementConfig() {
	}

	@NotNull
	public static TaskManagementConfig getInstance() {
		return INSTANCE;
	}

	/** Adds a job exporting the report of the container's database; a job for the same report is kept once. */
	public synchronized void addLegacyRDBMSJobElementForDatabase(@NotNull RDBMSExportConfigContainer container) {
		List<RDBMSExportJobElement> jobs = legacyRDBMSJobs.computeIfAbsent(container.getModelKey(), k -> new ArrayList<>());
		for (RDBMSExportJobElement job : jobs) {
			if (container.equals(job.getConfigContainer())) {
				return;
			}
		}
		RDBMSExportJobElement job = new RDBMSExportJobElement();
		job.setConfigContainer(container);
		jobs.add(job);
	}

	/** The export jobs taken over from the database. */
	@NotNull
	public synchronized List<RDBMSExportJobElement> getLegacyRDBMSJobElements(@NotNull ModelKey modelKey) {
		List<RDBMSExportJobElement> jobs = legacyRDBMSJobs.get(modelKey);
		return jobs == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(jobs));
	}
}
