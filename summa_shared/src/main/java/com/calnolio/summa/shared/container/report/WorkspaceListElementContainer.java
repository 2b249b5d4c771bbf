/*
 * Pairs a workspace with two export switches for an export configuration list; the workspace is
 * fixed, while the switches can change after construction.
 */
package com.calnolio.summa.shared.container.report;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace in the list of an export configuration, with whether its values and its accounts
 * are exported.
 */
public class WorkspaceListElementContainer implements Serializable
{
	private static final long serialVersionUID = 1L;

	@NotNull
	private final IdentifiableView workspace;
	private boolean exportValues;
	private boolean exportAccounts;

	public WorkspaceListElementContainer(@NotNull IdentifiableView workspace, boolean exportValues, boolean exportAccounts)
	{
		this.workspace = workspace;
		this.exportValues = exportValues;
		this.exportAccounts = exportAccounts;
	}

	@NotNull
	public IdentifiableView getWorkspace()
	{
		return workspace;
	}

	public long getObjectID()
	{
		// Taken from the workspace, so this id always matches the workspace's id.
		return workspace.getObjectID();
	}

	public boolean isExportValues()
	{
		return exportValues;
	}

	public void setExportValues(boolean exportValues)
	{
		this.exportValues = exportValues;
	}

	public boolean isExportAccounts()
	{
		return exportAccounts;
	}

	public void setExportAccounts(boolean exportAccounts)
	{
		this.exportAccounts = exportAccounts;
	}

	@Override
	public String toString()
	{
		// The element's text is the workspace's own text wherever toString is used.
		return workspace.toString();
	}
}
