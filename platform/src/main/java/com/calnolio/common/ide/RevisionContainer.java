package com.calnolio.common.ide;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes one revision of an executable source: its id, who created it when, and the comment
 * given with it.
 */
public record RevisionContainer(@NotNull RevisionID revisionID, @Nullable String author, long timestamp,
		@Nullable String comment) implements Serializable {
}
