package com.calnolio.sarah.shared.container;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * What a copy of nodes with apps tells the client: the programs to run first in the copied apps, the
 * apps whose copy got a newer blueprint, and the apps left out of the copy. The lists are filled by the
 * server.
 */
public class AppCopyContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ProgramNodeExecutionContainer> executionContainers = new ArrayList<>();
	private final List<IdentifiableView> updatedApps = new ArrayList<>();
	private final List<IdentifiableView> omittedApps = new ArrayList<>();

	@NotNull
	public List<ProgramNodeExecutionContainer> getExecutionContainers() {
		return executionContainers;
	}

	@NotNull
	public List<IdentifiableView> getUpdatedApps() {
		return updatedApps;
	}

	@NotNull
	public List<IdentifiableView> getOmittedApps() {
		return omittedApps;
	}
}
