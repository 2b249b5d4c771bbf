package com.calnolio.summa.client.sections;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.client.misc.state.SummaShowStateDialogUserAction;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.BusinessEventTreeDataNode;
import com.calnolio.summa.shared.container.state.ValueListenerStateTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The general panel in business event detail panels or dialogs.
 */
public final class BEGeneralPanel extends FormPanel
		implements Usable, Localizable {

	/**
	 * This stays null until setContext is called. The state lookup then treats the element as
	 * valid, which keeps the state hyperlink hidden.
	 */
	private DetailPanelContext context;

	/** Ordered name for the general panel. */
	private final PanelDataField nameField = new PanelDataField(
			context, Name.TYPE);

	/** Label with UI name of the element type. */
	private final PanelLabel typeLabel = new PanelLabel();

	/** The panel for bordered content. */
	private final InnerFormPanel contentPanel = new InnerFormPanel();
	/** The layout for the content panel. */
	private final FormLayout contentLayout = FormLayout.createEmbeddedDefault(
			contentPanel);

	/** The panel for the northern content. */
	private final InnerFormPanel northPanel = new InnerFormPanel();
	/** The layout for the north panel. */
	private final FormLayout northLayout = FormLayout.createEmbeddedDefault(
			northPanel);

	/** The panel for the southern content. */
	private final InnerFormPanel southPanel = new InnerFormPanel();
	/** The layout for the south panel. */
	private final FormLayout southLayout = FormLayout.createNoGap(
			southPanel);

	/** The content panel for time information. */
	private final BEInfoTable infoTable =
			new BEInfoTable();

	/** The panel for the eastern content. */
	private final InnerFormPanel infoPanel = new InnerFormPanel();
	/** The layout for the info panel. */
	private final FormLayout infoLayout = FormLayout.createEmbeddedDefault(
			infoPanel);

	/**
	 * The link to the dialog that gives more information about the
	 * element state.
	 */
	private final LNHyperlink stateHyperlink = new LNHyperlink();

	/** When to display the element name in {@link #nameField}. */
	private final boolean showName;

	/**
	 * Collapses the content layout when the general panel gets toggled.
	 */
	private final PropertyChangeListener collapseListener =
			new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent event) {
			// The unboxing requires a non-null Boolean as the new value.
			boolean collapsed = (Boolean) event.getNewValue();
			contentLayout.setCollapsed(collapsed);
		}
	};

	/**
	 * Creates the panel for dialogs.
	 *
	 * @return the newly created panel
	 */
	public static BEGeneralPanel createForNewBEDialog() {
		// In dialogs the panel has no title and cannot be toggled, and the name row is always
		// built.
		return new BEGeneralPanel(Text.NIL, true, false);
	}

	/**
	 * Creates the panel for detail panel sections.
	 *
	 * @return the newly created panel
	 */
	public static BEGeneralPanel createForDPSection() {
		return new BEGeneralPanel(UIName.DE("Allgemein"), true, true);
	}

	/**
	 * Creates the panel for detail panel sections.
	 *
	 * @param showName whether to init the NAME row of this panel
	 * @return the newly created panel
	 */
	public static BEGeneralPanel createForDPSection(boolean showName) {
		return new BEGeneralPanel(UIName.DE("Allgemein"), showName, true);
	}

	/**
	 * Creates a new general panel for a general panel or an import dialog.
	 *
	 * @param title the title for the panel
	 * @param showName whether to show the element name, this happens either in the
	 * actual general panel or in the dialog header
	 * @param toggleable whether the panel can be toggled
	 */
	private BEGeneralPanel(@NotNull Data title, boolean showName, boolean toggleable) {
		super(title, true);
		this.showName = showName;
        // The key "generalPanel" must match the suffix of the property name that activate and
        // deactivate listen to.
        if (toggleable) {
            enableToggling("generalPanel");
        }
    }

	/**
	 * Activates the info table and registers the collapse listener.
	 */
	public void activate() {
		infoTable.activate();
		// The view config keeps this listener until deactivate removes it, so activate and
		// deactivate must be called in pairs.
		UIController.getInstance().getUserViewConfig().
				getPropertyChangeFacade().addPropertyChangeListener(
						"formPanelTogglePrefix_generalPanel", collapseListener);
		// The explorer node may have changed since the last activation, so the state link is
		// recomputed here.
		updateStateLink();
	}

	/**
	 * Deactivates the info table and removes the collapse listener.
	 */
	public void deactivate() {
		infoTable.deactivate();
		UIController.getInstance().getUserViewConfig().
				getPropertyChangeFacade().removePropertyChangeListener(
						"formPanelTogglePrefix_generalPanel", collapseListener);
	}

	/**
	 * Gets the layout for the north panel.
	 *
	 * @return the layout for northern components
	 */
	public FormLayout getNorthLayout() {
		return northLayout;
	}

	/**
	 * Gets the layout for the south panel.
	 *
	 * @return the layout for southern components
	 */
	public FormLayout getSouthLayout() {
		return southLayout;
	}

	/**
	 * Builds the panel's components and layouts.
	 */
	public void initUI() {
		setFormPanelType(FormPanelType.GENERAL_PANEL);
		typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		// The link stays hidden until updateStateLink finds a state other than Valid.
		stateHyperlink.setVisible(false);
		// Each call to initUI adds another listener, so initUI must run only once.
		stateHyperlink.addActionListener(new StateDialogListener());

		// build content panel...

		// north
			// type
			InnerFormPanel northTypePanel = new InnerFormPanel();
			// The type label and the state link share one row, so the link appears right after the
			// type.
			HorizontalFormFlowLayout northTypeLayout = HorizontalFormFlowLayout.createEmbeddedDefault(northTypePanel);
			northTypeLayout.addColumn(typeLabel);
			northTypeLayout.addColumn(stateHyperlink);
			northLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
			northLayout.add(1, 0, northTypePanel);
			// name
			if (showName) {
				northLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Name:")), FormAlignment.LABEL_WEST);
				northLayout.add(1, 1, nameField, FormAlignment.HORIZONTAL_FILL);
				northLayout.addColumnToFillIfSpaceAvailable(nameField);
				northLayout.addRowToFillIfSpaceAvailable(nameField);
			}
		// center
		contentLayout.add(0, 0, northPanel, FormAlignment.BOTH_FILL);
		contentLayout.add(0, 1, southPanel, FormAlignment.BOTH_FILL);
		// The north and south panels stack vertically, and only this single column absorbs extra
		// width.
		contentLayout.addColumnToFillIfSpaceAvailable(0);

		// build info panel
		infoLayout.add(0, 0, infoTable.getGUIComponent(), FormAlignment.BOTH_FILL);

		// build general panel
		FormLayout layout = getFormLayout();
		layout.add(0, 0, contentPanel, FormAlignment.BOTH_FILL);
		layout.add(1, 0, infoPanel, FormAlignment.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		// Only the content column gives up width when space is tight, so the info table keeps its
		// size.
		layout.setColumnToCrunchIfNecessary(0, 10);
		layout.addRowToFillIfSpaceAvailable(contentPanel);

		// add callback
		UILocaleManager.getInstance().addLocalizableWeakReference(this);
	}

	/**
	 * Notify the info table of the active locale.
	 */
	public void localeChanged() {
		// A hidden panel skips the refresh.
		if (isVisible()) {
			infoTable.refreshTexts();
		}
	}

	// --- implementation of component specific methods ----------------------

	/**
	 * Initiates all of this BEGeneralPanel's components with their respective
	 * #model values or provides their #model and model key.
	 *
	 * @param model the panel model
	 * @param beConfig the business event configuration
	 */
	public void initValues(PanelModel model, BEInfoTableConfig beConfig) {
		// name
		nameField.setModelAndKey(model, "name");
		// info table (and time)
		infoTable.init(model, beConfig);
	}

	/**
	 * Updates the info table config.
	 *
	 * @param config the new info table config
	 */
	public void setConfig(BEInfoTableConfig config) {
		infoTable.setConfig(config);
	}

	// --- change type label -------------------------------------------------

	/**
	 * Changes the text of {@link #typeLabel} to the given text.
	 *
	 * @param typeText the new text for the type label
	 */
	public void setTypeText(@NotNull Data typeText) {
		typeLabel.setText(typeText);
	}

	/**
	 * Sets an icon for the type label
	 *
	 * @param icon the icon to use for the type label
	 */
	public void setTypeIcon(Icon icon) {
		typeLabel.setIcon(icon);
	}

	public void setContext(DetailPanelContext context) {
		this.context = context;
	}

	/**
	 * Updates the link to state dialog if state is not valid.
	 */
	void updateStateLink() {
		// Every state other than Valid shows the link. Expired gets the status text and every
		// other state gets the error description text.
		BusinessEventState beState = getBusinessEventState();
		if (!beState.getType().equals(BusinessEventState.Type.Valid)) {
			stateHyperlink.setText(beState.getType() == BusinessEventState.Type.Expired ?
					UIText.DE("Status anzeigen") :
					UIText.DE("Fehlerbeschreibung anzeigen"));
			stateHyperlink.setVisible(true);
		} else {
			stateHyperlink.setVisible(false);
		}
	}

	/**
	 * Gets the business event state.
	 * @return Returns the business event state or valid if the state is not available.
     */
	private BusinessEventState getBusinessEventState() {
		// A missing context, or a node that is not a business event, is reported as a valid state.
		IdentifiableView node = context == null ? null : (IdentifiableView)context.getCurrentExplorerNode();
		return node instanceof BusinessEventTreeDataNode ? ((BusinessEventTreeDataNode)node).getState() : BusinessEventState.createValidState();
	}


	/**
	 * Listener for StateDialog link.
     */
	private final class StateDialogListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			BusinessEventState beState = getBusinessEventState();
			StateType stateType;
			// Only Expired and Configuration_Error map to a state dialog. Any other type throws.
			if (beState.getType().equals(BusinessEventState.Type.Expired)) {
				stateType = StateType.JournalRecalculationNecessary;
			} else if (beState.getType().equals(BusinessEventState.Type.Configuration_Error)) {
				stateType = StateType.BusinessEventConfigurationInvalid;
			} else {
				throw new IllegalStateException("snh: hyperlink should not be visible");
			}

			// The context is not null here, because the link only becomes visible when a business
			// event node was found through it.
			IdentifiableView node = (IdentifiableView)context.getCurrentExplorerNode();
			new SummaShowStateDialogUserAction(context, Symbol.NIL, BEGeneralPanel.this, new ValueListenerStateTreeDataNode(node, stateType)).executeNow(e);
		}
	}
}
