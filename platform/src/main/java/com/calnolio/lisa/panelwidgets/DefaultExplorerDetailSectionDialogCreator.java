package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.ui.UIContext;

import java.awt.Rectangle;

import ln.base_data.Data;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a section (explorer and detail panel) in a dialog of its own. Subclasses may refuse the OK
 * ({@link #shouldCommit()}) and say which nodes count as chosen ({@link #getSelectedNodes()}); the dialog is made
 * with {@link #newBuilder}.
 */
public abstract class DefaultExplorerDetailSectionDialogCreator {

	/** How the dialog was closed and which nodes were chosen then. */
	public static final class Result {

		private final boolean canceled;
		private final Object[] selectedNodes;

		Result(boolean canceled, @NotNull Object[] selectedNodes) {
			this.canceled = canceled;
			this.selectedNodes = selectedNodes;
		}

		public boolean wasDialogCanceled() {
			return canceled;
		}

		/** The nodes chosen when the dialog was committed; none when it was cancelled. */
		@NotNull
		public Object[] getSelectedNodes() {
			return selectedNodes.clone();
		}

		/** The first node chosen; null for none. */
		@Nullable
		public Object getSelectedNode() {
			return selectedNodes.length == 0 ? null : selectedNodes[0];
		}
	}

	/** Sets up the dialog of a creator. */
	public static final class Builder {

		private final DefaultExplorerDetailSectionDialogCreator creator;
		private final OKCancelDialogBuilder dialogBuilder;

		private Builder(@Nullable XWindow owner, @NotNull DefaultExplorerDetailSectionDialogCreator creator, @NotNull Data<?> title) {
			this.creator = creator;
			this.dialogBuilder = DialogBuilder.forOKCancel(creator.getUIContext()).owner(owner != null ? owner : creator.getUIContext().getXWindow())
					.title(title);
		}

		@NotNull
		public Builder setSection(@NotNull DefaultExplorerDetailSection section) {
			creator.setSection(section);
			return this;
		}

		@NotNull
		public Builder setPreferredSize(int width, int height) {
			dialogBuilder.preferredSize(width, height);
			return this;
		}

		@NotNull
		public Builder setMinimumSize(int width, int height) {
			dialogBuilder.minimumSize(width, height);
			return this;
		}

		@NotNull
		public Builder cancelButtonHidden() {
			dialogBuilder.cancelButtonHidden();
			return this;
		}

		@NotNull
		public Builder cancelButtonText(@NotNull Data<?> text) {
			dialogBuilder.cancelButtonText(text);
			return this;
		}

		@NotNull
		public Builder setOKButtonText(@NotNull Data<?> text) {
			dialogBuilder.okayButtonText(text);
			return this;
		}

		/** Enter doesn't press OK. */
		@NotNull
		public Builder okayButtonNotDefaultCapable() {
			dialogBuilder.defaultButton(null);
			return this;
		}

		@NotNull
		public Builder disableCancelOnEscape() {
			dialogBuilder.disableCancelOnEscape();
			return this;
		}

		@NotNull
		public Builder notModal() {
			dialogBuilder.notModal();
			return this;
		}

		@NotNull
		public Builder onClose(@NotNull Runnable onClose) {
			dialogBuilder.onClose(onClose);
			return this;
		}

		/** Makes the dialog (shown by the creator's {@link #showDialog()}) and gives the creator. */
		@NotNull
		public DefaultExplorerDetailSectionDialogCreator create() {
			creator.dialog = dialogBuilder.content(creator.getSection()).onCommit(close -> {
				if (creator.shouldCommit()) {
					creator.chosen = creator.getSelectedNodes();
					close.run();
				}
			}).create();
			return creator;
		}

		/** Makes and shows the dialog; returns when it is closed. */
		@NotNull
		public Result createAndShow() {
			create().showDialog();
			return creator.getResult();
		}
	}

	private final UIContext uiContext;
	private DefaultExplorerDetailSection section;
	private XOKCancelDialog dialog;
	private Object[] chosen = new Object[0];

	protected DefaultExplorerDetailSectionDialogCreator(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}

	/** A builder for a dialog of a plain creator (one that accepts every choice). */
	@NotNull
	public static Builder newBuilder(@Nullable XWindow owner, @NotNull UIContext uiContext, @NotNull Data<?> title) {
		return new Builder(owner, new DefaultExplorerDetailSectionDialogCreator(uiContext) {
		}, title);
	}

	@NotNull
	public static Builder newBuilder(@Nullable XWindow owner, @NotNull DefaultExplorerDetailSectionDialogCreator creator, @NotNull Data<?> title) {
		return new Builder(owner, creator, title);
	}

	protected void setSection(@NotNull DefaultExplorerDetailSection section) {
		this.section = section;
	}

	@NotNull
	public DefaultExplorerDetailSection getSection() {
		if (section == null) {
			throw new IllegalStateException("no section was set");
		}
		return section;
	}

	@NotNull
	protected UIContext getUIContext() {
		return uiContext;
	}

	/** Whether OK may close the dialog; subclasses say why not to the user. */
	protected boolean shouldCommit() {
		return true;
	}

	/** The nodes that count as chosen: those selected in the explorer. */
	@NotNull
	protected Object[] getSelectedNodes() {
		return getSelectedNodes(getSection().getExplorer());
	}

	@NotNull
	protected static Object[] getSelectedNodes(@NotNull Explorer explorer) {
		return explorer.getTreeTable().getSelectionModel().getSelection().getSelectedNodes();
	}

	/** The dialog made by the builder. */
	@NotNull
	protected XDialog notNullDialog() {
		if (dialog == null) {
			throw new IllegalStateException("the dialog was not made yet");
		}
		return dialog;
	}

	/** Where the dialog is on the screen. */
	@NotNull
	public Rectangle getBounds() {
		return notNullDialog().getWindow().getBounds();
	}

	/** How the dialog was closed (after it was shown). */
	@NotNull
	public Result getResult() {
		boolean canceled = dialog == null || !dialog.isCommitted();
		return new Result(canceled, canceled ? new Object[0] : chosen);
	}

	/** Shows the dialog made by the builder, its section selected until it closes (or, without one, the section's detail panel); a modal one returns when closed. */
	public void showDialog() {
		if (dialog != null) {
			// the section follows its explorer (its detail panel shows the node chosen) while the dialog is open
			if (!getSection().isSelected()) {
				getSection().selected();
			}
			dialog.getWindow().addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(java.awt.event.WindowEvent e) {
					e.getWindow().removeWindowListener(this);
					getSection().deselected();
				}
			});
			dialog.show();
		} else {
			DialogBuilder.forOKCancel(uiContext)
					.content(getSection().getDetailPanel())
					.create()
					.show();
		}
	}
}
