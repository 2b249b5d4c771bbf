package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.PanelStateController;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the detail panel of one object in a dialog of its own: the detail panel controller gives its sections, OK
 * takes over pending changes, Cancel drops them (if so configured). Where the frame's view settings keep bounds for
 * a kind of dialog, the dialog opens with and stores them.
 */
public final class DetailPanelDialogCreator {

	private DetailPanelDialogCreator() {
	}

	/** The size the dialog opens with. */
	public static final class DialogSizeConfig {

		private final Dimension size;

		private DialogSizeConfig(@Nullable Dimension size) {
			this.size = size;
		}

		/** The dialog gets the given size. */
		@NotNull
		public static DialogSizeConfig withSize(int width, int height) {
			return new DialogSizeConfig(new Dimension(width, height));
		}

		/** The dialog gets the size of its content. */
		@NotNull
		public static DialogSizeConfig onlyPack() {
			return new DialogSizeConfig(null);
		}

		@Nullable
		public Dimension getSize() {
			return size;
		}
	}

	/** What the dialog shows and how it behaves. */
	public static final class Config {

		/** What Enter does in the dialog. */
		public enum CloseOnEnterOption {
			/** Enter presses OK. */
			OK_BUTTON_DEFAULT_CAPABLE,
			/** Enter does not close the dialog. */
			NOT_CAPABLE
		}

		private final XWindow window;
		private final UIContext uiContext;
		private final AppFrameViewConfig viewConfig;
		private final DetailPanelController controller;
		private final Object currentNode;
		private final Data<?> title;
		private boolean modal = true;
		private boolean abortChangesOnCancel;
		private boolean enterEditModeOnStart;
		private boolean forNewObject;
		private CloseOnEnterOption closeOnEnterOption = CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE;

		private Config(ConfigBuilder builder) {
			this.window = builder.window;
			this.uiContext = builder.uiContext;
			this.viewConfig = builder.viewConfig;
			this.controller = builder.controller;
			this.currentNode = builder.currentNode;
			this.title = builder.title;
			this.modal = builder.modal;
			this.abortChangesOnCancel = builder.abortChangesOnCancel;
			this.enterEditModeOnStart = builder.enterEditModeOnStart;
			this.forNewObject = builder.forNewObject;
			this.closeOnEnterOption = builder.closeOnEnterOption;
		}

		@Nullable
		public Object getCurrentNode() {
			return currentNode;
		}

		public boolean isForNewObject() {
			return forNewObject;
		}

		/** Builds a {@link Config}. */
		public static final class ConfigBuilder {

			private final XWindow window;
			private final UIContext uiContext;
			private final AppFrameViewConfig viewConfig;
			private final DetailPanelController controller;
			private final Object currentNode;
			private final Data<?> title;
			private boolean modal = true;
			private boolean abortChangesOnCancel;
			private boolean enterEditModeOnStart;
			private boolean forNewObject;
			private CloseOnEnterOption closeOnEnterOption = CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE;

			/**
			 * @param currentNode the object whose detail panel is shown
			 */
			public ConfigBuilder(@Nullable XWindow window, @NotNull UIContext uiContext, @Nullable AppFrameViewConfig viewConfig,
					@NotNull DetailPanelController controller, @Nullable Object currentNode, @Nullable Data<?> title) {
				this.window = window;
				this.uiContext = uiContext;
				this.viewConfig = viewConfig;
				this.controller = controller;
				this.currentNode = currentNode;
				this.title = title;
			}

			public ConfigBuilder modal(boolean modal) {
				this.modal = modal;
				return this;
			}

			/** Cancel drops the changes made in the dialog. */
			public ConfigBuilder abortChangesOnCancel(boolean abort) {
				this.abortChangesOnCancel = abort;
				return this;
			}

			/** The detail panel starts in edit mode. */
			public ConfigBuilder enterEditModeOnStart(boolean enter) {
				this.enterEditModeOnStart = enter;
				return this;
			}

			/** The dialog creates a new object. */
			public ConfigBuilder isForNewObject(boolean forNewObject) {
				this.forNewObject = forNewObject;
				return this;
			}

			public ConfigBuilder detailPanelDialogCapableProperty(@NotNull CloseOnEnterOption option) {
				this.closeOnEnterOption = option;
				return this;
			}

			@NotNull
			public Config buildConfig() {
				return new Config(this);
			}
		}
	}

	// ------------------------------------------------------------------ showing

	/**
	 * Shows the dialog; returns when it is closed (for modal dialogs).
	 *
	 * @param boundsType the kind of dialog whose bounds are kept in the view settings; null for none
	 * @return whether the dialog was closed with OK
	 */
	public static boolean showDialog(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config, @NotNull UIContext uiContext,
			@NotNull DialogSizeConfig sizeConfig) {
		return showDialog(boundsType, config, uiContext, sizeConfig, true, true, null, null);
	}

	public static boolean showDialog(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config, @NotNull UIContext uiContext,
			@NotNull DialogSizeConfig sizeConfig, boolean showOkButton, boolean showCancelButton) {
		return showDialog(boundsType, config, uiContext, sizeConfig, showOkButton, showCancelButton, null, null);
	}

	/**
	 * @param okText         the text of the OK button; null for the usual one
	 * @param commitListener told of changes committed in the dialog; may be null
	 */
	public static boolean showDialog(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config, @NotNull UIContext uiContext,
			@NotNull DialogSizeConfig sizeConfig, boolean showOkButton, boolean showCancelButton, @Nullable Data<?> okText,
			@Nullable DPCommitListener commitListener) {
		DialogContext context = new DialogContext(config, uiContext);
		if (commitListener != null) {
			context.addDPCommitListener(commitListener);
		}
		XOKCancelDialog dialog = buildDialog(boundsType, config, uiContext, context, sizeConfig, showOkButton, showCancelButton, okText, null);
		dialog.show();
		return dialog.isCommitted();
	}

	/**
	 * Shows the dialog with the size of its content. OK (and the panel's Speichern) first asks the check: while it gives
	 * a message (not NIL), the message is shown and the dialog stays open.
	 *
	 * @param okCheck gives the message that keeps the changes from being committed, or NIL
	 */
	public static boolean showDialog(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config, @NotNull UIContext uiContext,
			@NotNull Function<DetailPanelContext, UIText> okCheck) {
		XOKCancelDialog dialog = buildDialog(boundsType, config, uiContext, new DialogContext(config, uiContext), DialogSizeConfig.onlyPack(),
				true, true, null, okCheck);
		dialog.show();
		return dialog.isCommitted();
	}

	/**
	 * Shows the dialog of business events (booking entries) and returns its context at once; the
	 * dialog appears in a later event, so the caller may still set the focus in its sections.
	 *
	 * @param menuActionFactory makes the action offered in the dialog's menu from the dialog's
	 *                          context; null for no menu
	 * @param commitListener    told of changes committed in the dialog; may be null
	 */
	@NotNull
	public static DetailPanelContext<Object> showBusinessEvents(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config,
			@NotNull UIContext uiContext,
			@Nullable java.util.function.Function<? super DetailPanelContext<Object>, ? extends com.calnolio.lisa.useraction.UserAction> menuActionFactory,
			@Nullable DPCommitListener commitListener) {
		DialogContext context = new DialogContext(config, uiContext);
		if (commitListener != null) {
			context.addDPCommitListener(commitListener);
		}
		XOKCancelDialog dialog = buildDialog(boundsType, config, uiContext, context, DialogSizeConfig.onlyPack(), true, true, null, null);
		if (menuActionFactory != null && dialog.getWindow() instanceof javax.swing.JDialog) {
			com.calnolio.lisa.useraction.UserActionList actions = new com.calnolio.lisa.useraction.UserActionList(ln.base_data.i18n.UIText.DE("Datei"));
			actions.add(menuActionFactory.apply(context));
			javax.swing.JMenuBar menuBar = new javax.swing.JMenuBar();
			menuBar.add(actions.createMenu());
			((javax.swing.JDialog) dialog.getWindow()).setJMenuBar(menuBar);
		}
		javax.swing.SwingUtilities.invokeLater(dialog::show);
		return context;
	}

	/** Makes the dialog without showing it. */
	@NotNull
	public static XDialog create(@Nullable DialogBoundsConfig.Type boundsType, @NotNull Config config, @NotNull UIContext uiContext,
			@NotNull DialogSizeConfig sizeConfig, boolean showCancelButton) {
		return buildDialog(boundsType, config, uiContext, new DialogContext(config, uiContext), sizeConfig, true, showCancelButton, null, null);
	}

	private static XOKCancelDialog buildDialog(@Nullable DialogBoundsConfig.Type boundsType, Config config, UIContext uiContext,
			DialogContext context, DialogSizeConfig sizeConfig, boolean showOkButton, boolean showCancelButton, @Nullable Data<?> okText,
			@Nullable Function<DetailPanelContext, UIText> okCheck) {
		DetailPanel detailPanel = context.getDetailPanel();
		detailPanel.setDetailPanelController(config.controller);
		detailPanel.setDetailPanelContext(context);
		detailPanel.explorerNodeChanged();
		detailPanel.sectionSelected();
		if (config.enterEditModeOnStart) {
			detailPanel.getPanelStateController().enterEditMode();
		}
		if (okCheck != null) {
			detailPanel.getPanelStateController().setDPEditController(new OKCheck(okCheck, context, config.title));
		}
		Dimension size = sizeConfig.getSize();
		if (size != null) {
			detailPanel.setPreferredSize(size);
		}
		ln.ui_x.dialog.OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(uiContext).owner(config.window != null ? config.window : uiContext.getXWindow())
				.title(config.title == null ? ln.base_data.text.Text.NIL : config.title).content(detailPanel).modal(config.modal)
				.onCommit(close -> {
					if (!detailPanel.getPanelStateController().isEditing() || detailPanel.getPanelStateController().commitChanges()) {
						close.run();
					}
				}).onCancel(close -> {
					if (config.abortChangesOnCancel && detailPanel.getPanelStateController().isEditing()) {
						detailPanel.getPanelStateController().abortChanges();
					} else if (detailPanel.getPanelStateController().isEditing()) {
						detailPanel.explorerNodeWillChange();
					}
					close.run();
				}).onClose(detailPanel::destroy);
		if (okText != null) {
			builder.okayButtonText(okText);
		}
		if (!showOkButton) {
			builder.okayButtonHidden();
		}
		builder.cancelButtonVisible(showCancelButton);
		XOKCancelDialog dialog = builder.create();
		if (config.closeOnEnterOption != Config.CloseOnEnterOption.OK_BUTTON_DEFAULT_CAPABLE) {
			((javax.swing.JDialog) dialog.getWindow()).getRootPane().setDefaultButton(null);
		}
		DialogBoundsConfig boundsConfig = boundsType == null || config.viewConfig == null ? null : config.viewConfig.getDialogBoundConfig();
		if (boundsConfig != null) {
			Rectangle bounds = boundsConfig.getBounds(boundsType);
			if (bounds != null) {
				dialog.getWindow().setBounds(bounds);
			}
			dialog.getWindow().addComponentListener(new java.awt.event.ComponentAdapter() {
				@Override
				public void componentResized(java.awt.event.ComponentEvent e) {
					boundsConfig.setBounds(boundsType, dialog.getWindow().getBounds());
				}

				@Override
				public void componentMoved(java.awt.event.ComponentEvent e) {
					boundsConfig.setBounds(boundsType, dialog.getWindow().getBounds());
				}
			});
		}
		return dialog;
	}

	/** Stops the commit (OK or Speichern) while the check gives a message, and shows it. */
	private record OKCheck(Function<DetailPanelContext, UIText> check, DialogContext context, Data<?> title)
			implements PanelStateController.DPEditController {

		@Override
		public boolean vetoCommitChanges() {
			UIText message = check.apply(context);
			if (!message.isNIL()) {
				com.calnolio.lisa.widgets.LNOptionPane.showWarningMessage(context.getXWindow(), title, message);
			}
			return !message.isNIL();
		}

		@Override
		public boolean vetoEnterEditMode() {
			return false;
		}

		@Override
		public boolean vetoAbortChanges() {
			return false;
		}
	}

	/** The context of the dialog's detail panel: the object shown, the caller's window and frame. */
	private static final class DialogContext extends AbstractUIContext implements DetailPanelContext<Object> {

		private final Config config;
		private final UIContext parent;
		private final DetailPanel detailPanel = new DetailPanel();

		DialogContext(Config config, UIContext parent) {
			this.config = config;
			this.parent = parent;
		}

		@Override
		public UIContainer getUiContainer() {
			return parent.getUiContainer();
		}

		@Override
		public XWindow getXWindow() {
			XWindow window = XWindow.ancestorOf(detailPanel);
			return window != null ? window : config.window != null ? config.window : parent.getXWindow();
		}

		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			return config.viewConfig != null ? config.viewConfig : parent.getAppFrameViewConfig();
		}

		@Override
		public Object getCurrentExplorerNode() {
			return config.currentNode;
		}

		@Override
		public DetailPanel getDetailPanel() {
			return detailPanel;
		}

		@Override
		public void refreshDetailPanel() {
			detailPanel.refreshDetailPanel();
		}

		@Override
		public List getCurrentDPSections() {
			return detailPanel.getCurrentDPSections();
		}

		@Override
		public void setCurrentDPSection(DPSection dpSection) {
			dpSection.requestFocusInWindow();
		}

		@Override
		public void commitChanges() {
			detailPanel.getPanelStateController().commitChanges();
		}

		@Override
		public void addDPCommitListener(DPCommitListener listener) {
			detailPanel.getPanelStateController().addDPCommitListener(listener);
		}

		@Override
		public void removeDPCommitListener(DPCommitListener listener) {
			detailPanel.getPanelStateController().removeDPCommitListener(listener);
		}

		@Override
		public void navigateTo(NavigationPoint navigationPoint) {
			super.navigateTo(navigationPoint);
		}
	}
}
