package com.calnolio.sarah.database.apps;

import java.util.List;

import com.calnolio.common.ide.RevisionContainer;
import com.calnolio.common.ide.RevisionID;
import com.calnolio.common.ide.io.IDECheckout;
import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A versioned source of an executable app (the origin blueprints are created from).
 */
public interface ExecutableSource extends Identifiable {

	/**
	 * The content at the given revision; null means the head revision.
	 */
	@NotNull
	IDECheckout getCheckout(@Nullable RevisionID revisionID);

	/**
	 * The newest revision, or null if the source has none yet.
	 */
	@Nullable
	RevisionContainer getHeadRevision();

	/**
	 * All revisions, oldest first.
	 */
	@NotNull
	List<RevisionContainer> getRevisionContainers();
}
