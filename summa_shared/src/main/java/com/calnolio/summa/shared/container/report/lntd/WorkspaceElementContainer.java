package com.calnolio.summa.shared.container.report.lntd;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A row of the workspaces of a data export: the workspace and whether its values are exported
 * per account. The setters tell whether the value changed.
 */
public class WorkspaceElementContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private IdentifiableView workspace;
	private boolean exportOnAccountLevel;

	/** An empty row. */
	public WorkspaceElementContainer() {
	}

	public WorkspaceElementContainer(@Nullable IdentifiableView workspace, boolean exportOnAccountLevel) {
		this.workspace = workspace;
		this.exportOnAccountLevel = exportOnAccountLevel;
	}

	@Nullable
	public IdentifiableView getWorkspace() {
		return workspace;
	}

	public boolean setWorkspace(@Nullable IdentifiableView workspace) {
		if (Objects.equals(this.workspace, workspace)) {
			return false;
		}
		this.workspace = workspace;
		return true;
	}

	public boolean isExportOnAccountLevel() {
		return exportOnAccountLevel;
	}

	/** Sets the level flag shown in the row (see {@link #isExportOnAccountLevel()}). */
	public boolean setExportOnPositionLevel(boolean exportOnAccountLevel) {
		if (this.exportOnAccountLevel == exportOnAccountLevel) {
			return false;
		}
		this.exportOnAccountLevel = exportOnAccountLevel;
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof WorkspaceElementContainer)) {
			return false;
		}
		WorkspaceElementContainer that = (WorkspaceElementContainer) o;
		return exportOnAccountLevel == that.exportOnAccountLevel && Objects.equals(workspace, that.workspace);
	}

	@Override
	public int hashCode() {
		return Objects.hash(workspace, exportOnAccountLevel);
	}

	@Override
	public String toString() {
		return "WorkspaceElementContainer[" + workspace + ", accountLevel=" + exportOnAccountLevel + "]";
	}
}
