/*
 * Shows and edits one counter booking rules container, held in a section model under a string key.
 * A collapsible general form holds a type selector and add/remove time period links, and a content
 * panel below it holds a detail panel created for the container's type. The object is configured
 * with model, key, context and value type, lays itself out once, fills the form in rebuildUI, and
 * wires its listeners in activate and removes them in deactivate. A vetoable change of the key
 * clears the old panel, the following property change builds a new one, and picking another type
 * writes a fresh empty container under the key.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.SwingXComponent;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.misc.CounterBookingChangeEventDetailPanelTitleComponent;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_log.Logger;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI components for a single CounterBookingRules of either type.
 */
public class CounterBookingRulesDetailSection extends JComponent implements SwingXComponent {

	/**
	 * Collapsible upper form holding the type selector and tab links; its usable state is copied
	 * onto each new detail panel.
	 */
	private final FormPanel formPanel;
	private final DefaultLNComboBoxModel comboBoxModel = new DefaultLNComboBoxModel();
	private final ListSelectionField typeSelector = new ListSelectionField(comboBoxModel);
	private final LNLabel actionLabel = LNLabel.createCaption(UIText.DE("Aktionen:"));
	private final LNHyperlink addTabLink = new LNHyperlink(UIText.DE("Zeitraum hinzufügen"));
	private final LNHyperlink removeTabLink = new LNHyperlink(UIText.DE("Zeitraum löschen"));
	private final LNPanel contentPanel = new LNPanel();
	/**
	 * Detail panels created by showDetailPanel, keyed by their type's detail section class, so a
	 * newer panel of the same class replaces the entry; deactivate hides and clears them all.
	 */
	private final Map<Class, CounterBookingRulesDetailPanel> panelsByClass = new HashMap<Class, CounterBookingRulesDetailPanel>();

	/**
	 * Panel for the container currently under key; null before the first change or after creating
	 * a panel failed.
	 */
	private CounterBookingRulesDetailPanel currentPanel;
	/**
	 * True only between activate and deactivate; it decides whether a newly shown panel is
	 * activated and whether the combo box is synced.
	 */
	private boolean active;

	private DPSectionModel model;
	private DetailPanelContext context;
	/**
	 * Model property name of the container edited here; an AccountTypeChanged event can replace
	 * it.
	 */
	private String key;
	private CounterBookingContainerValueType valueType;

	@NotNull
	private final LNPanel parentPanel;

	@SuppressWarnings("unused")
	CounterBookingRulesDetailSection(@NotNull LNPanel parentPanel, @NotNull Usable.Callback callback) {
		// Leaves model, context, key and value type null, so configure must run before rebuildUI
		// or activate, which dereference them.
		this(null, null, null, null, parentPanel, callback);
	}

	CounterBookingRulesDetailSection(@Nullable DPSectionModel model, DetailPanelContext context,
			String key, CounterBookingContainerValueType valueType, @NotNull LNPanel parentPanel,
			@NotNull Usable.Callback callback) {
		this.model = model;
		this.context = context;
		this.key = key;
		this.valueType = valueType;
		this.parentPanel = parentPanel;
		formPanel = new FormPanel(UIText.DE("Allgemein"), true, callback);
		formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		// Only places formPanel and contentPanel; the form's content is added later by rebuildUI.
		buildLayout();
	}

	void setModel(DPSectionModel model) {
		this.model = model;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setContext(DetailPanelContext context) {
		this.context = context;
	}

	public void initDPSection() {
		rebuildUI();
	}

	public void activate() {
		addTabLink.addActionListener(tabLinkListener);
		removeTabLink.addActionListener(tabLinkListener);
		model.getVetoableChangeFacade().addVetoableChangeListener(key, vetoListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(key, propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("AccountTypeChanged", propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("Owner", propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("TimeLevel", propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("financialArea", propertyListener);
		// Listeners are registered first so this fire reaches propertyListener and shows the panel
		// for the current container; because active is still false at that point, showDetailPanel
		// leaves the panel inactive and the check below activates it.
		model.firePropertyChange(key);

		if (currentPanel != null) {
			currentPanel.activate();
		}

		active = true;
		// Reselects the container's type after the listeners have run; typeListener is attached
		// only afterwards, so this selection cannot replace the container.
		loadTypeItems();
		updateTabButtons();

		typeSelector.addActionListener(typeListener);
	}

	public void deactivate() {
		addTabLink.removeActionListener(tabLinkListener);
		removeTabLink.removeActionListener(tabLinkListener);
		// Removes the listeners from both container keys, covering whichever of the two this
		// instance's key holds.
		model.getVetoableChangeFacade()
				.removeVetoableChangeListener("SaldoWithPeriodicUpdateContainer",
						vetoListener);
		model.getPropertyChangeFacade()
				.removePropertyChangeListener("SaldoWithPeriodicUpdateContainer",
						propertyListener);
		model.getVetoableChangeFacade().removeVetoableChangeListener("DeltaContainer",
				vetoListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("DeltaContainer",
				propertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("AccountTypeChanged",
				propertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("Owner", propertyListener);

		model.getPropertyChangeFacade().removePropertyChangeListener("TimeLevel",
				propertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("financialArea",
				propertyListener);

		typeSelector.removeActionListener(typeListener);

		if (currentPanel != null) {
			currentPanel.deactivate();
		}

		// Panels are discarded, so the next activation builds a new one from the model.
		for (CounterBookingRulesDetailPanel panel : panelsByClass.values()) {
			panel.setVisible(false);
		}
		panelsByClass.clear();

		active = false;
	}

	/**
	 * The remove link is usable only with more than one tab, so the last time period can never be
	 * removed.
	 */
	public boolean shouldSetUsable(Usable component, boolean usable) {
		if (component == removeTabLink) {
			return usable && currentPanel != null && currentPanel.getMultiTabSupport() != null
					&& currentPanel.getMultiTabSupport().getTabCount() > 1;
		}
		return usable;
	}

	public void setUsableComponents(boolean usable) {
		// A missing panel is skipped; showDetailPanel later copies the form's usable state onto
		// the new panel.
		if (currentPanel != null) {
			currentPanel.setUsable(usable);
		}
		formPanel.setUsable(usable);
	}

	public Class getDPSectionModelClass() {
		return CounterBookingRulesFolderDPSectionModel.class;
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		// Needs context to be set, because the view config is read from it.
		return new DetailPanelTitleComponent[] { new CounterBookingChangeEventDetailPanelTitleComponent(context,
				(ClarkAppFrameViewConfig) context.getAppFrameViewConfig(), false) };
	}

	void configure(DPSectionModel model, String key, DetailPanelContext context,
			CounterBookingContainerValueType valueType) {
		this.model = model;
		this.key = key;
		this.context = context;
		this.valueType = valueType;
	}

	void buildLayout() {
		// Caps the form's height at 400 pixels while keeping the component's maximum width.
		formPanel.setMaximumSize(new Dimension((int) getMaximumSize().getWidth(), 400));
		contentPanel.setOpaque(false);

		FormLayout editLayout = FormLayout.createEmbeddedDefault(parentPanel);

		// Row 0 holds the form stretched horizontally; row 1 holds the detail panel and takes the
		// remaining space in both directions.
		editLayout.add(0, 0, formPanel, FormLayout.HORIZONTAL_FILL);
		editLayout.add(0, 1, contentPanel, FormLayout.BOTH_FILL);
		editLayout.addColumnToFillIfSpaceAvailable(0);
		editLayout.addRowToFillIfSpaceAvailable(1);
	}

	void rebuildUI() {
		// Clears the form so that repeated calls, such as on TimeLevel or financialArea changes,
		// do not stack components.
		formPanel.removeAll();

		loadTypeItems();

		InnerFormPanel editPanelGround = new InnerFormPanel();

		// The add and remove links sit side by side in an inner panel placed in the actions row.
		HorizontalFormFlowLayout tabButtonLayout = HorizontalFormFlowLayout.createEmbeddedDefault(editPanelGround);
		tabButtonLayout.addColumn(addTabLink);
		tabButtonLayout.addColumn(removeTabLink);

		formPanel.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormPanel.LABEL_WEST);
		formPanel.add(1, 0, typeSelector, FormPanel.WEST);
		formPanel.add(0, 1, actionLabel, FormLayout.LABEL_WEST);
		formPanel.add(1, 1, editPanelGround, FormLayout.WEST);

		LNSwingUtilities.invalidateContainerTree(formPanel);
		formPanel.enableToggling("CounterBookingRulesDPSection.configurationPanel");
	}

	private void loadTypeItems() {
		// Offers only the types suited to valueType and selects the type of the container now
		// stored under key, so valueType, model and key must all be set.
		List<CounterBookingContainerType> types = valueType.getAppropriateCounterBookingContainerType();
		comboBoxModel.setItemList(types);
		comboBoxModel.setSelectedItem(((CounterBookingRulesDataContainer) model.get(key)).getType());
	}

	private void updateTabButtons() {
		// The remove link needs a usable form and at least two tabs; with one tab it stays
		// disabled.
		removeTabLink.setUsable(formPanel.isUsable() && currentPanel != null && currentPanel.getMultiTabSupport() != null
				&& currentPanel.getMultiTabSupport().getTabCount() > 1);
		// The links and their caption appear only for time-dependent panels; every other panel
		// type hides them.
		boolean hasTimeperiod = currentPanel instanceof CounterBookingRulesTimeDependentDetailPanel;
		removeTabLink.setVisible(hasTimeperiod);
		addTabLink.setVisible(hasTimeperiod);
		actionLabel.setVisible(hasTimeperiod);
	}

	private void showDetailPanel(CounterBookingRulesDataContainer container) {
		try {
			// Relies on vetoListener having emptied contentPanel before the container changed.
			VerticalFormFlowLayout editPanelLayout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);

			final CounterBookingContainerType counterBookingContainerType = container
					.getType();
			Class panelClass = counterBookingContainerType.getDetailDPSectionClass();
			// A new panel is created on every call, even when the type is unchanged.
			currentPanel = (CounterBookingRulesDetailPanel) counterBookingContainerType.createDetailDPSection();
			panelsByClass.put(panelClass, currentPanel);

			// Binds the panel to the model, the context and the container's own value type.
			currentPanel.bind((AbstractCounterBookingRulesDPSectionModel) model, context,
					container.getCounterBookingValueType());
			currentPanel.setVisible(true);
			editPanelLayout.addFillableRow(currentPanel);
		}
		catch (Exception ex) {
			// Any failure is logged and shown in an error dialog, and it leaves no current panel,
			// so the finally block keeps contentPanel hidden.
			Logger.fatal(LNException.getMessageDataFrom(ex), ex);
			LNOptionPane.showErrorMessage(parentPanel.getXWindow(), UIText.DE("Fehler"),
					UITextBlock.textDE("Es ist folgender Fehler aufgetreten: \n%1")
							.param("%1", LNException.getMessageDataFrom(ex)).build()
			);
			currentPanel = null;
		}
		finally {
			// should a ui exception occur, still try to show the detailpanel
			contentPanel.setVisible(false);
			// contentPanel is hidden first and shown again only when a panel exists, so a failed
			// creation leaves it hidden.
			if (currentPanel != null) {
				contentPanel.setVisible(true);
				currentPanel.setUsable(formPanel.isUsable());
				if (active) {
					// While the section is inactive the panel stays inactive; activate activates
					// it explicitly later.
					currentPanel.activate();
				}
			}

			// Forces a re-layout of contentPanel after its children changed.
			LNSwingUtilities.invalidateContainerTree(contentPanel);
		}
	}

	/**
	 * Runs when a change of the container under key is proposed: it removes the old panel and
	 * deactivates it if the section is active, so the following property change can install a new
	 * one.
	 */
	private final VetoableChangeListener vetoListener = new VetoableChangeListener() {

		@Override
		public void vetoableChange(PropertyChangeEvent evt) {
			contentPanel.removeAll();
			if (currentPanel != null && active) {
				currentPanel.deactivate();
			}
		}
	};

	private final ActionListener typeListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent event) {
			final CounterBookingContainerType selectedType = (CounterBookingContainerType) typeSelector
					.getSelectedItem();
			final CounterBookingRulesDataContainer oldContainer = (CounterBookingRulesDataContainer) model.get(key);
			// Types are compared by identity, so reselecting the current type leaves the container
			// untouched; another type replaces it with an empty container built for the current
			// TimeLevel and the old value type.
			if (oldContainer.getType() != selectedType) {
				CounterBookingRulesDataContainer newContainer = selectedType.createEmptyContainer(
						(TimeLevelTreeDataNode) model.get("TimeLevel"),
						oldContainer.getCounterBookingValueType()
				);
				model.set(key, newContainer);
			}
		}
	};

	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// TimeLevel and financialArea changes only rebuild the form; the detail panel is kept.
			if (Util.equals(event.getPropertyName(), "TimeLevel")
					|| Util.equals(event.getPropertyName(), "financialArea")) {
				rebuildUI();
			}
			else if (Util.equals(event.getPropertyName(), key)) {
				final CounterBookingRulesDataContainer container = (CounterBookingRulesDataContainer) model
						.get(key);
				showDetailPanel(container);
				// The combo box is synced only while active; the initial fire in activate skips
				// this step, and loadTypeItems sets the selection there instead.
				if (active && comboBoxModel.getSelectedItem() != container.getType()) {
					comboBoxModel.setSelectedItem(container.getType());
				}
				updateTabButtons();
			}
			else if (Util.equals(event.getPropertyName(), "Owner")) {
				// Owner changes only reload the type list and its selection.
				loadTypeItems();
			}
			else if (Util.equals(event.getPropertyName(), "AccountTypeChanged") && parentPanel instanceof
					CounterBookingRulesDPSection) {
				// The key follows the event's new value only when the parent panel is a
				// CounterBookingRulesDPSection.
				key = (String) event.getNewValue();
			}
			else {
				// Any other property name, including AccountTypeChanged under a different parent,
				// is rejected with IllegalStateException.
				throw new IllegalStateException("snh: unknown property name: " + event.getPropertyName());
			}
		}
	};

	private final ActionListener tabLinkListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent event) {
			if (event.getSource() == addTabLink) {
				// Both branches require a current panel that has multi-tab support.
				currentPanel.getMultiTabSupport().addNewTab();
			}
			else if (event.getSource() == removeTabLink) {
				currentPanel.getMultiTabSupport().removeTab();
			}
			// Refreshes the links because the tab count changed; removing tabs down to one
			// disables the remove link.
			updateTabButtons();
		}
	};

}
