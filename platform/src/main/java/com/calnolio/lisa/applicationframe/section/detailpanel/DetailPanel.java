package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableSelection;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the sections for the object chosen in the explorer, one below the other, each with its
 * title and title components. A detail panel controller says which sections an object gets; each
 * section class is created once per object, models are shared between sections of the same model
 * class. The panel state controller switches between viewing and editing.
 */
public class DetailPanel extends JPanel implements ln.ui_x.XComponent {

	/** The window the panel is shown in; null while it is in none. */
	@Override
	public ln.ui_x.XWindow getXWindowOrNull() {
		return ln.ui_x.XWindow.ancestorOf(this);
	}


	private final List<DPSection> currentDPSections = new ArrayList<>();
	private final Map<Class<?>, DPSectionModel> currentModels = new LinkedHashMap<>();
	/** The title components of the shown sections, each asked once, so those placed in the titles are those activated. */
	private final Map<DPSection, DetailPanelTitleComponent[]> titleComponents = new java.util.IdentityHashMap<>();
	private final PanelStateController panelStateController = new PanelStateController(this);
	private final JPanel titleBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
	private final JPanel content = new JPanel(new BorderLayout());
	private final JButton closeButton = new JButton("\u00d7");
	private DetailPanelController detailPanelController;
	private DetailPanelContext<?> detailPanelContext;
	private boolean active;
	/** Whether the shown sections were built for a newly chosen object (as their models were configured). */
	private boolean selectionChanged;
	private ln.ui_x.XWindow ownerWindow;

	public DetailPanel() {
		super(new BorderLayout());
		titleBar.setOpaque(false);
		for (DetailPanelTitleComponent component : panelStateController.getTitleComponents()) {
			titleBar.add(component.getJComponent());
		}
		closeButton.setBorderPainted(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setVisible(false);
		closeButton.addActionListener(e -> setVisible(false));
		titleBar.add(closeButton);
		add(titleBar, BorderLayout.NORTH);
		add(content, BorderLayout.CENTER);
	}

	/**
	 * A detail panel working with the given context.
	 *
	 * @param window       the window the panel's questions to the user belong to; null for the panel's own window
	 * @param showTitleBar whether the bar with the edit controls is shown
	 */
	public DetailPanel(@org.jetbrains.annotations.Nullable ln.ui_x.XWindow window, DetailPanelContext<?> context, boolean showTitleBar) {
		this();
		this.ownerWindow = window;
		setDetailPanelContext(context);
		titleBar.setVisible(showTitleBar);
	}

	/** The component the questions to the user are shown over. */
	private java.awt.Component dialogParent() {
		return ownerWindow != null ? ownerWindow.getWindow() : this;
	}

	public void setDetailPanelController(DetailPanelController detailPanelController) {
		this.detailPanelController = detailPanelController;
	}

	public DetailPanelController getDetailPanelController() {
		return detailPanelController;
	}

	/** The context handed to the sections and their models. */
	public void setDetailPanelContext(DetailPanelContext<?> detailPanelContext) {
		this.detailPanelContext = detailPanelContext;
	}

	public DetailPanelContext<?> getDetailPanelContext() {
		return detailPanelContext;
	}

	@NotNull
	public PanelStateController getPanelStateController() {
		return panelStateController;
	}

	@NotNull
	public List<DPSection> getCurrentDPSections() {
		return Collections.unmodifiableList(currentDPSections);
	}

	/** The models of the shown sections, each once. */
	@NotNull
	List<DPSectionModel> getCurrentModels() {
		return new ArrayList<>(currentModels.values());
	}

	/** Shows the given, already set up sections instead of the current ones. */
	public void setCurrentDPSections(@NotNull List<? extends DPSection> sections) {
		removeSections();
		currentDPSections.addAll(sections);
		for (DPSection section : sections) {
			currentModels.putIfAbsent(section.getDPSectionModel().getClass(), section.getDPSectionModel());
		}
		layoutSections();
		if (active) {
			activateSections();
		}
	}

	public void setCloseButtonVisible(boolean visible) {
		closeButton.setVisible(visible);
	}

	/**
	 * Called before another object is chosen: pending changes are saved or dropped, as the user
	 * says.
	 */
	public void explorerNodeWillChange() {
		if (panelStateController.isEditing()) {
			int answer = JOptionPane.showConfirmDialog(dialogParent(), "Sollen die Änderungen gespeichert werden?", "Änderungen",
					JOptionPane.YES_NO_OPTION);
			if (answer != JOptionPane.YES_OPTION || !panelStateController.commitChanges()) {
				panelStateController.abortChanges();
			}
		}
	}

	/**
	 * Ends the editing of the shown object: the user saves or drops the pending changes, or chooses to keep editing.
	 *
	 * @throws com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException if the user keeps editing (or the
	 *         changes couldn't be saved)
	 */
	public void stopEditing() throws com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException {
		if (!panelStateController.isEditing() || panelStateController.isEnding()) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(dialogParent(), "Sollen die Änderungen gespeichert werden?", "Änderungen",
				JOptionPane.YES_NO_CANCEL_OPTION);
		if (answer == JOptionPane.YES_OPTION) {
			if (!panelStateController.commitChanges()) {
				throw new com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException();
			}
		} else if (answer == JOptionPane.NO_OPTION) {
			panelStateController.abortChanges();
		} else {
			throw new com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException();
		}
	}

	/** Builds the sections for the object now chosen in the explorer. */
	public void explorerNodeChanged() {
		buildSections(true);
	}

	/** Loads the data of the shown object anew; the same tabs stay chosen. */
	public void refreshDetailPanel() {
		buildSectionsKeepingTabs(false, Map.of());
	}

	/** Called when the section this panel belongs to is shown. */
	public void sectionSelected() {
		if (!active) {
			active = true;
			activateSections();
		}
	}

	/** Called when the section this panel belongs to is hidden. */
	public void sectionDeselected() {
		if (active) {
			active = false;
			deactivateSections();
		}
	}

	public void requestFocusForCurrentDPSection() {
		if (!currentDPSections.isEmpty()) {
			currentDPSections.get(0).requestFocusInWindow();
		}
	}

	/** Drops the sections; the panel is not used any more. */
	public void destroy() {
		sectionDeselected();
		removeSections();
	}

	/**
	 * Builds the sections anew on models that read the object's data again, configured as the shown ones were; each new
	 * model takes over what the model it replaces holds locked.
	 *
	 * @return false when the data couldn't be read (the shown sections and their locks stay)
	 */
	boolean reloadSections() {
		Map<Class<?>, DPSectionModel> models = new LinkedHashMap<>();
		try {
			for (Map.Entry<Class<?>, DPSectionModel> entry : currentModels.entrySet()) {
				// a reload of the same object, as the controller is told
				DPSectionModel model = newModel(entry.getValue().getClass(), false);
				// taken first by a section of the class that shows it, as createSection hands it (a section that creates an object sets its mode)
				for (DPSection section : currentDPSections) {
					if (section.getDPSectionModel() == entry.getValue()) {
						section.getClass().getDeclaredConstructor().newInstance().setDPSectionModelAndContext(model, detailPanelContext);
						break;
					}
				}
				model.loadData();
				models.put(entry.getKey(), model);
			}
		} catch (LoadDataException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Laden", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("the model can't be created", e);
		}
		currentModels.forEach((key, model) -> model.handOverLock(models.get(key)));
		buildSectionsKeepingTabs(selectionChanged, models);
		return true;
	}

	/** Builds the sections as buildSections does and chooses the tabs that were chosen again. */
	private void buildSectionsKeepingTabs(boolean selectionChanged, Map<Class<?>, DPSectionModel> models) {
		List<String> tabs = new ArrayList<>();
		List<LNTableSelection> rows = new ArrayList<>();
		chosenTabs(content, tabs, rows);
		buildSections(selectionChanged, models);
		chooseTabs(content, tabs.iterator(), rows.iterator());
	}

	/**
	 * Adds the title of the chosen tab of each tabbed pane in the container, in their order (by title, since a tab
	 * may show only once its data is loaded), and the selection of each table.
	 */
	private static void chosenTabs(java.awt.Container container, List<String> tabs, List<LNTableSelection> rows) {
		for (Component child : container.getComponents()) {
			if (child instanceof LNTable) {
				rows.add(((LNTable) child).getSelectionModel().getSelection());
			}
			if (child instanceof JTabbedPane) {
				JTabbedPane pane = (JTabbedPane) child;
				tabs.add(pane.getSelectedIndex() < 0 ? null : pane.getTitleAt(pane.getSelectedIndex()));
			}
			if (child instanceof java.awt.Container) {
				chosenTabs((java.awt.Container) child, tabs, rows);
			}
		}
	}

	/**
	 * Chooses the tabs of the tabbed panes and the rows of the tables in the container again, in their order, so the
	 * rebuilt sections show what was shown (e.g. the category chosen in a list beside its fields).
	 */
	private static void chooseTabs(java.awt.Container container, java.util.Iterator<String> tabs, java.util.Iterator<LNTableSelection> rows) {
		for (Component child : container.getComponents()) {
			if (child instanceof LNTable && rows.hasNext()) {
				LNTableSelection row = rows.next();
				LNTable table = (LNTable) child;
				if (!row.isEmpty() && table.getModel() != null && row.getFocusedCell() != null && row.getFocusedCell().getRow() < table.getModel().getRowCount()) {
					table.getSelectionModel().setSelection(row, true, true);
				}
			}
			if (child instanceof JTabbedPane && tabs.hasNext()) {
				String title = tabs.next();
				int tab = title == null ? -1 : ((JTabbedPane) child).indexOfTab(title);
				if (tab >= 0) {
					((JTabbedPane) child).setSelectedIndex(tab);
				}
			}
			if (child instanceof java.awt.Container) {
				chooseTabs((java.awt.Container) child, tabs, rows);
			}
		}
	}

	private void buildSections(boolean selectionChanged) {
		buildSections(selectionChanged, Map.of());
	}

	/** @param models the models to build the sections on, by their key; the others are created and loaded */
	private void buildSections(boolean selectionChanged, Map<Class<?>, DPSectionModel> models) {
		Object node = detailPanelContext == null ? null : detailPanelContext.getCurrentExplorerNode();
		List<Class<? extends DPSection>> classes = detailPanelController == null || node == null ? null
				: detailPanelController.getCurrentDPSectionClassList(node);
		removeSections();
		this.selectionChanged = selectionChanged;
		currentModels.putAll(models);
		if (classes != null) {
			for (Class<? extends DPSection> sectionClass : classes) {
				DPSection section = createSection(sectionClass, selectionChanged);
				if (section != null) {
					currentDPSections.add(section);
				}
			}
		}
		if (active) {
			activateSections();
		}
		// the shown sections stay until the new ones show their values (a dialog a tab packs keeps its size)
		layoutSections();
		panelStateController.updateActions();
	}

	private DPSection createSection(Class<? extends DPSection> sectionClass, boolean selectionChanged) {
		try {
			DPSection section = sectionClass.getDeclaredConstructor().newInstance();
			Class<? extends DPSectionModel> modelClass = section.getDPSectionModelClass() == null ? null
					: section.getDPSectionModelClass().asSubclass(DPSectionModel.class);
			Class<?> key = modelClass == null ? MapDPSectionModel.class : modelClass;
			DPSectionModel model = currentModels.get(key);
			boolean load = model == null;
			if (load) {
				model = newModel(modelClass == null ? MapDPSectionModel.class : modelClass, selectionChanged);
			}
			section.setDPSectionModelAndContext(model, detailPanelContext);
			if (load) {
				// once the section has taken its model (a section that creates an object sets its model's mode there)
				model.loadData();
				currentModels.put(key, model);
			}
			section.initDPSection();
			return section;
		} catch (LoadDataException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Laden", JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("the section can't be created: " + sectionClass.getName(), e);
		}
	}

	/** A model of the class for the shown object, its data not loaded yet. */
	private DPSectionModel newModel(Class<? extends DPSectionModel> modelClass, boolean selectionChanged)
			throws ReflectiveOperationException {
		DPSectionModel model = modelClass.getDeclaredConstructor().newInstance();
		model.setContext(detailPanelContext);
		if (detailPanelController != null) {
			detailPanelController.configureDPSectionModel(model, selectionChanged);
		}
		return model;
	}

	private void removeSections() {
		if (active) {
			deactivateSections();
		}
		currentDPSections.clear();
		currentModels.clear();
		titleComponents.clear();
	}

	/** The title components of the shown section, as its title shows them. */
	DetailPanelTitleComponent[] getTitleComponents(DPSection section) {
		return titleComponents.computeIfAbsent(section, DPSection::getTitleComponents);
	}

	private void activateSections() {
		for (DPSectionModel model : currentModels.values()) {
			model.activate();
		}
		for (DPSection section : currentDPSections) {
			Map<Component, java.awt.Rectangle> bounds = new LinkedHashMap<>();
			if (section.getWidth() == 0) {
				// a section not laid out yet is laid out at its preferred size first, as a form may keep its fields' heights (a
				// feature's Release and Status); once it is active its components get their bounds back, but for those whose
				// preferred size it set, as a wrapping text area asks for the width it was last given (a company's
				// Unternehmenszweck, which would widen its Land and PLZ)
				bounds.put(section, section.getBounds());
				section.setSize(section.getPreferredSize());
				layOut(section, bounds);
			}
			section.activate();
			// once its values are shown (a tab's listener may write back what its fields hold)
			section.setUsableComponents(panelStateController.isEditing());
			bounds.forEach((component, before) -> {
				if (!component.isPreferredSizeSet()) {
					component.setBounds(before);
				}
			});
			for (DetailPanelTitleComponent component : getTitleComponents(section)) {
				component.activate();
			}
		}
	}

	/**
	 * Lays the container's components out within it, and theirs within them, as the container's validation does, keeping
	 * their bounds before; a split pane is left to its first layout in the window, which places its divider once (and tells
	 * its listeners, e.g. an assignment table's, which keep it in the view settings).
	 */
	private static void layOut(java.awt.Container container, Map<Component, java.awt.Rectangle> bounds) {
		for (Component child : container.getComponents()) {
			bounds.put(child, child.getBounds());
		}
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof java.awt.Container && !(child instanceof JSplitPane)) {
				layOut((java.awt.Container) child, bounds);
			}
		}
	}

	private void deactivateSections() {
		for (DPSection section : currentDPSections) {
			for (DetailPanelTitleComponent component : getTitleComponents(section)) {
				component.deactivate();
			}
			section.deactivate();
		}
		for (DPSectionModel model : currentModels.values()) {
			model.deactivate();
		}
	}

	/** One section that doesn't scroll fills the panel; otherwise the sections scroll together. Each title is read anew. */
	void layoutSections() {
		content.removeAll();
		if (currentDPSections.size() == 1 && currentDPSections.get(0) instanceof NonScrollingDPSection) {
			JScrollPane sideways = new JScrollPane(new SidewaysView(withTitle(currentDPSections.get(0)), true), JScrollPane.VERTICAL_SCROLLBAR_NEVER,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED) {
				private static final long serialVersionUID = 1L;

				// the section is laid out again with the panel, as without this scroll pane
				@Override
				public boolean isValidateRoot() {
					return false;
				}
			};
			sideways.setBorder(null);
			content.add(sideways, BorderLayout.CENTER);
		} else if (!currentDPSections.isEmpty()) {
			JPanel stack = new JPanel();
			stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
			for (DPSection section : currentDPSections) {
				stack.add(withTitle(section));
				stack.add(Box.createVerticalStrut(8));
			}
			JScrollPane scroll = new JScrollPane(new SidewaysView(stack, false));
			scroll.setBorder(null);
			content.add(scroll, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	private Component withTitle(DPSection section) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(false);
		String title = DisplayDataFormatContextManager.toDisplayString(section.getTitle());
		if (!title.isEmpty()) {
			JLabel label = new JLabel(title);
			label.setFont(label.getFont().deriveFont(java.awt.Font.BOLD));
			header.add(label, BorderLayout.WEST);
		}
		DetailPanelTitleComponent[] components = getTitleComponents(section);
		if (components.length > 0) {
			JPanel tools = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
			tools.setOpaque(false);
			DetailPanelTitleComponent[] sorted = components.clone();
			Arrays.sort(sorted, Comparator.comparing(c -> c.getSortKey() == null ? "" : c.getSortKey()));
			for (DetailPanelTitleComponent component : sorted) {
				tools.add(component.getJComponent());
			}
			header.add(tools, BorderLayout.EAST);
		}
		header.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		panel.add(header, BorderLayout.NORTH);
		panel.add(section, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * A section that doesn't scroll, kept to the panel's size, or sections stacked, kept to the panel's width (e.g. a
	 * development feature's team overview) and, where shorter, to its height (e.g. a report below its form); where the
	 * panel is narrower than their minimum width (e.g. an employee form's labels beside each other) they keep that width
	 * and scroll sideways.
	 */
	private static final class SidewaysView extends JPanel implements javax.swing.Scrollable {

		private static final long serialVersionUID = 1L;

		private final boolean fillsHeight;

		SidewaysView(Component section, boolean fillsHeight) {
			super(new BorderLayout());
			this.fillsHeight = fillsHeight;
			setOpaque(false);
			add(section, BorderLayout.CENTER);
		}

		@Override
		public java.awt.Dimension getPreferredSize() {
			return new java.awt.Dimension(getMinimumSize().width, super.getPreferredSize().height);
		}

		@Override
		public java.awt.Dimension getPreferredScrollableViewportSize() {
			return super.getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
			return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			return getParent().getWidth() >= getMinimumSize().width;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return fillsHeight || getParent().getHeight() > getPreferredSize().height;
		}
	}

	/** The model of sections that name no model class: values kept in memory, nothing to load or store. */
	private static final class MapDPSectionModel extends AbstractDPSectionModel {
		@Override
		public void loadData() {
		}

		@Override
		protected boolean doCommitChanges() {
			return true;
		}

		@Override
		protected void doAbortChanges() {
		}
	}
}
