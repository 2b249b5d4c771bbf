package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.util.clipboard.HyperlinkClipboardContent;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.SortingDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.tree.IdentifiableViewArrayClipboardContent;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The user actions on the nodes of the trees that all sections share: cut, copy, paste, delete,
 * rename and sort.
 */
public interface SarahUserActions {

	/** The object IDs of the views among the objects. */
	static List<Long> objectIDsOf(@NotNull List<?> objects) {
		List<Long> objectIDs = new ArrayList<>();
		for (Object object : objects) {
			if (object instanceof IdentifiableView) {
				objectIDs.add(((IdentifiableView) object).getObjectID());
			}
		}
		return objectIDs;
	}

	/** Puts the nodes on the clipboard to be moved elsewhere. */
	class CutAllUserAction extends ClientUserAction {

		/** Told after the nodes were cut, to show them as cut; as a runnable it does just that. */
		public interface Callback extends Runnable {

			void fireTreeTableDataChanged();

			@Override
			default void run() {
				fireTreeTableDataChanged();
			}
		}

		@Nullable
		private final Runnable afterCut;
		private final List<? extends IdentifiableView> views;

		/**
		 * @param afterCut run after the nodes are on the clipboard, e.g. to repaint them as cut
		 */
		public CutAllUserAction(@Nullable UIContext uiContext, @Nullable Runnable afterCut, @NotNull List<? extends IdentifiableView> views) {
			super(uiContext, UIText.DE("Ausschneiden"), Symbol.CUT_16);
			setAccelerator(LNKeyStroke.CUT);
			this.afterCut = afterCut;
			this.views = views;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			new IdentifiableViewArrayClipboardContent(views.toArray(new IdentifiableView[0]), false).toClipboard();
			if (afterCut != null) {
				afterCut.run();
			}
		}
	}

	/** Puts the nodes on the clipboard to be copied elsewhere. */
	class CopyAllUserAction extends ClientUserAction {

		private final List<? extends IdentifiableView> views;

		public CopyAllUserAction(@Nullable UIContext uiContext, @NotNull List<? extends IdentifiableView> views) {
			super(uiContext, UIText.DE("Kopieren"), Symbol.COPY_16);
			setAccelerator(LNKeyStroke.COPY);
			this.views = views;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			new IdentifiableViewArrayClipboardContent(views.toArray(new IdentifiableView[0]), true).toClipboard();
		}
	}

	/** Puts links to the nodes (or internal navigation points) on the clipboard; nulls are left out. */
	class CopyAllAsHyperLinkUserAction extends ClientUserAction {

		private final java.util.Collection<?> targets;

		public CopyAllAsHyperLinkUserAction(@Nullable UIContext uiContext, @NotNull java.util.Collection<?> targets) {
			super(uiContext, UIText.DE("Als Hyperlink kopieren"), Symbol.COPY_16);
			this.targets = targets;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			List<HyperlinkClipboardContent.Hyperlink> links = new ArrayList<>();
			for (Object target : targets) {
				if (target instanceof IdentifiableView) {
					IdentifiableView view = (IdentifiableView) target;
					links.add(new HyperlinkClipboardContent.Hyperlink(view.getName(), InternalURL.create(view.getObjectID()).toString()));
				} else if (target instanceof com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint) {
					com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint point =
							(com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint) target;
					links.add(new HyperlinkClipboardContent.Hyperlink(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(point.getName()),
							point.getInternalURL().toString()));
				}
			}
			new HyperlinkClipboardContent(links, ClipboardContent.TYPE_COPY).toClipboard();
		}
	}

	/** Pastes the nodes on the clipboard into the target node: moves cut ones, copies copied ones. */
	class PasteAllUserAction extends ClientUserAction {

		@NotNull
		private final TreeDataNode target;

		public PasteAllUserAction(@Nullable UIContext uiContext, @NotNull TreeDataNode target) {
			this(uiContext, target, UIText.DE("Einfügen"));
		}

		protected PasteAllUserAction(@Nullable UIContext uiContext, @NotNull TreeDataNode target, @NotNull Data<?> name) {
			super(uiContext, name, Symbol.PASTE_16);
			setAccelerator(LNKeyStroke.PASTE);
			this.target = target;
		}

		/** The node pasted into. */
		@NotNull
		public TreeDataNode getNode() {
			return target;
		}

		/** The node pasted into (same as getNode). */
		@NotNull
		public TreeDataNode getCurrentNode() {
			return target;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			IdentifiableViewArrayClipboardContent content = IdentifiableViewArrayClipboardContent.fromClipboard();
			if (content == null) {
				return;
			}
			List<TreeDataNode> nodes = new ArrayList<>();
			for (IdentifiableView view : content.getArray()) {
				if (view instanceof TreeDataNode) {
					nodes.add((TreeDataNode) view);
				}
			}
			ServletRequestAbortController abortController = new ServletRequestAbortController(getUIContext());
			try {
				ServerAccessUIUtil.executeAbortableServerAccessDisplayingPleaseWaitDialog(getUIContext(), UIText.DE("Einfügen..."),
						getPasteNodeRunnable(getNode(), nodes, content.isCut(), abortController), abortController);
				if (content.isCut()) {
					// moved nodes can't be pasted a second time
					content.stringToClipboard();
				}
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}

		/** The server access that pastes the nodes into the parent. */
		@NotNull
		protected ServerAccessRunnable getPasteNodeRunnable(@NotNull TreeDataNode parent, @NotNull List<TreeDataNode> nodesToPaste,
				boolean nodesAreCut, @NotNull ServletRequestAbortController abortController) {
			return () -> ServletAccess.get(TreeEditServlet.class, abortController).executeWritingPaste(parent.getObjectID(),
					objectIDsOf(nodesToPaste), !nodesAreCut);
		}
	}

	/** Pastes links to the nodes on the clipboard into the target node. */
	class PasteAsLinkAllUserAction extends PasteAllUserAction {

		public PasteAsLinkAllUserAction(@Nullable UIContext uiContext, @NotNull TreeDataNode target) {
			super(uiContext, target, UIText.DE("Als Verknüpfung einfügen"));
		}

		@NotNull
		@Override
		protected ServerAccessRunnable getPasteNodeRunnable(@NotNull TreeDataNode parent, @NotNull List<TreeDataNode> nodesToPaste,
				boolean nodesAreCut, @NotNull ServletRequestAbortController abortController) {
			return () -> ServletAccess.get(TreeEditServlet.class, abortController).executeWritingPasteAsLink(parent.getObjectID(),
					objectIDsOf(nodesToPaste));
		}
	}

	/** Deletes the nodes after asking the user. */
	class DeleteAllUserAction extends ClientUserAction {

		/** The views still to delete; subclasses may drop those they handled. */
		protected final List<IdentifiableView> viewsToDelete = new ArrayList<>();

		public DeleteAllUserAction(@Nullable UIContext uiContext, @NotNull List<?> objects) {
			super(uiContext, UIText.DE("Löschen"), Symbol.DELETE_16);
			for (Object object : objects) {
				if (object instanceof IdentifiableView) {
					viewsToDelete.add((IdentifiableView) object);
				}
			}
		}

		public DeleteAllUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView view) {
			this(uiContext, List.of(view));
		}

		@Override
		protected void doExecute(ActionEvent event) {
			if (viewsToDelete.isEmpty()) {
				return;
			}
			String question = viewsToDelete.size() == 1 ? "Soll '" + viewsToDelete.get(0).getName() + "' gelöscht werden?"
					: "Sollen die " + viewsToDelete.size() + " ausgewählten Elemente gelöscht werden?";
			int answer = JOptionPane.showConfirmDialog(getUIContext() == null || getUIContext().getXWindow() == null ? null
					: getUIContext().getXWindow().getWindow(), question, "Löschen", JOptionPane.YES_NO_OPTION);
			if (answer == JOptionPane.YES_OPTION) {
				deleteSelectedViews();
			}
		}

		/** Deletes the views on the server; tells the user about those that could not be deleted. */
		protected void deleteSelectedViews() {
			if (viewsToDelete.isEmpty()) {
				return;
			}
			try {
				List<Long> objectIDs = objectIDsOf(viewsToDelete);
				Set<Long> notDeleted = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
						UIText.DE("Löschen..."), () -> ServletAccess.get(TreeEditServlet.class).deleteObjects(objectIDs));
				if (!notDeleted.isEmpty()) {
					StringBuilder names = new StringBuilder();
					for (IdentifiableView view : viewsToDelete) {
						if (notDeleted.contains(view.getObjectID())) {
							names.append('\n').append(view.getName());
							// - and why, as the model gives it
							Data<?> refusal = ServletAccess.get(SessionServlet.class).readKillRefusal(view.getObjectID());
							if (refusal != null) {
								names.append(": ").append(refusal);
							}
						}
					}
					LNOptionPane.showErrorMessage(null, UIText.DE("Löschen"),
							UIText.GLOBAL("Folgende Elemente konnten nicht gelöscht werden:" + names));
				}
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}
	}

	/** Renames a node. */
	class RenameUserAction extends ClientUserAction {

		@NotNull
		private final IdentifiableView view;

		public RenameUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView view) {
			this(uiContext, view, UIText.DE("Umbenennen"));
		}

		public RenameUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView view, @NotNull Data<?> name) {
			super(uiContext, name);
			this.view = view;
		}

		@NotNull
		protected IdentifiableView getView() {
			return view;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			Object input = JOptionPane.showInputDialog(getUIContext() == null || getUIContext().getXWindow() == null ? null
					: getUIContext().getXWindow().getWindow(), "Neuer Name:", getName().toString(), JOptionPane.PLAIN_MESSAGE, null, null,
					view.getName());
			if (input == null) {
				return;
			}
			Name newName = Name.safeValueOf(input.toString());
			// an empty name goes to the server, which refuses it with its message
			if (!newName.isNIL() && newName.stringValue().equals(view.getName())) {
				return;
			}
			try {
				ServletAccess.get(TreeEditServlet.class).updateName(view.getObjectID(), newName, false);
			} catch (ServerAccessException e) {
				// a name in use is asked about, as the panels do; Ja gives it anyway
				if (!"NameAlreadyInUse".equals(e.getErrorCode())) {
					ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
				} else if (LNOptionPane.showYesNoDialog(getUIContext() == null ? null : getUIContext().getUiContainer(), getName(),
						ln.base_data.exception.LNException.getMessageDataFrom(e))) {
					try {
						ServletAccess.get(TreeEditServlet.class).updateName(view.getObjectID(), newName, true);
					} catch (ServerAccessException again) {
						ServerAccessUIUtil.showErrorMessage(getUIContext(), again);
					}
				}
			}
		}
	}

	/**
	 * Lets the user enter a new password for a user (twice) and sets it if it follows the password
	 * policy. For one's own password the current one is asked for too; an expired password is said
	 * so in the dialog. The new password is encoded with the user's stored salt, so that the server
	 * can tell a password used before.
	 */
	class ChangePasswordUserAction extends ClientUserAction {

		@NotNull
		private final IdentifiableView user;
		private final boolean expired;

		public ChangePasswordUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView user, @Nullable Boolean expired) {
			super(uiContext, UIText.DE("Kennwort ändern"));
			this.user = user;
			this.expired = Boolean.TRUE.equals(expired);
		}

		@Override
		protected void doExecute(ActionEvent event) {
			com.calnolio.sarah.client.communication.SarahAccessBridge bridge = com.calnolio.sarah.client.communication.SarahAccessBridge.getInstance();
			boolean ownPassword = bridge.getUser() != null && bridge.getUser().getObjectID() == user.getObjectID();
			javax.swing.JPasswordField current = new javax.swing.JPasswordField(20);
			javax.swing.JPasswordField first = new javax.swing.JPasswordField(20);
			javax.swing.JPasswordField second = new javax.swing.JPasswordField(20);
			javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 6, 6));
			if (expired) {
				panel.add(new javax.swing.JLabel("Das Kennwort ist abgelaufen."));
				panel.add(new javax.swing.JLabel());
			}
			if (ownPassword) {
				panel.add(new javax.swing.JLabel("Bisheriges Kennwort:"));
				panel.add(current);
			}
			panel.add(new javax.swing.JLabel("Neues Kennwort:"));
			panel.add(first);
			panel.add(new javax.swing.JLabel("Neues Kennwort wiederholen:"));
			panel.add(second);
			java.awt.Window owner = getUIContext() == null || getUIContext().getXWindow() == null ? null : getUIContext().getXWindow().getWindow();
			while (true) {
				int answer = JOptionPane.showConfirmDialog(owner, panel, getName().toString(), JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.PLAIN_MESSAGE);
				if (answer != JOptionPane.OK_OPTION) {
					return;
				}
				char[] newPassword = first.getPassword();
				char[] repeated = second.getPassword();
				try {
					if (newPassword.length == 0 || !java.util.Arrays.equals(newPassword, repeated)) {
						JOptionPane.showMessageDialog(owner, newPassword.length == 0 ? "Bitte geben Sie ein neues Kennwort ein."
								: "Die beiden Eingaben des neuen Kennworts stimmen nicht überein.", getName().toString(),
								JOptionPane.ERROR_MESSAGE);
						continue;
					}
					char[] currentPassword = current.getPassword();
					try {
						ln.base_data.i18n.UIText refusal = ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet.class)
								.readPasswordSecurityConfiguration().checkPassword(newPassword,
										ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(user.getNameData()));
						if (refusal != null) {
							JOptionPane.showMessageDialog(owner, ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(refusal),
									getName().toString(), JOptionPane.ERROR_MESSAGE);
							continue;
						}
						ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet.class).updatePassword(user.getObjectID(),
								ownPassword ? com.calnolio.lisa.security.PasswordCoder.encode(java.nio.CharBuffer.wrap(currentPassword),
										bridge.getVirtualSocket().readSalt(bridge.getUser().getLoginName())) : null,
								com.calnolio.lisa.security.PasswordCoder.encode(java.nio.CharBuffer.wrap(newPassword), bridge.getVirtualSocket()
										.readSalt(ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(user.getNameData()))));
						// the user's detail panel, where shown, shows the password anew ("Kennwort ist abgelaufen" no longer ticked)
						Object shown = getUIContext() instanceof com.calnolio.lisa.applicationframe.context.DetailPanelContext
								? ((com.calnolio.lisa.applicationframe.context.DetailPanelContext<?>) getUIContext()).getCurrentExplorerNode() : null;
						if (shown instanceof IdentifiableView && ((IdentifiableView) shown).getObjectID() == user.getObjectID()) {
							((com.calnolio.lisa.applicationframe.context.DetailPanelContext<?>) getUIContext()).refreshDetailPanel();
						}
						return;
					} catch (ServerAccessException e) {
						ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
					} finally {
						java.util.Arrays.fill(currentPassword, '\0');
					}
				} finally {
					java.util.Arrays.fill(newPassword, '\0');
					java.util.Arrays.fill(repeated, '\0');
				}
			}
		}
	}

	/** Lets the logged-in user change his own password. */
	class ChangePasswordForCurrentUserAction extends ChangePasswordUserAction {

		public ChangePasswordForCurrentUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView currentUser) {
			super(uiContext, currentUser, null);
		}
	}

	/** Shows the basic properties of a node (its name and kind) and lets the user rename it. */
	class ShowBasicPropertiesUserAction extends RenameUserAction {

		private final boolean nameEditable;
		@NotNull
		private final Data<?> typeName;

		public ShowBasicPropertiesUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView view, @NotNull Data<?> typeName) {
			this(uiContext, view, true, false, typeName);
		}

		/**
		 * @param nameEditable whether the user may change the name; otherwise the properties are only shown
		 * @param symbolEditable whether the node type lets its symbol be chosen (the symbol is shown, not edited, here)
		 */
		public ShowBasicPropertiesUserAction(@Nullable UIContext uiContext, @NotNull IdentifiableView view, boolean nameEditable,
				boolean symbolEditable, @NotNull Data<?> typeName) {
			super(uiContext, view, UIText.DE("Eigenschaften..."));
			this.nameEditable = nameEditable;
			this.typeName = typeName;
			setSymbol(symbolEditable && view.getSymbol() != null ? view.getSymbol() : Symbol.PROPERTIES_16);
		}

		@Override
		protected void doExecute(ActionEvent event) {
			if (nameEditable) {
				super.doExecute(event);
			} else {
				JOptionPane.showMessageDialog(getUIContext() == null || getUIContext().getXWindow() == null ? null
						: getUIContext().getXWindow().getWindow(), "Name: " + getView().getName() + "\nTyp: " + typeName, getName().toString(),
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Shows the properties of a node in a tree section: its name (which may be changed if the
	 * user may edit the node) and kind. Node types with a properties dialog of their own name its
	 * generator; the basic properties are shown for them too.
	 */
	class ShowNodePropertiesUserAction extends ShowBasicPropertiesUserAction {

		@Nullable
		private final String propertiesDialogGeneratorJavaClassName;

		public ShowNodePropertiesUserAction(@Nullable UIContext uiContext,
				@Nullable com.calnolio.lisa.application.viewconfig.AppFrameViewConfig viewConfig, @NotNull IdentifiableView node,
				@Nullable String propertiesDialogGeneratorJavaClassName, boolean editable) {
			super(uiContext, node, editable, false, UIText.DE("Element"));
			this.propertiesDialogGeneratorJavaClassName = propertiesDialogGeneratorJavaClassName;
		}

		/** The generator of the node type's own properties dialog; null for none. */
		@Nullable
		public String getPropertiesDialogGeneratorJavaClassName() {
			return propertiesDialogGeneratorJavaClassName;
		}
	}

	/** Sorts the children of a node, or switches their alphabetical order on or off. */
	class SortChildrenUserAction<T extends IdentifiableView> extends ClientUserAction {

		@NotNull
		private final T parent;
		/** Whether the children are kept in alphabetical order now. */
		protected final boolean sortChildren;
		/** Whether the user may switch the alphabetical order on and off for the parent. */
		protected final boolean alwaysAlphabeticallySortingAvailable;
		@NotNull
		protected Comparator<? super T> comparator = Comparator.comparing(IdentifiableView::getName, String.CASE_INSENSITIVE_ORDER);

		public SortChildrenUserAction(@Nullable UIContext uiContext, @NotNull T parent, boolean sortChildren,
				boolean alwaysAlphabeticallySortingAvailable) {
			super(uiContext, UIText.DE("Sortieren"), Symbol.SORT_16);
			this.parent = parent;
			this.sortChildren = sortChildren;
			this.alwaysAlphabeticallySortingAvailable = alwaysAlphabeticallySortingAvailable;
		}

		@NotNull
		public T getParent() {
			return parent;
		}

		public void setComparator(@NotNull Comparator<? super T> comparator) {
			this.comparator = comparator;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void doExecute(ActionEvent event) {
			try {
				List<IdentifiableView> children = ServletAccess.get(TreeEditServlet.class).readChildrenList(parent.getObjectID());
				ResultMap<String> result = createSortChildrenDialog(parent)
						.setAlwaysAlphabeticallySortingActive(sortChildren, comparator)
						.setTitle(getName())
						.setElements(children)
						.show();
				if (result.wasDialogCanceled()) {
					return;
				}
				TreeEditServlet servlet = ServletAccess.get(TreeEditServlet.class);
				Boolean alphabetically = result.get("isAlwaysAlphabeticallySortingActive");
				if (alwaysAlphabeticallySortingAvailable && alphabetically != null) {
					servlet.updateSortChildrenAlphabetically(parent.getObjectID(), alphabetically);
					if (alphabetically) {
						return;
					}
				}
				servlet.executeWritingSortChildren(parent.getObjectID(), stripAll((List<T>) result.get("sortedChildren")));
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}

		/** The dialog in which the user orders the children. */
		protected SortingDialogCreator.Builder<T> createSortChildrenDialog(@NotNull T parent) throws ServerAccessException {
			return new SortingDialogCreator.Builder<T>()
					.setUiContext(getUIContext())
					.setAlwaysAlphabeticallySortingAvailable(alwaysAlphabeticallySortingAvailable);
		}

		/** The views without what subclasses add, as sent to the server. */
		@NotNull
		protected static List<IdentifiableView> stripAll(@Nullable List<? extends IdentifiableView> views) {
			List<IdentifiableView> stripped = new ArrayList<>();
			if (views != null) {
				for (IdentifiableView view : views) {
					stripped.add(view.strip());
				}
			}
			return stripped;
		}
	}

	/**
	 * Has the server write a backup of the model's database (the server keeps it in its backup
	 * folder), after the user confirmed.
	 */
	class BackupModelUserAction extends ClientUserAction {

		public BackupModelUserAction(@Nullable UIContext uiContext) {
			super(uiContext, UIText.DE("Modell sichern..."));
		}

		@Override
		protected void doExecute(ActionEvent event) throws ServerAccessException {
			Data<?> title = UIText.DE("Modell sichern");
			if (!LNOptionPane.showYesNoDialog(getUIContext() == null ? null : getUIContext().getXWindow(), title,
					UIText.DE("Soll eine Sicherung des Modells auf dem Server erstellt werden?"))) {
				return;
			}
			try {
				ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(),
						UIText.DE("Das Modell wird gesichert..."),
						() -> ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.MiscServlet.class)
								.executeReadingCreateSystemDatabaseBackup());
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), title, e);
				return;
			}
			LNOptionPane.showInformationMessage(getUIContext() == null ? null : getUIContext().getXWindow(), title,
					UIText.DE("Die Sicherung des Modells wurde erstellt."));
		}
	}

	/** Sets the application frame to one of the usual screen sizes, e.g. for screenshots or presentations. */
	class ResizeApplicationFrameUserAction extends ClientUserAction {

		private static final int[][] SIZES = {{1024, 768}, {1280, 720}, {1280, 800}, {1280, 1024}, {1366, 768}, {1440, 900},
				{1600, 900}, {1680, 1050}, {1920, 1080}, {1920, 1200}};

		@NotNull
		private final com.calnolio.lisa.applicationframe.UIContainer container;

		public ResizeApplicationFrameUserAction(@NotNull com.calnolio.lisa.applicationframe.UIContainer container) {
			super(container.getUIContext(), UIText.DE("Fenstergröße festlegen..."));
			this.container = container;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			java.awt.Window window = container.getXWindow() == null ? null : container.getXWindow().getWindow();
			if (window == null) {
				return;
			}
			String[] choices = new String[SIZES.length];
			for (int i = 0; i < SIZES.length; i++) {
				choices[i] = SIZES[i][0] + " x " + SIZES[i][1];
			}
			Object choice = JOptionPane.showInputDialog(window,
					ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(UIText.DE("Neue Größe des Fensters:")),
					ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(UIText.DE("Fenstergröße")),
					JOptionPane.PLAIN_MESSAGE, null, choices, window.getWidth() + " x " + window.getHeight());
			for (int i = 0; i < choices.length; i++) {
				if (choices[i].equals(choice)) {
					if (window instanceof java.awt.Frame) {
						((java.awt.Frame) window).setExtendedState(java.awt.Frame.NORMAL);
					}
					window.setSize(SIZES[i][0], SIZES[i][1]);
					window.validate();
					return;
				}
			}
		}
	}

	/**
	 * Switches single sign-on off for this model: the stored login token is forgotten, so the next
	 * start asks for the login again (and a new sign-on sets it up anew).
	 */
	class SingleSignOnUserAction extends ClientUserAction {

		public SingleSignOnUserAction(@Nullable UIContext uiContext) {
			super(uiContext, UIText.DE("Single Sign-On deaktivieren..."));
			setEnabled(com.calnolio.sarah.client.config.SarahModelClientConfig.getInstance().tokenProvider().token().isPresent());
		}

		@Override
		protected void doExecute(ActionEvent event) {
			com.calnolio.sarah.client.config.ClientTokenProvider provider =
					com.calnolio.sarah.client.config.SarahModelClientConfig.getInstance().tokenProvider();
			if (!provider.tokenCanBeDisabled()) {
				return;
			}
			if (LNOptionPane.showYesNoDialog(getUIContext() == null ? null : getUIContext().getXWindow(), UIText.DE("Single Sign-On"),
					UIText.DE("Soll Single Sign-On deaktiviert werden? Beim nächsten Start ist eine Anmeldung mit Benutzername und Passwort nötig."))) {
				provider.removeToken();
				setEnabled(false);
			}
		}
	}

	/**
	 * Opens the server administrator: its pages are served by the server the client is connected
	 * to, so the server's address is opened in the system browser.
	 */
	class StartSamUserAction extends ClientUserAction {

		public StartSamUserAction(@Nullable UIContext uiContext) {
			super(uiContext, UIText.DE("Server Administrator starten..."));
		}

		@Override
		protected void doExecute(ActionEvent event) {
			Data<?> title = UIText.DE("Server Administrator starten");
			String url = com.calnolio.sarah.client.config.SarahModelClientConfig.getInstance().getHttpHost().getURL();
			if (!java.awt.Desktop.isDesktopSupported() || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
				LNOptionPane.showErrorMessage(getUIContext() == null ? null : getUIContext().getXWindow(), title,
						UIText.GLOBAL("Es ist kein Browser verfügbar. Bitte öffnen Sie " + url + " von Hand."));
				return;
			}
			try {
				java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
			} catch (java.io.IOException | java.net.URISyntaxException e) {
				LNOptionPane.showErrorMessage(getUIContext() == null ? null : getUIContext().getXWindow(), title,
						UIText.GLOBAL(url + ": " + e.getMessage()));
			}
		}
	}

	/**
	 * Puts shortcuts that open the client on the current model (an internal link naming the
	 * model) on the desktop and into the start menu of the user (Windows internet shortcut files).
	 */
	class CreateShortcutsUserAction extends ClientUserAction {

		/** Whether the result is told only on failure. */
		private final boolean silent;

		public CreateShortcutsUserAction(@Nullable UIContext uiContext, boolean silent) {
			super(uiContext, UIText.DE("Verknüpfungen erstellen"));
			this.silent = silent;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			Data<?> title = UIText.DE("Verknüpfungen erstellen");
			Object parent = getUIContext() == null ? null : getUIContext().getXWindow();
			ln.imdb.string.ModelKey modelKey = com.calnolio.sarah.client.config.SarahModelClientConfig.getInstance().getModelKey();
			String link = InternalURL.createEmptyLnfcUri().withDatabase(modelKey).toString();
			String fileName = modelKey.toString().replaceAll("[\\\\/:*?\"<>|]", "_") + ".url";
			java.io.File home = new java.io.File(System.getProperty("user.home"));
			String appData = System.getenv("APPDATA");
			List<java.io.File> folders = new ArrayList<>();
			folders.add(new java.io.File(home, "Desktop"));
			if (appData != null) {
				folders.add(new java.io.File(appData, "Microsoft\\Windows\\Start Menu\\Programs"));
			}
			StringBuilder written = new StringBuilder();
			try {
				for (java.io.File folder : folders) {
					if (!folder.isDirectory()) {
						continue;
					}
					java.io.File file = new java.io.File(folder, fileName);
					java.nio.file.Files.write(file.toPath(), ("[InternetShortcut]\r\nURL=" + link + "\r\n")
							.getBytes(java.nio.charset.StandardCharsets.UTF_8));
					written.append('\n').append(file.getPath());
				}
			} catch (java.io.IOException e) {
				LNOptionPane.showErrorMessage(parent, title, UIText.GLOBAL(e.getMessage()));
				return;
			}
			if (written.length() == 0) {
				LNOptionPane.showErrorMessage(parent, title, UIText.DE("Es wurde kein Ordner für Verknüpfungen gefunden."));
			} else if (!silent) {
				LNOptionPane.showInformationMessage(parent, title, UIText.GLOBAL("Verknüpfungen erstellt:" + written));
			}
		}
	}

	/**
	 * Lets the user edit his contact details (e-mail address and phone number), which are values of
	 * his user object.
	 */
	class ConfigUserContactDetails extends ClientUserAction {

		private static final String[] KEYS = {com.calnolio.sarah.client.user.UserContactDetailsDPSectionTab.KEY_EMAIL,
				com.calnolio.sarah.client.user.UserContactDetailsDPSectionTab.KEY_PHONE};
		private static final String[] LABELS = {"E-Mail-Adresse:", "Telefon:"};

		@NotNull
		private final IdentifiableView user;

		public ConfigUserContactDetails(@Nullable UIContext uiContext, @NotNull IdentifiableView user) {
			super(uiContext, UIText.DE("Kontaktdaten bearbeiten..."));
			this.user = user;
		}

		@Override
		protected void doExecute(ActionEvent event) throws ServerAccessException {
			com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet servlet =
					ServletAccess.get(com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet.class);
			java.util.Map<String, Object> data = servlet.readPanelData(user.getObjectID());
			javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.GridLayout(0, 2, 6, 6));
			javax.swing.JTextField[] fields = new javax.swing.JTextField[KEYS.length];
			for (int i = 0; i < KEYS.length; i++) {
				Object value = data.get(KEYS[i]);
				fields[i] = new javax.swing.JTextField(value == null ? "" : value.toString(), 30);
				panel.add(new javax.swing.JLabel(LABELS[i]));
				panel.add(fields[i]);
			}
			java.awt.Window owner = getUIContext() == null || getUIContext().getXWindow() == null ? null : getUIContext().getXWindow().getWindow();
			if (JOptionPane.showConfirmDialog(owner, panel, getName().toString(), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
				return;
			}
			java.util.Map<String, Object> changed = new java.util.HashMap<>();
			for (int i = 0; i < KEYS.length; i++) {
				changed.put(KEYS[i], fields[i].getText().trim());
			}
			try {
				servlet.updateByPanelData(user.getObjectID(), changed);
			} catch (ServerAccessException e) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}
	}
}
