/*
 * Builds the shared detail panel for a currency: a general form with type, name and decimal-digit
 * rows, above a tab area for attributes and descriptions. initDPSection must run before activate,
 * because it creates the name field and type label and then calls initUI, which creates the tab
 * manager and lays out the rows. addRowBeforeName and addRowAfterName are hooks that let
 * subclasses insert rows around the name. activate and deactivate pass through to the tabs and
 * widgets and add or remove a listener on the model's "oid" property. oidChanged runs on each oid
 * change and on each activation, and subclasses extend it to show or hide rows for the current
 * currency.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import ln.base_data.Data;
import static ln.base_data.i18n.UIText.DE;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Detail panel for currencies
 * Shows type (not editable), name, decimal digits and attributes.
 */
abstract class CurrencyDPSectionBase extends NonScrollingDPSection implements Usable.Callback {

	/**
	 * Created with this section as its Usable.Callback, so the form's usable changes are routed
	 * through shouldSetUsable below.
	 */
	private final FormPanel formPanel = new FormPanel(DE("Allgemein"), true, this);

	/**
	 * Stays null until initDPSection assigns it, so activate, deactivate and the layout in initUI
	 * all depend on initDPSection having run first.
	 */
	private PanelTypeLabel typeLabel;
	private LocalizableNameField nameField;

	private final LNLabel decimalDigitsCaptionLabel = LNLabel.createCaption(DE("Anzahl der Nachkommastellen:"));
	private final PanelLabel decimalDigitsLabel = new PanelLabel();

	/**
	 * Assigned only in initUI, which is why setUsableComponents checks it for null.
	 */
	private DPSectionTabManager tabManager;

	public CurrencyDPSectionBase() {
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(context)};
	}

	@Override
	public void activate() {
		super.activate();
		tabManager.activate();
		nameField.activate();
		typeLabel.activate();

		// The listener is added first so that later oid changes are caught, and oidChanged is then
		// called once so the rows match the object that is already loaded.
		model.getPropertyChangeFacade().addPropertyChangeListener("oid", oidChangeListener);
		oidChanged();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		tabManager.deactivate();
		nameField.deactivate();
		typeLabel.deactivate();

		// Removes the listener added in activate, so an inactive section no longer reacts to oid
		// changes.
		model.getPropertyChangeFacade().removePropertyChangeListener("oid", oidChangeListener);
	}

	@Override
	public final Data getTitle() {
		// A Data value is returned as it is, and null becomes Text.NIL. Any other object, for
		// example a plain String, is wrapped through Text.valueOf(toString()).
		final Object name = model.get("name");
		if (name instanceof Data) {
			return (Data)name;
		} else if (name == null) {
			return Text.NIL;
		} else {
			return Text.valueOf(name.toString());
		}
	}

	@Override
	public final void initDPSection() {
		// The name field and type label are built here before initUI, because initUI places them
		// into the form. The tab manager is only created inside initUI, so
		// tabManager.initDPSection has to come after it.
		final PanelLocalizableNameDataModel panelLocalizableNameDataModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.CURRENCY);
		nameField = new LocalizableNameField((LocalizableFieldModel)panelLocalizableNameDataModel, context);
		typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(getDetailPanelContext());
		typeLabel.setModelAndKey(model, "key_type", "oid");

		decimalDigitsLabel.setModelAndKey(model, "decimalDigits");

		initUI();
		tabManager.initDPSection(this);
	}

	@Override
	public void setUsableComponents(final boolean enabled) {
		formPanel.setUsable(enabled);
		// Guards against calls made before initUI has created the tab manager.
		if (tabManager != null) {
			tabManager.setUsable(enabled);
		}
	}

	@Override
	public boolean shouldSetUsable(final Usable usable, final boolean enabled) {
		// Only the type label is inverted. When enabled is true it is made unusable, and when
		// enabled is false it becomes usable; every other Usable simply follows enabled.
		if (usable == typeLabel) {
			// the type label gets the inverse usable state
			return ! enabled;
		} else {
			return enabled;
		}
	}

	protected abstract boolean isDecimalDigitsVisible();

	/**
	 * Subclasses call super first, so the decimal-digit row is refreshed before their own rows.
	 */
	protected void oidChanged() {
		updateDecimalDigitsVisibility();
	}

	/**
	 * Adds a new row after {@code nameField}.
	 *
	 * @param _formPanel
	 * 		the form panel.
	 * @param _aktRow
	 * 		currently available (next) row
	 * @return the row, currently available after adding yours.
	 */
	protected int addRowAfterName(final FormPanel _formPanel, final int _aktRow) {
		return _aktRow;
	}

	/**
	 * Adds a new row before {@code nameField}.
	 *
	 * @param _formPanel
	 * 		the form panel.
	 * @param _aktRow
	 * 		currently available (next) row
	 * @return the row, currently available after adding yours.
	 */
	protected int addRowBeforeName(final FormPanel _formPanel, final int _aktRow) {
		return _aktRow;
	}

	protected void initUI() {
		tabManager = createTabManager();
		tabManager.initUI();

		// With the default hooks, the type row is 0, the name row is 1 and the decimal digits row
		// is 2. If addRowBeforeName returns row + 1, the name moves to row 2 and the decimal
		// digits to row 3.
		int row = 0;

		formPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);

		formPanel.add(0, row, LNLabel.createCaption(DE("Typ:")), FormPanel.LABEL_WEST);
		formPanel.add(1, row++, typeLabel, FormPanel.HORIZONTAL_FILL);
		row = addRowBeforeName(formPanel, row);

		formPanel.add(0, row, LNLabel.createCaption(DE("Name:")), FormAlignment.LABEL_WEST);
		formPanel.add(1, row++, nameField, FormAlignment.HORIZONTAL_FILL);
		formPanel.setRowToCrunchIfNecessary(nameField, 20);

		row = addRowAfterName(formPanel, row);

		formPanel.add(0, row, decimalDigitsCaptionLabel);
		formPanel.add(1, row, decimalDigitsLabel);
		formPanel.addColToFillIfSpaceAvailable(1);

		final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(formPanel);

		layout.addRow(tabManager.getUIComponent());
		layout.setCrunchableRow(tabManager.getUIComponent(), 30);
	}

	/**
	 * @param _node
	 * 		the tree node.
	 * @return a navigation point for identifiable with the specified oid.
	 */
	protected NavigationPoint createNavigationPoint(final TreeDataNode _node) {
		// A null node gives a null navigation point instead of a lookup.
		if (_node == null) {
			return null;
		}
		final long oid = _node.getObjectID();
		// Only the node's object id is used: it becomes an internal URL, and the bridge resolves
		// that URL's string form in this section's context.
		final InternalURL url = InternalURL.create(oid);
		return getSarahAccessBridge().loadNavigationPoint(context, url.toString());
	}

	@NotNull
	protected static Data getCurrencyName(final TreeDataNode _node) {
		if (_node == null) {
			// Annotated @NotNull, so a missing node yields Text.NIL rather than null.
			return Text.NIL;
		} else {
			// The name comes from the node that the currency tree model holds for this oid, not
			// from the node that was passed in.
			return DimensionAccess.getInstance().getCurrency2TreeDataModel().getTreeDataNodeForOID(_node.getObjectID()).getNameData();
		}
	}

	private DPSectionTabManager createTabManager() {
		final AttributeEditpanelDPSectionTab attributesTab =
			AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CURRENCY);

		final DescriptionDPSectionTab descriptionsTab =
			new DescriptionDPSectionTab("descriptionMediaDocument", "name");
		// The attributes tab is passed as the first argument, and the descriptions tab, bound to
		// the "descriptionMediaDocument" and "name" keys, goes in the array of further tabs.
		return new DPSectionTabManager(attributesTab, new DPSectionTab[]{descriptionsTab});
	}

	private void updateDecimalDigitsVisibility() {
		// The caption and the value share one flag, so they are always shown or hidden together.
		decimalDigitsCaptionLabel.setVisible(isDecimalDigitsVisible());
		decimalDigitsLabel.setVisible(isDecimalDigitsVisible());
	}

	private static SarahAccessBridge getSarahAccessBridge() {
		// Gets the bridge singleton inside AccessController.doPrivileged, so the call runs with
		// this class's own permissions.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>)SarahAccessBridge::getInstance);
	}

	private final PropertyChangeListener oidChangeListener = (propertyChangeEvent) -> {
		// The property name is checked again, so only "oid" events trigger oidChanged.
		if (Util.equals(propertyChangeEvent.getPropertyName(), "oid")) {
			oidChanged();
		}
	};
}

// vim: set ts=4 sw=4:
