/*
 * General panel for a book node that adds a show-caption checkbox, an embed-libraries checkbox and
 * an editable list of libraries to the base publishing panel, all bound to keys of the section
 * model. initGeneralPanel stores the model, builds the list editor over it and binds the
 * checkboxes before handing over to the base class. While active, a listener on
 * bookEmbedUsedLibraries shows the library list only when that key is true. Activation also
 * refreshes the chooser's items. initGUI places the base widgets and the book widgets on a grid of
 * labels in column 0 and controls from column 1 onward.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.summa.client.sections.script.dpsections.ScriptDPSectionModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * An implementation of {@link PublishingGeneralPanel} for book nodes.
 * <p>
 * In addition to the functionality offered by the base class, this panel allows to specify whether captions of media
 * elements should be shown in the final book. It also allows to specify which media libraries should be embedded into
 * the book.
 */
public class BookPublishingGeneralPanel extends PublishingGeneralPanel {
	/**
	 * Set in initGeneralPanel; activate, deactivate and the list editor model all need it.
	 */
	private DPSectionModel dpSectionModel;

	private PanelCheckBox showCaptionCheckBox = new PanelCheckBox();
	private PanelCheckBox embedLibrariesCheckBox = new PanelCheckBox();
	private final ListEditor usedLibrariesEditor = new ListEditor();
	/**
	 * Cell editor used to pick each library entry from library publishing nodes.
	 */
	private final PublishingNodeChooser libraryChooser = new PublishingNodeChooser(
			PublishingNodeChooser.PublishingNodeType.Library);

	private PropertyChangeListener embedChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateLibrariesVisibility();
		}
	};

	/**
	 * The model is stored first because initUsedLibrariesEditor reads it. Checkboxes are bound
	 * before the base initialisation runs.
	 */
	@Override
	public void initGeneralPanel(ScriptDPSectionModel dpSectionModel) {
		this.dpSectionModel = dpSectionModel;
		initUsedLibrariesEditor();
		showCaptionCheckBox.setModelAndKey(this.dpSectionModel, "bookShowCaption");
		embedLibrariesCheckBox.setModelAndKey(this.dpSectionModel, "bookEmbedUsedLibraries");

		super.initGeneralPanel(dpSectionModel);
	}

	@Override
	public void activate() {
		super.activate();
		// Registered on each activate and removed on each deactivate, so the two must be called in
		// pairs.
		dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener("bookEmbedUsedLibraries", embedChangeListener);
		// Applies the current flag at once, before any change event arrives.
		updateLibrariesVisibility();
		libraryChooser.updateItemList();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		dpSectionModel.getPropertyChangeFacade().removePropertyChangeListener("bookEmbedUsedLibraries",
				embedChangeListener);
	}

	/**
	 * Type, name and the configuration links span three columns, from column 1 to column 3. The
	 * library editor sits in column 2 beside its checkbox, and column 2 takes any spare width.
	 */
	@Override
	protected void initGUI() {
		InnerFormPanel configurationPanel = new InnerFormPanel();
		HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(configurationPanel);
		layout.addColumn(editHyperlink);
		layout.addColumn(importHyperlink);
		layout.addColumn(exportHyperlink);
		layout.addColumn(informationHyperlink);

		add(0, 0, LNLabel.createCaption((Data) UIText.DE("Typ:")), FormAlignment.LABEL_WEST);
		add(1, 0, 3, 1, typeLabel, FormAlignment.HORIZONTAL_FILL);

		add(0, 1, LNLabel.createCaption((Data) UIText.DE("Name:")), FormAlignment.LABEL_WEST);
		add(1, 1, 3, 1, nameField, FormAlignment.HORIZONTAL_FILL);

		add(0, 2, closedCheckBoxLabel, FormAlignment.LABEL_WEST);
		add(1, 2, closedCheckBox);

		add(0, 3, LNLabel.createCaption((Data) UIText.DE("Bildunterschriften anzeigen:")), FormAlignment.LABEL_WEST);
		add(1, 3, showCaptionCheckBox);

		// The label and checkbox of this row are aligned north-west so they stay level with the
		// top of the library list, which can be taller.
		add(0, 4, LNLabel.createCaption((Data) UIText.DE("Bibliotheken einbinden:")), FormAlignment.NORTHWEST);
		add(1, 4, embedLibrariesCheckBox, FormAlignment.NORTHWEST);
		add(2, 4, usedLibrariesEditor);

		add(0, 5, LNLabel.createCaption((Data) UIText.DE("Status:")), FormAlignment.LABEL_WEST);
		add(1, 5, stateLabel);

		add(0, 6, LNLabel.createCaption((Data) UIText.DE("Konfiguration:")), FormAlignment.LABEL_WEST);
		add(1, 6, 3, 1, configurationPanel, FormAlignment.HORIZONTAL_FILL);

		addColToFillIfSpaceAvailable(2);

		enableToggling("BookPublishingGeneralPanel");
	}

	private void initUsedLibrariesEditor() {
		// The format is a clone, so setting the chooser as its cell editor leaves the shared
		// traversable format unchanged.
		LNCellFormat libraryCellEditorFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		libraryCellEditorFormat.setCellEditor(libraryChooser);
		// The list is stored in bookUsedLibraries under a single Bibliothek column, with cells of
		// type library.
		SimplePanelModelListEditorModel usedMediaCollectionModel = new SimplePanelModelListEditorModel(
				dpSectionModel, "bookUsedLibraries", (Data) UIText.DE("Bibliothek"), libraryCellEditorFormat,
				new LNTableCellType("library")) {
			@Override
			public String getReference(int columnIndex, int rowIndex) {
				Object item = getValue(columnIndex, rowIndex);
				if (item instanceof IdentifiableView) {
					return InternalURL.create(((IdentifiableView) item).getObjectID()).toString();
				} else {
					return super.getReference(columnIndex, rowIndex);
				}
			}
		};
		usedLibrariesEditor.setModel(usedMediaCollectionModel);
		// Entries cannot be reordered.
		usedLibrariesEditor.setMoveAvailable(false);
		// Links in the list are followed by navigating to the object ID through the section
		// model's context.
		usedLibrariesEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(dpSectionModel.getContext()));
	}

	private void updateLibrariesVisibility() {
		// Needs the model to hold a non-null Boolean under bookEmbedUsedLibraries, since a null
		// value fails when it is unboxed.
		usedLibrariesEditor.setVisible((boolean) getDPSectionModel().get("bookEmbedUsedLibraries"));
	}
}
