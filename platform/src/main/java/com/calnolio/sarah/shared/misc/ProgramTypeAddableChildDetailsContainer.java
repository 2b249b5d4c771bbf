/*
 * Holds which program types and which explicitly accepted blueprints may go below a node. The
 * constructor copies both sets, so later changes to the caller's sets do not reach this object.
 * The getters return read-only views of those copies.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Which programs may be added below a node: those of the given program types, and the blueprints
 * accepted explicitly.
 */
public class ProgramTypeAddableChildDetailsContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Set<ProgramType> programTypes;
	private final Set<IdentifiableView> acceptedBlueprints;

	public ProgramTypeAddableChildDetailsContainer(@NotNull Set<ProgramType> programTypes, @NotNull Set<? extends IdentifiableView> acceptedBlueprints) {
		// LinkedHashSet keeps the iteration order of the given sets and drops elements that are
		// equal.
		this.programTypes = new LinkedHashSet<>(programTypes);
		// The wildcard parameter lets a set of any IdentifiableView subtype be passed in; its copy
		// is held as plain IdentifiableView.
		this.acceptedBlueprints = new LinkedHashSet<>(acceptedBlueprints);
	}

	@NotNull
	public Set<ProgramType> getProgramTypes() {
		return Collections.unmodifiableSet(programTypes);
	}

	@NotNull
	public Set<IdentifiableView> getAcceptedBlueprints() {
		return Collections.unmodifiableSet(acceptedBlueprints);
	}
}
