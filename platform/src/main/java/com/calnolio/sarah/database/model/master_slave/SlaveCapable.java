package com.calnolio.sarah.database.model.master_slave;

import java.util.List;
import java.util.Optional;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.doc.html.MediaBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element created by a master element.
 */
public interface SlaveCapable extends Identifiable {

	/** The master that created the element; null once it is detached from it. */
	@Nullable
	MasterCapable getMaster();

	/** Why the element can't be killed now; empty where it can. */
	@NotNull
	Optional<List<MediaBlock>> getKillRejectingReasons();
}
