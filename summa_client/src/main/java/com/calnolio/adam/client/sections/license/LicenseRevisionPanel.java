/*
 * Builds the form for editing one license revision. Text fields, combo boxes and a check box are
 * each bound by key to a LicenseRevisionModel, and a tabbed area below them holds a modules panel
 * and a licensed-apps panel. bindModel must run once before activate or deactivate. It creates the
 * fields that need the UIContext, binds every widget to its key and then lays the widgets out.
 * activate and deactivate pass through to both tabs and attach or detach a listener that writes
 * the "revision" value into the title. Usability combines the inherited flag, the model's editable
 * state and the features tab's own check.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.license.ContractType;
import com.calnolio.lisa.license.LicenseRevision;
import com.calnolio.lisa.license.LicenseType;
import com.calnolio.lisa.license.SoftwarePackage;
import com.calnolio.lisa.license.SwUpdatePolicy;
import com.calnolio.lisa.license.UILicenseTypeConverter;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.datafield.i18n.LocaleNode;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

public class LicenseRevisionPanel extends FormPanel {

	/**
	 * Null until bindModel runs, so activate, deactivate, the revision listener and checkUsable
	 * all depend on bindModel having been called first.
	 */
	private LicenseRevisionModel model;
	private UIContext uiContext;
	
	/**
	 * The non-final data fields are created later, in bindModel or bindFields, because their
	 * constructors take the UIContext, which only arrives with bindModel.
	 */
	private PanelDataField validFromField;
	private PanelDataField emailAddressField;
	private final ListSelectionField emailLanguageField = new ListSelectionField();

	private PanelDataField customerIdField;
	private final PanelLabel createdByUserLabel = new PanelLabel();
	private PanelDataField licenseOwnerField;
	private final ListSelectionField licenseTypeField = new ListSelectionField();
	private final ListSelectionField contractTypeField = new ListSelectionField();
	private final ListSelectionField softwarePackageField = new ListSelectionField();
	private final PanelCheckBox previewFeaturesCheckBox = new PanelCheckBox();
	private final ListSelectionField swUpdatePolicyField = new ListSelectionField();
	
	private final LicenseModulesPanel featuresTab = new LicenseModulesPanel();
	private final LicensedAppsPanel licensedAppsTab = new LicensedAppsPanel();
	
	public LicenseRevisionPanel() {
		super(Text.NIL, true);

	}
	
	/**
	 * Sets the usability of this panel.
	 * The features tabs need to be updated. 
	 * 
	 * @param usable whether this panel shall be be usable
	 */
	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		// Passes the checkUsable callback along, so the features tab's widgets are judged by the
		// same rule as the rest of the panel.
		LNSwingUtilities.updateUsability(featuresTab, this::checkUsable, usable);
	}

	void bindModel(UIContext uiContext, LicenseRevisionModel model) {
		// Guards against binding twice, but only when assertions are enabled.
		assert this.model == null;
		this.model = model;
		this.uiContext = uiContext;
		// The owner holds multi-line TextBlock data, while the customer ID is single-line Text.
		licenseOwnerField = new PanelDataField(uiContext, TextBlock.TYPE);
		customerIdField = new PanelDataField(uiContext, Text.TYPE);
		// Only Text values pass. NIL is accepted, so the ID may stay empty. Any other value must
		// match CUSTOMER_ID_PATTERN over the whole string, because matches() is used rather than
		// find(). Null fails because instanceof is false for null.
		customerIdField.setDataValidator(data -> 
			data instanceof Text 
				&& (data.isNIL() || LicenseRevision.CUSTOMER_ID_PATTERN.matcher(((Text)data).stringValue()).matches())
			);
		
		featuresTab.bind(uiContext, model);
		licensedAppsTab.bind(uiContext, model);

		// Makes the inherited usability updates consult the model's editable state and the
		// features tab through checkUsable.
		setUsableCallback(this::checkUsable);

		// Must come before layoutComponents, which adds validFromField and emailAddressField;
		// bindFields is where those two are created.
		bindFields();
		layoutComponents();
	}

	void activate() {
		featuresTab.activateFields();
		licensedAppsTab.activateContent();
		// The key and listener instance must be the same as in deactivate for removal to match,
		// which is why revisionListener is a field and not a fresh lambda.
		model.getPropertyChangeFacade().addPropertyChangeListener("revision", revisionListener);
	}

	void deactivate() {
		featuresTab.deactivateFields();
		licensedAppsTab.deactivateContent();
		model.getPropertyChangeFacade().removePropertyChangeListener("revision", revisionListener);
	}

	private void bindFields() {
		validFromField = new PanelDataField(uiContext);
		emailAddressField = new PanelDataField(uiContext);
		validFromField.setModelAndKey(model, "validFrom");
		createdByUserLabel.setModelAndKey(model, "createdByUser");
		licenseOwnerField.setModelAndKey(model, "licenseOwner");
		emailAddressField.setModelAndKey(model, "emailAddress");
		customerIdField.setModelAndKey(model, "customerId");

		// Only locale nodes with a non-NIL language tag are offered.
		PanelComboBoxModel<LocaleNode> emailLanguageComboModel = new PanelComboBoxModel<>(model, "emailLanguage");
		emailLanguageComboModel.setItemList(LocaleNode.AVAILABLE_LOCALE_NODES.stream()
				.filter(localeNode -> !localeNode.getLanguageTag().isNIL())
				.collect(Collectors.toList()));
		emailLanguageField.setLNComboBoxModel(emailLanguageComboModel);
		emailLanguageComboModel.activate();
		
		PanelComboBoxModel<LicenseType> licenseTypesModel = new PanelComboBoxModel<>(model, "licenseType");
                // exclude "NO_LICENSE" from the combo box
		licenseTypesModel.setItemList(
                        Arrays.stream(LicenseType.values())
                                .filter(type -> type != LicenseType.NO_LICENSE)
                                .toArray());
		licenseTypeField.setLNComboBoxModel(licenseTypesModel);
		licenseTypeField.setRenderer(new LicenseItemRenderer());
		licenseTypesModel.activate();
		
		PanelComboBoxModel<ContractType> contractTypesModel = new PanelComboBoxModel<>(model, "contractType");
		contractTypesModel.setItemList(ContractType.values());
		contractTypeField.setLNComboBoxModel(contractTypesModel);
		// Contract type and software package may be left without a selection, which is not set for
		// license type or update policy.
		contractTypeField.setNullAllowed(true);
		contractTypeField.setRenderer(new LicenseItemRenderer());
		contractTypesModel.activate();
		
		PanelComboBoxModel<SoftwarePackage> softwarePackageModel = new PanelComboBoxModel<>(model, "softwarePackage");
		softwarePackageModel.setItemList(SoftwarePackage.values());
		softwarePackageField.setLNComboBoxModel(softwarePackageModel);
		softwarePackageField.setNullAllowed(true);
		softwarePackageField.setRenderer(new LicenseItemRenderer());
		softwarePackageModel.activate();

		previewFeaturesCheckBox.setModelAndKey(model, "previewFeaturesEnabled");
		
		// No custom renderer is set here, so update policies show the default renderer's text.
		PanelComboBoxModel<SwUpdatePolicy> swUpdatePoilicyModel = new PanelComboBoxModel<>(model, "swUpdatePolicy");
		swUpdatePoilicyModel.setItemList(SwUpdatePolicy.values());
		swUpdatePolicyField.setLNComboBoxModel(swUpdatePoilicyModel);
		swUpdatePoilicyModel.activate();
	}

	private void layoutComponents() {
		InnerFormPanel innerPanel = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(innerPanel);

		// row advances only after the last cell of each form line. Tracing it: validFrom is row 0,
		// owner 1, customer ID 2, e-mail 3, license type 4, contract 5, package 6, preview 7 and
		// update policy 8. That leaves row at 9 for the tabbed pane.
		int row = 0;
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Revision ist gültig ab:")), FormAlignment.LABEL_WEST);
		layout.add(1, row, validFromField);
		layout.add(2, row++, createdByUserLabel, FormAlignment.EAST);
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Lizenznehmer:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, licenseOwnerField, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Kunden-ID:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, customerIdField, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, row, LNLabel.createCaption(UIText.DE("E-Mail-Versand")));
		// Address and language share one cell, side by side.
		layout.add(1, row++, InnerFormPanel.createWithHorizontalEmbeddedDefault(emailAddressField,
				emailLanguageField));
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Lizenztyp:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, licenseTypeField);
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Vertragstyp:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, contractTypeField);
		layout.add(0, row, LNLabel.createCaption(UIText.DE("Softwarepaket:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, softwarePackageField);
		layout.add(0, row, LNLabel.createCaption(UIText.GLOBAL("Preview-Features:")), FormAlignment.LABEL_WEST);
		layout.add(1, row++, previewFeaturesCheckBox);
		layout.add(0, row, LNLabel.createCaption(UIText.textDE("%1:")
				.param("%1", UIText.DE("Update auf Release mit Status")).build()),
		                   FormAlignment.LABEL_WEST);
		layout.add(1, row++, swUpdatePolicyField);

		DefaultLNTabbedPaneModel lnTabbedPaneModel = new DefaultLNTabbedPaneModel();
		lnTabbedPaneModel.addTab(featuresTab, UIName.DE("Funktionsumfang"));
		lnTabbedPaneModel.addTab(licensedAppsTab, UIText.DE("Lizenzierte Standard-Apps"));
		// The tabbed pane spans all three columns in a single row and fills both directions.
		layout.add(0, row, 3, 1, LNTabbedPane.createEmbedded(lnTabbedPaneModel, 1),
				FormAlignment.BOTH_FILL);

		// Extra width goes to column 1, the field column.
		layout.addColumnToFillIfSpaceAvailable(1);

		// The whole inner form scrolls, and the outer panel's single cell stretches in both
		// directions.
		add(0, 0, wrapInScrollPane(innerPanel), FormAlignment.BOTH_FILL);
		addColToFillIfSpaceAvailable(0);
		addRowToFillIfSpaceAvailable(0);
	}
	
	@SuppressWarnings("unchecked")
	private JComponent wrapInScrollPane(JComponent component) {
		LNScrollPane scrollPane = LNScrollPane.create(component);
		scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
		return scrollPane;
	}

	
	/**
	 * True only if all three hold. Evaluation short-circuits, so featuresTab.shouldSetUsable is
	 * not called once the inherited flag or model.isEditable() is false.
	 */
	private boolean checkUsable(Usable usable, boolean superUsability) {
		return superUsability 
				&& model.isEditable() 
				&& featuresTab.shouldSetUsable(usable, superUsability);
	}

	/** Reflects changes of the revision in this panel's title bar. */
	private final PropertyChangeListener revisionListener = event -> {
		// Reads the model's current value instead of the event's. The cast unboxes, so the value
		// must be an Integer; null throws. For revision 3 the title becomes "Revision" and 3
		// filled into "%1 #%2".
		int revisionNumber = (int) model.getValue("revision");
		setTitle(UIText.textGlobal("%1 #%2")
				.param("%1", UIText.DE("Revision"))
				.param("%2", Int32.valueOf(revisionNumber))
				.build());
	};
	
	private static class LicenseItemRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// The super call sets colours, selection state and default text from toString(). The
			// branches below only replace the text for the three known types, and any other value
			// keeps toString().
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof LicenseType) {
				this.setText(DisplayDataFormatContextManager
						.toDisplayString(UILicenseTypeConverter.convert((LicenseType) value)));
			}
			else if (value instanceof ContractType) {
				this.setText(((ContractType) value).getUiName());
			}
			else if (value instanceof SoftwarePackage) {
				this.setText(((SoftwarePackage) value).getUiName());
			}
			return this;
		}
	}
}
