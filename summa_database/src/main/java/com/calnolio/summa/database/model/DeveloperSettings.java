package com.calnolio.summa.database.model;

import com.calnolio.identifiable.database.model.Identifiable;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Settings of the developer actions for the running server; they are not stored with the model.
 * By default the server side transient caches are on and nothing is recorded or marked.
 */
public final class DeveloperSettings {

	@Nullable
	private File recordAccountValuesFile;
	private boolean serverSideTransientCachesEnabled = true;
	private boolean parallelValuesFetchingEnabled;
	private boolean boolinatorEnabled;
	private final Set<Long> businessEventsToReopen = new HashSet<>();
	private final Set<Long> suSaImportsToReopen = new HashSet<>();

	/** The file the requested account values are recorded to, or null while nothing is recorded. */
	@Nullable
	public synchronized File readRecordAccountValuesFile() {
		return recordAccountValuesFile;
	}

	/** Starts recording account values to the file; null stops recording. */
	public synchronized void recordAccountValues(@Nullable File file) {
		recordAccountValuesFile = file;
	}

	public synchronized boolean readIsServerSideTransientCachesEnabled() {
		return serverSideTransientCachesEnabled;
	}

	public synchronized void updateServerSideTransientCachesEnabledSetting(boolean enabled) {
		serverSideTransientCachesEnabled = enabled;
	}

	public synchronized boolean readIsParallelValuesFetchingEnabled() {
		return parallelValuesFetchingEnabled;
	}

	public synchronized void updateParallelValuesFetchingEnabledSetting(boolean enabled) {
		parallelValuesFetchingEnabled = enabled;
	}

	public synchronized boolean isBoolinatorEnabled() {
		return boolinatorEnabled;
	}

	public synchronized void setBoolinatorEnabled(boolean enabled) {
		boolinatorEnabled = enabled;
	}

	/** Marks the closed business events (by object ID) to be written as open by the next backup. */
	public synchronized void markBusinessEventsToBeReopened(@Nullable Collection<Long> businessEventOIDs) {
		businessEventsToReopen.clear();
		if (businessEventOIDs != null) {
			businessEventsToReopen.addAll(businessEventOIDs);
		}
	}

	public synchronized boolean isMarkedToBeOpenedBusinessEvent(Identifiable businessEvent) {
		return businessEventsToReopen.contains(businessEvent.getObjectID());
	}

	/** Marks the closed imports (by object ID) to be written as open by the next backup. */
	public synchronized void markSuSaImportsToBeReopened(@Nullable Collection<Long> suSaImportOIDs) {
		suSaImportsToReopen.clear();
		if (suSaImportOIDs != null) {
			suSaImportsToReopen.addAll(suSaImportOIDs);
		}
	}

	public synchronized boolean isMarkedToBeOpenedSuSaImport(Identifiable suSaImport) {
		return suSaImportsToReopen.contains(suSaImport.getObjectID());
	}
}
