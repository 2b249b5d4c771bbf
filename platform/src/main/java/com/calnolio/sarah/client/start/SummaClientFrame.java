package com.calnolio.sarah.client.start;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.ModelLocaleAdminSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.AbstractUIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.menu.LNMenuController;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfoService;
import com.calnolio.sarah.client.viewconfig.SarahAppFrameViewConfig;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The client's main window: the workspace tree read from the server on the left, the sections of
 * the chosen node on the right: a workspace element's section built by its section generator, for
 * other nodes the detail panel sections the server's TreeServlet names. The
 * node types are those the {@link NodeMetaInfoService}s on the class path describe; a node whose
 * type needs a licence module the server's licence lacks gets no sections.
 */
public final class SummaClientFrame extends JFrame implements UIContainer {

	private static final long serialVersionUID = 1L;

	private final SectionManager sectionManager = new SectionManager();
	private final FrameContext context = new FrameContext();
	private final DetailPanel detailPanel = new DetailPanel();
	private final JTree tree = new JTree(new WorkspaceTreeModel(null));
	private final JLabel status = new JLabel(" ") {
		@Override
		public void setText(String text) {
			// a message of several lines (a refusal listing what is missing) shows them as lines, as its dialogs do
			super.setText(text == null || text.indexOf('\n') < 0 ? text
					: "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>");
		}
	};
	private final JPanel statusBar = new JPanel(new BorderLayout());
	private JMenu extrasMenu;
	private final JPanel content = new JPanel(new BorderLayout());
	private transient Section currentSection;
	private final List<Class<? extends DPSection>> sectionClasses = new ArrayList<>();
	private transient TreeDataNode currentNode;
	private transient DefaultExplorerDetailSectionDialogCreator financialConfigDialog;
	private final transient AppFrameViewConfig viewConfig = ServiceLoader.load(SarahAppFrameViewConfig.class,
			SummaClientFrame.class.getClassLoader()).findFirst().orElse(null);

	public SummaClientFrame(@NotNull URI server) {
		super("Summa - " + server);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				detailPanel.destroy();
				ServerConnection.close();
				System.exit(0);
			}
		});
		detailPanel.setDetailPanelContext(context);
		detailPanel.setDetailPanelController(new AbstractDetailPanelController() {
			@Override
			public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
				return new ArrayList<>(sectionClasses);
			}
		});
		tree.setRootVisible(true);
		tree.setCellRenderer(new NodeRenderer());
		tree.addTreeSelectionListener(e -> {
			TreePath path = e.getNewLeadSelectionPath();
			if (path != null && path.getLastPathComponent() != currentNode) {
				select((TreeDataNode) path.getLastPathComponent());
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), content);
		content.add(new JScrollPane(detailPanel), BorderLayout.CENTER);
		split.setDividerLocation(320);
		getContentPane().add(split, BorderLayout.CENTER);
		statusBar.add(status, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		ServiceLoader.load(SummaClientFrameService.class, SummaClientFrame.class.getClassLoader()).findFirst()
				.ifPresent(this::installFrameService);
		setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
		// the application window keeps the size it has: a panel in it that packs its window lays it out again
		getRootPane().putClientProperty(XWindow.class, new XWindow() {
			@Override
			public Window getWindow() {
				return SummaClientFrame.this;
			}

			@Override
			public void pack() {
				validate();
			}
		});
		installUIController(server);
		sectionManager.setSectionOpener(this::openSection);
		loadTree();
	}

	/** Selects the workspace node whose section has the key, which shows its section; false if the tree has none. */
	private boolean openSection(@NotNull String key) {
		Object root = tree.getModel().getRoot();
		TreePath path = root == null ? null : findSection(new TreePath(root), key);
		if (path == null) {
			return false;
		}
		if (path.equals(tree.getSelectionPath())) {
			select((TreeDataNode) path.getLastPathComponent()); // selecting it again tells no listener
		} else {
			tree.setSelectionPath(path);
		}
		tree.scrollPathToVisible(path);
		return true;
	}

	@Nullable
	private TreePath findSection(@NotNull TreePath path, @NotNull String key) {
		Object node = path.getLastPathComponent();
		if (node instanceof WorkspaceElementTreeDataNode && ((WorkspaceElementTreeDataNode) node).getSectionClass() != null
				&& key.equals(((WorkspaceElementTreeDataNode) node).getSectionClass().getKey())) {
			return path;
		}
		for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
			TreePath found = findSection(path.pathByAddingChild(tree.getModel().getChild(node, i)), key);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Adds the Extras menu, filled anew from the client part's controller each time it opens, the actions offered at all
	 * times beside it (their shortcuts work in the whole window), and the state buttons in a line of their own under the
	 * status text. The menu's entries refer to the current section, so it is enabled while
	 * one is shown.
	 */
	private void installFrameService(@NotNull SummaClientFrameService service) {
		LNMenuController controller = service.createExtrasMenuController(this);
		extrasMenu = new JMenu("Extras");
		extrasMenu.setEnabled(false);
		extrasMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				extrasMenu.removeAll();
				for (Component item : controller.getUserActionList().createMenu().getMenuComponents()) {
					extrasMenu.add(item);
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// the entries are built anew when the menu opens again
			}

			@Override
			public void menuCanceled(MenuEvent e) {
				// see menuDeselected
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(extrasMenu);
		for (UserAction action : service.createFrameUserActions(this)) {
			JMenuItem item = new JMenuItem(action);
			item.setMaximumSize(item.getPreferredSize());
			menuBar.add(item);
			if (action.getAccelerator() != null) {
				getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(action.getAccelerator().getKeyStroke(), action);
				getRootPane().getActionMap().put(action, action);
			}
		}
		setJMenuBar(menuBar);
		statusBar.add(service.createStateViewComponent(this), BorderLayout.SOUTH);
	}

	/**
	 * Installs the client's UI controller with this frame as the current one. The user's view settings are of the
	 * type the client part names as UserViewConfig service; no servlet carries them, so they are kept in a file in
	 * the user's home directory, per server and login.
	 */
	@SuppressWarnings("unchecked")
	private void installUIController(@NotNull URI server) {
		UserViewConfig config = ServiceLoader.load(UserViewConfig.class, SummaClientFrame.class.getClassLoader()).findFirst()
				.orElseGet(UserViewConfig::new);
		Path file = Path.of(System.getProperty("user.home"), ".summa",
				(server.getHost() + "_" + server.getPort() + "_" + SarahAccessBridge.getInstance().getUserName()).replaceAll("[^\\w.-]", "_") + ".viewconfig");
		if (Files.isReadable(file)) {
			try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
				config.loadFromPersistent((Map<String, Object>) in.readObject());
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				ln.base_log.Logger.warning(e);
			}
		}
		UIController controller = new UIController(config, stored -> {
			try {
				Files.createDirectories(file.getParent());
				try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
					out.writeObject(new HashMap<>(stored));
				}
			} catch (IOException e) {
				ln.base_log.Logger.warning(e);
			}
		});
		UIController.install(controller);
		controller.setCurrentUIContainer(this);
	}

	/** Reads the workspace tree from the server and keeps the view up to date with its changes. */
	private void loadTree() {
		int types = 0;
		for (NodeMetaInfoService service : ServiceLoader.load(NodeMetaInfoService.class, NodeMetaInfo.class.getClassLoader())) {
			types += service.getNodeMetaInfos().size();
		}
		status.setText("Lese den Arbeitsbereich (" + types + " Knotentypen) ...");
		new SwingWorker<TreeDataModel, Void>() {
			@Override
			protected TreeDataModel doInBackground() {
				return DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			}

			@Override
			protected void done() {
				try {
					showWorkspaceTree(tree, get());
					status.setText("Angemeldet als " + SarahAccessBridge.getInstance().getUserName());
				} catch (Exception e) {
					status.setText("Der Arbeitsbereich konnte nicht gelesen werden: " + rootCause(e));
				}
			}
		}.execute();
	}

	/**
	 * Shows the workspace tree and each change of it. A new tree model folds the tree and drops its selection, so the
	 * folders open before and the selected node are opened and selected again (their nodes are equal by object ID);
	 * selecting the same node again doesn't load its section anew.
	 */
	static void showWorkspaceTree(@NotNull JTree tree, @NotNull TreeDataModel model) {
		tree.setModel(new WorkspaceTreeModel(model.getRoot()));
		DataModelAccess.addDataModelListener(model, event -> SwingUtilities.invokeLater(() -> {
			Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(tree.getModel().getRoot()));
			TreePath selected = tree.getSelectionPath();
			tree.setModel(new WorkspaceTreeModel(model.getRoot()));
			while (expanded != null && expanded.hasMoreElements()) {
				tree.expandPath(expanded.nextElement());
			}
			tree.setSelectionPath(selected);
		}));
	}

	/** Asks the server for the sections of the node, then shows them. */
	private void select(@NotNull TreeDataNode node) {
		detailPanel.explorerNodeWillChange();
		currentNode = node;
		NodeMetaInfo info = node.getNodeID() == null ? null : NodeMetaInfo.getNodeMetaInfo(node.getNodeID());
		LicenseModule module = info == null ? null : info.getLicenseModule();
		SectionClass sectionClass = node instanceof WorkspaceElementTreeDataNode ? ((WorkspaceElementTreeDataNode) node).getSectionClass() : null;
		if (sectionClass != null && sectionClass.getGeneratorClassName() != null) {
			showSection(node, sectionClass, module);
			return;
		}
		new SwingWorker<List<Class<? extends DPSection>>, Void>() {
			@Override
			protected List<Class<? extends DPSection>> doInBackground() throws Exception {
				if (module != null && !SarahAccessBridge.getInstance().getLicense().hasModule(module)) {
					throw new IllegalStateException("Das Modul " + module + " ist nicht lizenziert.");
				}
				DPSectionJavaClassNameInfo names = ServletAccess.get(TreeServlet.class).readDPSectionJavaClassNames(node.getObjectID());
				List<Class<? extends DPSection>> classes = new ArrayList<>();
				if (names != null) {
					for (String name : names.getClassNames()) {
						classes.add(Class.forName(name, true, SummaClientFrame.class.getClassLoader()).asSubclass(DPSection.class));
					}
				}
				return classes;
			}

			@Override
			protected void done() {
				if (currentNode != node) {
					return;
				}
				sectionClasses.clear();
				try {
					sectionClasses.addAll(get());
					status.setText(node.getName() + ": " + sectionClasses.size() + " Bereich(e)");
				} catch (Exception e) {
					status.setText(node.getName() + ": " + rootCause(e));
				}
				showContent(new JScrollPane(detailPanel), null);
				detailPanel.explorerNodeChanged();
				detailPanel.sectionSelected();
				detailPanel.revalidate();
				detailPanel.repaint();
			}
		}.execute();
	}

	/** Builds the section of a workspace element with the generator its section class names. */
	private void showSection(@NotNull TreeDataNode node, @NotNull SectionClass sectionClass, @Nullable LicenseModule module) {
		try {
			if (module != null && !SarahAccessBridge.getInstance().getLicense().hasModule(module)) {
				throw new IllegalStateException("Das Modul " + module + " ist nicht lizenziert.");
			}
			if (!sectionClass.isAccessable()) {
				throw new IllegalStateException("Der Bereich darf nicht geöffnet werden.");
			}
			SectionGenerator generator = Class.forName(sectionClass.getGeneratorClassName(), true, SummaClientFrame.class.getClassLoader())
					.asSubclass(SectionGenerator.class).getDeclaredConstructor().newInstance();
			sectionManager.registerSectionClass(sectionClass);
			Section section = sectionManager.getSection(sectionClass.getKey());
			if (section == null) {
				section = generator.generate(new SectionGeneratorConfig(getXWindow(), this, getAppFrameViewConfig()), sectionClass);
				if (sectionClass instanceof ModelLocaleAdminSectionClass && section instanceof ExplorerDetailSection) {
					// a section not enabled (e.g. for want of the licence its actions need) is only shown
					((ExplorerDetailSection) section).getExplorer().getTreeTable()
							.setActionsEnabled(((ModelLocaleAdminSectionClass) sectionClass).isEnabled());
				}
				sectionManager.addSection(section);
			}
			showContent(section, section);
			status.setText(node.getName());
		} catch (Exception | LinkageError e) {
			ln.base_log.Logger.warning(e);
			showContent(new JScrollPane(detailPanel), null);
			status.setText(node.getName() + ": " + rootCause(e));
		}
	}

	/** Puts the component on the right, telling the sections shown before and now (and the section manager and Extras menu). */
	private void showContent(@NotNull Component component, @Nullable Section section) {
		sectionManager.setCurrentSection(section);
		if (extrasMenu != null) {
			extrasMenu.setEnabled(section != null);
		}
		if (currentSection != null && currentSection != section) {
			currentSection.deselected();
		} else if (currentSection == null && section != null) {
			detailPanel.sectionDeselected();
		}
		content.removeAll();
		content.add(component, BorderLayout.CENTER);
		if (section != null && section != currentSection) {
			section.selected();
		}
		currentSection = section;
		content.revalidate();
		content.repaint();
	}

	private static String rootCause(Throwable e) {
		Throwable cause = e;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause.getMessage() == null ? cause.toString() : cause.getMessage();
	}

	@NotNull
	@Override
	public SectionManager getSectionManager() {
		return sectionManager;
	}

	@Override
	public UIContext getUIContext() {
		return context;
	}

	@Override
	public XWindow getXWindow() {
		return XWindow.of(this);
	}

	/** The view settings the client part registers (kept for this run of the client); null where none is registered. */
	@Override
	public AppFrameViewConfig getAppFrameViewConfig() {
		return viewConfig;
	}

	@Override
	public Optional<DefaultExplorerDetailSectionDialogCreator> getFinancialConfigDialog() {
		return Optional.ofNullable(financialConfigDialog);
	}

	@Override
	public void setFinancialConfigDialog(@Nullable DefaultExplorerDetailSectionDialogCreator dialog) {
		this.financialConfigDialog = dialog;
	}

	/** The context of the detail panel: the node chosen in the tree. */
	private final class FrameContext extends AbstractUIContext implements DetailPanelContext<TreeDataNode> {

		@Override
		public UIContainer getUiContainer() {
			return SummaClientFrame.this;
		}

		@Override
		public XWindow getXWindow() {
			return SummaClientFrame.this.getXWindow();
		}

		@Override
		public AppFrameViewConfig getAppFrameViewConfig() {
			return SummaClientFrame.this.getAppFrameViewConfig();
		}

		@Override
		public TreeDataNode getCurrentExplorerNode() {
			return currentNode;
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
			dpSection.scrollRectToVisible(new Rectangle(0, 0, dpSection.getWidth(), dpSection.getHeight()));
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
	}

	/** The workspace tree as a Swing tree model. */
	private static final class WorkspaceTreeModel implements TreeModel {

		private final TreeDataNode root;

		WorkspaceTreeModel(@Nullable TreeDataNode root) {
			this.root = root;
		}

		@Override
		public Object getRoot() {
			return root;
		}

		@Override
		public Object getChild(Object parent, int index) {
			return ((TreeDataNode) parent).getChild(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((TreeDataNode) parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			return ((TreeDataNode) node).getChildCount() == 0;
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			throw new IllegalStateException("the workspace tree is changed through the server only");
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			// the model is replaced as a whole when the server reports a change
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			// see addTreeModelListener
		}
	}

	/** Shows a node with its name and the name of its node type. */
	private static final class NodeRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			String text = "";
			if (value instanceof TreeDataNode) {
				TreeDataNode node = (TreeDataNode) value;
				NodeMetaInfo info = node.getNodeID() == null ? null : NodeMetaInfo.getNodeMetaInfo(node.getNodeID());
				text = info == null ? node.getName() : node.getName() + " (" + DisplayDataFormatContextManager.toDisplayString(info.getTypeName()) + ")";
			}
			return super.getTreeCellRendererComponent(tree, text, selected, expanded, leaf, row, hasFocus);
		}
	}
}
