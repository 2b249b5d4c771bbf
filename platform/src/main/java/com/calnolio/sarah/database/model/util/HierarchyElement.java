package com.calnolio.sarah.database.model.util;

import java.util.List;

import com.calnolio.identifiable.database.model.Identifiable;

import org.jetbrains.annotations.NotNull;

/**
 * An element of a tree of model objects (a node or a tree root), which can be copied under a new
 * parent.
 */
public interface HierarchyElement extends Identifiable {

	/** The elements directly below this one, in order. */
	@NotNull
	List<? extends HierarchyElement> getChildren();
}
