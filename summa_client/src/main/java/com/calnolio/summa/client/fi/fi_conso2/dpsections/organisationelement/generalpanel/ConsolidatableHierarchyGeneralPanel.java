/*
 * Builds a general detail-panel form whose rows are chosen and ordered by a PanelContext. init
 * stores the section model and both contexts, creates widgets only for the rows the context lists,
 * places each one at the grid row equal to its position in that list, and sets visibility from row
 * membership. activate and deactivate then attach and detach model listeners and refresh labels,
 * presentation types and the media document, so they belong in pairs after init. Usability goes
 * through shouldSetUsable, the callback registered in the constructor, which combines the
 * requested state, the model's "userDefinedProperties" flag and the panel's own last usable state.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel;

import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.FORMAT;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.ICON;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.LEP_MEDIA_DOC;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.NAME;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.PRESENTATION;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.REFERENCE;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.TYPE;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.TYPE_DESCRIPTION;
import static com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.generalpanel.ComponentRow.USER_DEFINED_PROPERTIES;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.LocalizableNameField;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.RowFormatChooser;
import com.calnolio.lisa.widgets.SymbolChooser;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.sections.attribute.PanelLocalizableNameDataModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionField;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Features for the panel are controlled by the values of the PanelContext. This way, many similar panels can be created with only three classes:
 * ConsolidatableHierarchyGeneralPanel (this one), PanelContext and PanelContextBuilder.
 * 
 * All panel types use exactly the same class {@link ConsolidatableHierarchyGeneralPanel} but different {@link PanelContext}s. These contexts
 * are constructed by {@link PanelContextBuilder}s, allowing to make use of the builder pattern. The context objects are a list of {@link ComponentRow}s,
 * that determine which UI components are included.
 */
@Deprecated
public final class ConsolidatableHierarchyGeneralPanel extends FormPanel implements Usable.Callback {

	/**
	 * Section data model shared by every widget; each one reads and writes its value by a string
	 * key such as "name", "symbol", "rowFormatID" or "referenceStructure".
	 */
	private DPSectionModel model;
	private DetailPanelContext detailContext;
	private PanelContext panelContext;
	/**
	 * Last value passed to setUsable; it is ANDed with the user-defined flag so name, symbol and
	 * format stay locked whenever the whole panel is locked, even if the flag is true.
	 */
	private boolean usable;

	// type
	private final LNLabel typeCaption = LNLabel.createCaption(UIText.DE("Typ:"));
	/**
	 * Created in createComponents only when the context has a TYPE row, and null until then.
	 */
	private PanelTypeLabel typeLabel;
	private final LNLabel typeDescriptionLabel = new LNLabel();
	// reference
	private final LNLabel referenceCaption = LNLabel.createCaption(UIText.DE("Bezug auf:"));
	/**
	 * Always constructed, but init is called on it only when the context has a REFERENCE row.
	 */
	private final ReferenceTargetPanel referenceComponent = new ReferenceTargetPanel();
	// name
	private final LNLabel nameCaption = LNLabel.createCaption(UIText.DE("Name:"));
	/**
	 * nameField, symbolChooser and formatChooser are likewise null unless their NAME, ICON or
	 * FORMAT row is present.
	 */
	private LocalizableNameField nameField;
	// icon
	private final LNLabel symbolCaption = LNLabel.createCaption(UIText.DE("Symbol:"));
	private SymbolChooser symbolChooser;
	// format
	private final LNLabel formatCaption = LNLabel.createCaption(UIText.DE("Formatierung:"));
	private RowFormatChooser formatChooser;
	// presentation
	private final LNLabel presentationCaption = LNLabel.createCaption(UIText.DE("Aufriss:"));
	/**
	 * Backs the presentation combo box; bound to model key "referenceStructure" in
	 * createComponents, and its items are replaced by refreshPresentationTypes.
	 */
	private final PanelComboBoxModel presentationTypeModel = new PanelComboBoxModel();
	private final ListSelectionField presentationTypeField = new ListSelectionField(presentationTypeModel);
	/**
	 * This label and the selection field below are shown only while "referenceStructure" holds
	 * ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY (see updateHierarchyVisibility).
	 */
	private final LNLabel insertHierarchyLabel = LNLabel.createCaption(UIText.DE("Neue Kostenstellen hier einf\u00fcgen:"));
	private final OrganisationElementSelectionField organisationElementField = new OrganisationElementSelectionField();
	// HTML editor
	private final LNLabel partnerLabel = LNLabel.createCaption(UIText.DE("Partner:"));
	/**
	 * Supplies the document shown by the read-only HTML editor; refreshMediaDocument replaces it
	 * from model key "legalEntityPartnersMediaDocument".
	 */
	private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();
	private EmbeddedHTMLEditor htmlEditor;
	// user defined properties
	private final PanelCheckBox userDefinedPropertiesBox = new PanelCheckBox(UIText.DE("Name, Symbol, Formatierung und Attribute individuell festlegen"));

	public ConsolidatableHierarchyGeneralPanel() {
		super(UIText.DE("Allgemein"), true);
		// Registering this panel as callback routes every component usability decision through
		// shouldSetUsable.
		setUsableCallback(this);
		enableToggling("ConsolidatableHierarchyGeneralPanel");
	}

	/**
	 * Must run once before activate. The order matters: createComponents needs model and contexts,
	 * layoutComponents needs the created widgets, and updateVisibility touches those widgets.
	 */
	public void init(DPSectionModel model, DetailPanelContext detailContext, PanelContext panelContext) {
		this.model = model;
		this.detailContext = detailContext;
		this.panelContext = panelContext;
		// Clearing the maximum size lets the combo box stretch across its fill cell.
		presentationTypeField.setMaximumSize(null);
		presentationTypeField.setPopupSizeController(new DefaultPopupSizeController(380, 100));

		createComponents();
		layoutComponents(getFormLayout());
		updateVisibility();
	}

	public void activate() {
		activateComponents();
		typeLabel.activate();
	}

	public void deactivate() {
		deactivateComponents();
		typeLabel.deactivate();
	}

	/**
	 * Decides per component what usable state it receives. Hyperlinks inside the reference panel
	 * and the type label get the inverse of the request; symbol, format and name follow the
	 * user-defined flag; all others get the request. Example: the panel is set usable=false with
	 * the flag true, so the symbol chooser gets true && false = false.
	 */
	@Override
	public boolean shouldSetUsable(Usable component, boolean usable) {
		// hyperlink and non-usability is handled separately by the ReferenceTargetPanel
		if (panelContext.hasRow(REFERENCE) && component instanceof LNHyperlink && referenceComponent.isHyperlinkComponent((LNHyperlink)component)) {
			return !usable;
		}

		// name, symbol and format are only usable if the user defined properties are set
		if (panelContext.hasRow(USER_DEFINED_PROPERTIES)
				&& (Util.equals(component, symbolChooser) || Util.equals(component, formatChooser))) {
			// The model value is unboxed, so "userDefinedProperties" must hold a non-null Boolean
			// or this throws a NullPointerException.
			return (Boolean) model.get("userDefinedProperties") && this.usable;
		}
		if(panelContext.hasRow(USER_DEFINED_PROPERTIES) && Util.equals(component, nameField)) {
			// The name additionally requires the context's isNameUsable, which is true when no
			// NameUsableController was supplied.
			return (Boolean) model.get("userDefinedProperties") && this.usable && panelContext.isNameUsable();
		}
		// completely lock the type label component
		if (component == typeLabel) {
			return !usable;
		}
		return usable;
	}

	/**
	 * The field is stored before delegating, so any shouldSetUsable call made during the super
	 * call sees the new value.
	 */
	@Override
	public void setUsable(boolean usable1) {
		usable = usable1;
		super.setUsable(usable1);
	}

	/**
	 * Grid row equals the row's index in the context list, and rows it lacks (index -1) are
	 * skipped. Example: rows [NAME, ICON] put the name at row 0 and the symbol at row 1. Captions
	 * sit in column 0, most widgets span columns 1 and 2, and column 2 takes the spare width.
	 */
	private void layoutComponents(FormLayout layout) {
		int row = panelContext.indexOfRow(TYPE);
		if (row >= 0) {
			typeLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
			layout.add(0, row, typeCaption, FormLayout.LABEL_WEST);
			layout.add(1, row, 2, 1, typeLabel, FormLayout.HORIZONTAL_FILL);
		}

		row = panelContext.indexOfRow(TYPE_DESCRIPTION);
		if (row >= 0) {
			// The description has no caption, so an empty panel fills column 0.
			layout.add(0, row, new InnerFormPanel());
			layout.add(1, row, 2, 1, typeDescriptionLabel, FormLayout.HORIZONTAL_FILL);
			// No gap, so the description sits directly under the row above it.
			layout.setVerticalGapBefore(typeDescriptionLabel, FormGap.NO_GAP);
		}

		row = panelContext.indexOfRow(REFERENCE);
		if (row >= 0) {
			layout.add(0, row, referenceCaption, FormLayout.LABEL_WEST);
			layout.add(1, row, 2, 1, referenceComponent, FormLayout.HORIZONTAL_FILL);
		}

		row = panelContext.indexOfRow(NAME);
		if (row >= 0) {
			layout.add(0, row, nameCaption, FormLayout.LABEL_WEST);
			layout.add(1, row, 2, 1, nameField, FormLayout.HORIZONTAL_FILL);
			layout.setRowToCrunchIfNecessary(row, 20);
		}

		row = panelContext.indexOfRow(ICON);
		if (row >= 0) {
			layout.add(0, row, symbolCaption, FormLayout.LABEL_WEST);
			// Icon and format choosers occupy only column 1, with an empty filler in the fill
			// column 2, so they keep their natural width.
			layout.add(1, row, symbolChooser, FormLayout.HORIZONTAL_FILL);
			layout.add(2, row, new InnerFormPanel());
		}

		row = panelContext.indexOfRow(FORMAT);
		if (row >= 0) {
			layout.add(0, row, formatCaption, FormLayout.LABEL_WEST);
			layout.add(1, row, formatChooser, FormLayout.HORIZONTAL_FILL);
			layout.add(2, row, new InnerFormPanel());
		}

		row = panelContext.indexOfRow(PRESENTATION);
		if (row >= 0) {
			layout.add(0, row, presentationCaption, FormLayout.LABEL_WEST);

			// The presentation widget is a nested two-row form: the combo box spans both columns,
			// then the insert label and selection field sit below it after a minor gap.
			InnerFormPanel embeddedPanel = new InnerFormPanel();
			final FormLayout embeddedLayout = FormLayout.createEmbeddedDefault(embeddedPanel);
			embeddedLayout.add(0, 0, 2, 1, presentationTypeField);
			embeddedLayout.add(0, 1, insertHierarchyLabel, FormLayout.LABEL_WEST);
			embeddedLayout.add(1, 1, organisationElementField);
			embeddedLayout.setVerticalGapBefore(1, FormGap.MINOR_GAP);
			embeddedLayout.addColumnToFillIfSpaceAvailable(organisationElementField);

			layout.add(1, row, 2, 1, embeddedPanel, FormLayout.HORIZONTAL_FILL);
		}

		row = panelContext.indexOfRow(LEP_MEDIA_DOC);
		// The media document row is laid out only when one of the two feature checks returns true,
		// even if the context lists LEP_MEDIA_DOC.
		if (row >= 0
				&& (ConsolidatableElementClientUtil.isFC1Enabled() || ConsolidatableElementClientUtil.isFC2Enabled())) {
			layout.add(0, row, partnerLabel, FormLayout.VERTICAL_FILL);
			// Set the default media document handler:
			mediaDocumentSource.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());

			htmlEditor.setBorder(BorderFactory.createEmptyBorder());
			InnerFormPanel embeddedPanel = new InnerFormPanel();
			final FormLayout embeddedFormLayout = FormLayout.createEmbeddedDefault(embeddedPanel);
			embeddedFormLayout.add(0, 0, new LNLabel(Text.NIL));
			embeddedFormLayout.add(1, 0, htmlEditor);
			// The editor is wrapped in a scroll pane so long documents do not grow the form.
			layout.add(1, row, 2, 1, LNScrollPane.createForInnerFormPanel(embeddedPanel), FormPanel.HORIZONTAL_FILL);
		}

		row = panelContext.indexOfRow(USER_DEFINED_PROPERTIES);
		if (row >= 0) {
			layout.add(0, row, 3, 1, userDefinedPropertiesBox, FormLayout.HORIZONTAL_FILL);
		}

		layout.addColumnToFillIfSpaceAvailable(2);
	}

	/**
	 * Sets initial visibility from row membership only; activateComponents and the listeners can
	 * later override the presentation block and the user-defined checkbox.
	 */
	private void updateVisibility() {
		typeCaption.setVisible(panelContext.hasRow(TYPE));
		typeLabel.setVisible(panelContext.hasRow(TYPE));
		typeDescriptionLabel.setVisible(panelContext.hasRow(TYPE_DESCRIPTION));
		referenceCaption.setVisible(panelContext.hasRow(REFERENCE));
		referenceComponent.setVisible(panelContext.hasRow(REFERENCE));
		nameCaption.setVisible(panelContext.hasRow(NAME));
		nameField.setVisible(panelContext.hasRow(NAME));
		symbolCaption.setVisible(panelContext.hasRow(ICON));
		symbolChooser.setVisible(panelContext.hasRow(ICON));
		formatCaption.setVisible(panelContext.hasRow(FORMAT));
		formatChooser.setVisible(panelContext.hasRow(FORMAT));
		presentationCaption.setVisible(panelContext.hasRow(PRESENTATION));
		presentationTypeField.setVisible(panelContext.hasRow(PRESENTATION));
		partnerLabel.setVisible(panelContext.hasRow(LEP_MEDIA_DOC));
		htmlEditor.setVisible(panelContext.hasRow(LEP_MEDIA_DOC));
		userDefinedPropertiesBox.setVisible(panelContext.hasRow(USER_DEFINED_PROPERTIES));
	}

	/**
	 * Binds each present widget to its model key. Listeners added here (reference structure,
	 * presentation visibility, user-defined flag) are never removed by deactivate, unlike those
	 * added in activateComponents.
	 */
	private void createComponents() {
		if (panelContext.hasRow(TYPE)) {
			typeLabel = PanelTypeLabel.createForElementConfigurationWithURIPath(detailContext);
			typeLabel.setModelAndKey(model, "key_type", "oid");
		}
		if (panelContext.hasRow(REFERENCE)) {
			referenceComponent.init(model, detailContext, panelContext.getReferenceTargetController());
		}
		if (panelContext.hasRow(NAME)) {
			PanelLocalizableNameDataModel nameModel = new PanelLocalizableNameDataModel(model, "name", AttributableDimensionType.CONSOLIDATIONUNITS);
			nameField = new LocalizableNameField((LocalizableFieldModel) nameModel, detailContext);
		}
		if (panelContext.hasRow(ICON)) {
			symbolChooser = new SymbolChooser((byte) 3, model, "symbol");
		}
		if (panelContext.hasRow(FORMAT)) {
			formatChooser = new RowFormatChooser(model, "rowFormatID");
		}
		if (panelContext.hasRow(PRESENTATION)) {
			presentationTypeModel.setModelAndKey(model, "referenceStructure");
			presentationTypeField.addActionListener(new DefaultReferenceTargetListener());
			model.getPropertyChangeFacade().addPropertyChangeListener("referenceStructure",
					new ReferenceStructureListener());
			// The visibility listener is registered only when the controller names a model key;
			// with a null key the presentation block follows row membership alone.
			if (panelContext.getPresentationTypeController().getVisibilityModelKey() != null) {
				model.getPropertyChangeFacade().addPropertyChangeListener(
						panelContext.getPresentationTypeController().getVisibilityModelKey(), new VisibilityListener());
			}
		}
		// Created for every context, unlike the other optional widgets, because updateVisibility
		// calls setVisible on it without a row check.
		htmlEditor = new EmbeddedHTMLEditor(detailContext, mediaDocumentSource, new ReadOnlyHTMLEditorConfig());
		if (panelContext.hasRow(USER_DEFINED_PROPERTIES)) {
			userDefinedPropertiesBox.setModelAndKey(model, "userDefinedProperties");
			model.getPropertyChangeFacade().addPropertyChangeListener("userDefinedProperties", new UserDefinedPropertiesListener());
			userDefinedPropertiesBox.addActionListener(new DeselectCopyListener());
			// Applies the current flag at once; this call dereferences nameField, symbolChooser
			// and formatChooser, which exist only if NAME, ICON and FORMAT are also rows.
			updateUserDefinedUsability();
		}
	}

	/**
	 * Each row is refreshed from the model and then listens for changes. Every listener added here
	 * has a matching removal in deactivateComponents that uses the same field instance, so both
	 * lists of row checks must be kept in step.
	 */
	private void activateComponents() {
		if (panelContext.hasRow(NAME)) {
			nameField.activate();
		}
		if (panelContext.hasRow(TYPE_DESCRIPTION)) {
			refreshTypeDescription();
			if (panelContext.getTypeDescriptionController().getRefreshModelKey() != null) {
				model.getPropertyChangeFacade().addPropertyChangeListener(
						panelContext.getTypeDescriptionController().getRefreshModelKey(), typeDescriptionListener);
			}
		}
		if (panelContext.hasRow(REFERENCE)) {
			referenceComponent.activate();
		}
		if (panelContext.hasRow(PRESENTATION)) {
			// Re-initialised on each activation, bound to "defaultReferenceCreationTarget", and
			// rooted at the explorer node currently shown.
			organisationElementField.initSelectionField(panelContext.getSelectionFieldConfigController().getConfig(),
					model, "defaultReferenceCreationTarget");
			organisationElementField.setRootConsolidatable((IdentifiableView) detailContext.getCurrentExplorerNode());
			organisationElementField.activate();
			// Items are loaded before the refresh listener is attached. Hierarchy visibility is
			// applied last so it can re-hide the insert row after the presentation block is shown.
			refreshPresentationTypes();
			model.getPropertyChangeFacade().addPropertyChangeListener(
					panelContext.getPresentationTypeController().getRefreshModelKey(), presentationListener);
			presentationTypeModel.activate();
			if (panelContext.getPresentationTypeController().getVisibilityModelKey() != null) {
				updatePresentationVisibility();
			}
			updateHierarchyVisibility();
		}
		if (panelContext.hasRow(LEP_MEDIA_DOC)) {
			refreshMediaDocument();
			model.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartnersMediaDocument", mediaDocumentListener);
		}
		if (panelContext.hasRow(USER_DEFINED_PROPERTIES)) {
			// The controller's answer overrides the visibility set in updateVisibility; a null
			// controller leaves the checkbox as it was.
			if (panelContext.getUserDefinedPropertiesVisibilityController() != null) {
				userDefinedPropertiesBox.setVisible(panelContext.getUserDefinedPropertiesVisibilityController()
						.isVisible());
			}
		}
	}

	/**
	 * Reverses activateComponents, removing only the listeners added there and deactivating the
	 * same sub-widgets.
	 */
	private void deactivateComponents() {
		if (panelContext.hasRow(NAME)) {
			nameField.deactivate();
		}
		if (panelContext.hasRow(TYPE_DESCRIPTION)) {
			if (panelContext.getTypeDescriptionController().getRefreshModelKey() != null) {
				model.getPropertyChangeFacade().removePropertyChangeListener(
						panelContext.getTypeDescriptionController().getRefreshModelKey(), typeDescriptionListener);
			}
		}
		if (panelContext.hasRow(REFERENCE)) {
			referenceComponent.deactivate();
		}
		if (panelContext.hasRow(PRESENTATION)) {
			model.getPropertyChangeFacade().removePropertyChangeListener(
					panelContext.getPresentationTypeController().getRefreshModelKey(), presentationListener);
			presentationTypeModel.deactivate();
			organisationElementField.deactivate();
		}
		if (panelContext.hasRow(LEP_MEDIA_DOC)) {
			model.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartnersMediaDocument", mediaDocumentListener);
		}
	}

	// ############ event handling for panel behavior

	private void refreshTypeDescription() {
		typeDescriptionLabel.setText(panelContext.getTypeDescriptionController().getTypeDescription());
	}

	/**
	 * Shows or hides the whole presentation block from a Boolean model value, which must be
	 * non-null. When it is true, the hierarchy rule is re-applied. Example: the value turns true
	 * while "referenceStructure" holds another type, so the insert label and field are hidden
	 * again.
	 */
	private void updatePresentationVisibility() {
		boolean booleanValue = (Boolean) model.get(panelContext.getPresentationTypeController().getVisibilityModelKey());
		presentationCaption.setVisible(booleanValue);
		presentationTypeField.setVisible(booleanValue);
		insertHierarchyLabel.setVisible(booleanValue);
		organisationElementField.setVisible(booleanValue);
		if (booleanValue) {
			updateHierarchyVisibility();
		}
	}

	private void refreshPresentationTypes() {
		presentationTypeModel.setItemList(panelContext.getPresentationTypeController().getPresentationTypes());
	}

	/**
	 * Mirrors the user-defined rules in shouldSetUsable for changes of the flag, and shows the
	 * checkbox caption in bold while the flag is set.
	 */
	private void updateUserDefinedUsability() {
		boolean usable = (Boolean) model.get("userDefinedProperties");
		nameField.setUsable(usable && this.usable && panelContext.isNameUsable());
		symbolChooser.setUsable(usable && this.usable);
		formatChooser.setUsable(usable && this.usable);
		userDefinedPropertiesBox.setFont(userDefinedPropertiesBox.getFont().deriveFont(usable ? Font.BOLD : Font.PLAIN));
	}

	private void updateHierarchyVisibility() {
		// Compared by reference, which works because PresentationType values are compared as
		// constants.
		boolean individual = model.get("referenceStructure") == PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY;
		insertHierarchyLabel.setVisible(individual);
		organisationElementField.setVisible(individual);
	}

	private void refreshMediaDocument() {
		mediaDocumentSource.setMediaDocument((MediaDocument) model.get("legalEntityPartnersMediaDocument"));
	}

	/**
	 * Overwrites name, symbol and row format with those of the model's "target" element, which
	 * must be non-null.
	 */
	private void copyTargetValues() {
		IdentifiableView target = (IdentifiableView) model.get("target");
		model.set("name", target.getOriginalNameData());
		model.set("symbol", target.getSymbol());
		model.set("rowFormatID", target.getRowFormatID());
	}

	// ############ client classes for panel

	private final PropertyChangeListener typeDescriptionListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			refreshTypeDescription();
		}
	};

	/**
	 * Listeners are held in fields so deactivateComponents can remove the exact instance that
	 * activateComponents added.
	 */
	private final PropertyChangeListener presentationListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			refreshPresentationTypes();
		}
	};

	private final PropertyChangeListener mediaDocumentListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			refreshMediaDocument();
		}
	};

	/**
	 * Runs on checkbox clicks; when the click clears the box, the target's values replace the
	 * individual name, symbol and format. Checking the box copies nothing.
	 */
	private final class DeselectCopyListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			if (!userDefinedPropertiesBox.isSelected()) {
				copyTargetValues();
			}
		}
	}

	private final class ReferenceStructureListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			updateHierarchyVisibility();
		}
	}

	/**
	 * Registered only inside the PRESENTATION branch of createComponents; the row check guards the
	 * update anyway.
	 */
	private final class VisibilityListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if (panelContext.hasRow(PRESENTATION)) {
				updatePresentationVisibility();
			}
		}
	}

	private final class UserDefinedPropertiesListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			updateUserDefinedUsability();
		}
	}

	/**
	 * When the user picks the individual hierarchy and no default creation target is set yet, the
	 * current explorer node becomes the default; an existing value is kept.
	 */
	private final class DefaultReferenceTargetListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			if (presentationTypeField.getSelectedItem() == PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY
					&& model.get("defaultReferenceCreationTarget") == null) {
				model.set("defaultReferenceCreationTarget", detailContext.getCurrentExplorerNode());
			}
		}
	}
}
