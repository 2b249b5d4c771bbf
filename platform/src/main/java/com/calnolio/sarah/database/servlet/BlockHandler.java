package com.calnolio.sarah.database.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.shared.container.BlockContainerHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the blocks (locks against changes) of one kind of model element.
 */
public interface BlockHandler {

	/** Whether this handler deals with the blocks of the element. */
	boolean isResponsibleFor(@Nullable Identifiable identifiable);

	/** The blocks of the element, which this handler is responsible for. */
	@NotNull
	BlockContainerHandler getBlockContainerHandler(@NotNull Identifiable identifiable);
}
