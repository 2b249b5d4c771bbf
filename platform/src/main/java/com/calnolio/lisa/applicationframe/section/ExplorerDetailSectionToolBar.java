package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.applicationframe.section.explorer.DefaultExplorerExpansionMenuController;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.toolbar.ToolBar;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.search.SearchProvider;
import com.calnolio.lisa.widgets.tabbedpane.PopupManager;

import java.beans.PropertyChangeListener;

import javax.swing.JToggleButton;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tool bar of an {@link ExplorerDetailSection}: a standard group with the expansion menu of the explorer, the
 * choice whether the root is shown, the button that shows and hides the detail panel, and the search field of the
 * search provider; subclasses add groups of their own with {@link #newGroup(Object)}. The tool bar passes changes of
 * the explorer's current node on to its own property listeners ({@link Explorer#SELECTED_NODE}).
 */
public class ExplorerDetailSectionToolBar extends ToolBar {

	/** What the standard group of the tool bar offers. */
	public static final class Configuration {

		private SearchProvider searchProvider;
		private Explorer.ExpansionMenuController expansionMenuController = new DefaultExplorerExpansionMenuController();
		private boolean showToggleRootButton;
		private boolean showDetailPanelButton = true;

		public Configuration setSearchprovider(@Nullable SearchProvider searchProvider) {
			this.searchProvider = searchProvider;
			return this;
		}

		public Configuration setExpansionMenuController(@Nullable Explorer.ExpansionMenuController controller) {
			this.expansionMenuController = controller;
			return this;
		}

		public Configuration setShowToggleRootButton(boolean show) {
			this.showToggleRootButton = show;
			return this;
		}

		public Configuration setShowDetailPanelButton(boolean show) {
			this.showDetailPanelButton = show;
			return this;
		}
	}

	/** A configuration with the expansion menu and the detail panel button, without search and root button. */
	@NotNull
	public static Configuration createDefaultToolBarConfiguration() {
		return new Configuration();
	}

	private final ExplorerDetailSection section;
	private final ToolBarGroup standardGroup = new ToolBarGroup(ExplorerDetailSectionToolBar.class);
	private final JToggleButton detailPanelButton = new JToggleButton();
	private final PropertyChangeListener selectionListener = e -> firePropertyChange(Explorer.SELECTED_NODE, e.getOldValue(),
			e.getNewValue());
	private boolean active;

	public ExplorerDetailSectionToolBar(@NotNull ExplorerDetailSection section) {
		this(section, createDefaultToolBarConfiguration());
	}

	public ExplorerDetailSectionToolBar(@NotNull ExplorerDetailSection section, @Nullable SearchProvider searchProvider) {
		this(section, createDefaultToolBarConfiguration().setSearchprovider(searchProvider));
	}

	public ExplorerDetailSectionToolBar(@NotNull ExplorerDetailSection section, @NotNull Configuration configuration) {
		this.section = section;
		if (configuration.expansionMenuController != null) {
			Explorer.ExpansionMenuController controller = configuration.expansionMenuController;
			LNButton expansionButton = LNButton.createToolbarButton(Text.NIL, Symbol.FOLDER_EXPANSION_CONTROL_16, UIText.DE("Ebenen"));
			expansionButton.addActionListener(e -> PopupManager.showPopup(
					controller.getUserActionList(getUIContext(), section.getExplorer().getTreeTable()), expansionButton, 0,
					expansionButton.getHeight(), false));
			standardGroup.add(expansionButton);
		}
		if (configuration.showToggleRootButton) {
			JToggleButton rootButton = new JToggleButton();
			rootButton.setToolTipText(DisplayText.of(UIText.DE("Wurzel anzeigen")));
			rootButton.setSelected(section.getExplorer().isRootVisible());
			rootButton.addActionListener(e -> section.getExplorer().setRootVisible(rootButton.isSelected()));
			rootButton.setIcon(ln.base_data.IconService.get().createIcon(Symbol.FOLDER_AS_ROOT_16));
			LNButton.showTextWithoutImage(rootButton);
			standardGroup.add(rootButton);
		}
		if (configuration.showDetailPanelButton) {
			detailPanelButton.setToolTipText(DisplayText.of(UIText.DE("Detailbereich anzeigen")));
			detailPanelButton.setIcon(ln.base_data.IconService.get().createIcon(getDetailPanelButtonOverlaySymbol()));
			LNButton.showTextWithoutImage(detailPanelButton);
			detailPanelButton.setSelected(section.isDetailPanelVisible());
			detailPanelButton.addActionListener(e -> section.setDetailPanelVisible(detailPanelButton.isSelected()));
			section.addVisibilityListener(() -> detailPanelButton.setSelected(section.isDetailPanelVisible()));
			standardGroup.add(detailPanelButton);
		}
		if (configuration.searchProvider != null) {
			standardGroup.addDefaultGap();
			standardGroup.add(configuration.searchProvider.createSearchComponent());
		}
		addGroup(standardGroup);
	}

	/** The symbol of the button that shows and hides the detail panel. */
	@NotNull
	protected Symbol getDetailPanelButtonOverlaySymbol() {
		return Symbol.NIL;
	}

	@NotNull
	/** Adds a button per action the factory creates, in the group with the key. */
	public void addUserActionsByFactory(@NotNull com.calnolio.lisa.useraction.UserActionFactory factory, @NotNull Object groupKey) {
		com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup group = getOrCreateToolBarGroup(groupKey);
		for (com.calnolio.lisa.useraction.UserAction action : factory.createUserActions(getUIContext())) {
			group.add(com.calnolio.lisa.widgets.LNButton.createToolbarButton(action));
		}
	}

	public ExplorerDetailSection getSection() {
		return section;
	}

	@NotNull
	public Explorer getExplorer() {
		return section.getExplorer();
	}

	@Nullable
	private UIContext uiContext;

	/** The context the actions of the tool bar run in; by default that of the section. */
	@NotNull
	public UIContext getUIContext() {
		return uiContext != null ? uiContext : section.getUIContext();
	}

	@NotNull
	public UIContext getUiContext() {
		return getUIContext();
	}

	/** Lets the actions of the tool bar run in another context (e.g. that of the explorer); null for the section's. */
	public void setUiContext(@Nullable UIContext uiContext) {
		this.uiContext = uiContext;
	}

	/** The node chosen in the explorer. */
	@Nullable
	public Object getCurrentExplorerNode() {
		return section.getExplorer().getCurrentExplorerNode();
	}

	/** The section is shown: the tool bar follows the explorer's current node. */
	public void activate() {
		if (!active) {
			active = true;
			section.getExplorer().getPropertyChangeFacade().addPropertyChangeListener(Explorer.SELECTED_NODE, selectionListener);
			detailPanelButton.setSelected(section.isDetailPanelVisible());
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			section.getExplorer().getPropertyChangeFacade().removePropertyChangeListener(Explorer.SELECTED_NODE, selectionListener);
		}
	}

	public boolean isActive() {
		return active;
	}

	/** Texts of data values for Swing tool tips. */
	private static final class DisplayText {

		static String of(ln.base_data.Data<?> data) {
			return ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(data);
		}
	}
}
