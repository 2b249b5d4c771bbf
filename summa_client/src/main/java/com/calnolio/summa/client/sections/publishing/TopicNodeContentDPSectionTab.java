/*
 * Builds the "Inhalt" tab of a topic node, pairing an HTML editor for the media document with an
 * optional own-title checkbox and text field. The call order matters: initUI creates the editor
 * and layout, initDPSection stores the model and binds the title widgets, and only then can
 * activate run. activate enables the editor and starts the media document source. It listens on
 * the media document key and "useOwnTitle", then refreshes the tab. deactivate undoes each of
 * these steps. A single listener routes "useOwnTitle" changes to the title field visibility and
 * all other keys to a tab refresh.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A document section tab that contains the html content of the topic node.
 * 
 */
public class TopicNodeContentDPSectionTab extends DPSectionTab {

	/**
	 * Null until initUI runs; activate and deactivate use it without a check.
	 */
	private EditableHTMLEditor htmlEditor;
	/**
	 * Feeds the editor the media document stored under MEDIA_DOCUMENT_KEY. It is created with the
	 * "name" and "parentPublishingNodeOID" keys.
	 */
	private final PanelModelSarahMediaDocumentSource mediaDocumentSource;
	private final PanelCheckBox useOwnTitleCheckBox = new PanelCheckBox();
	private final PanelStringField ownTitleField = new PanelStringField();

	private static final String MEDIA_DOCUMENT_KEY = "descriptionMediaDocument";
	/**
	 * Set in initDPSection; the listener registration in activate depends on it.
	 */
	private DPSectionModel model;

	private PropertyChangeListener propertyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only "useOwnTitle" and MEDIA_DOCUMENT_KEY are registered, so the else branch handles
			// media document changes.
			if (evt.getPropertyName().equals("useOwnTitle")) {
				updateOwnTitleVisibility();
			} else {
				updateTab();
			}
		}
	};

	public TopicNodeContentDPSectionTab() {
		super(UIName.DE("Inhalt"));

		this.mediaDocumentSource = new PublishingPanelModelMediaDocumentSource(MEDIA_DOCUMENT_KEY, "name", "parentPublishingNodeOID");
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		model = dpSection.getDPSectionModel();
		useOwnTitleCheckBox.setModelAndKey(model, "useOwnTitle");
		ownTitleField.setModelAndKey(model, "ownTitle");
	}

	@Override
	protected void activate() {
		htmlEditor.setEnabled(true);
		mediaDocumentSource.activate(model);
		model.getPropertyChangeFacade().addPropertyChangeListener(MEDIA_DOCUMENT_KEY, propertyListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("useOwnTitle", propertyListener);
		// Refreshes right after registration so the tab's state and title field match the model
		// before any change event arrives.
		updateTab();
		updateOwnTitleVisibility();
	}

	/**
	 * Removes exactly the listeners that activate added, so repeated activate/deactivate cycles do
	 * not stack listeners.
	 */
	protected void deactivate() {
		htmlEditor.setEnabled(false);
		mediaDocumentSource.deactivate(model);
		model.getPropertyChangeFacade().removePropertyChangeListener(MEDIA_DOCUMENT_KEY, propertyListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("useOwnTitle", propertyListener);
	}

	protected void initUI() {
		htmlEditor = new EditableHTMLEditor(((UIController) UIController.getInstance()).getCurrentUIContainer().getUIContext(),
				mediaDocumentSource, new DefaultSarahHTMLEditorConfig());
		htmlEditor.getHTMLEditor().setPopupMenuBuilder(new PublishHTMLEditorPopupMenuBuilder());

		InnerFormPanel titlePanel = new InnerFormPanel();
		FormLayout titlePanelLayout = FormLayout.createEmbeddedDefault(titlePanel);
		titlePanelLayout.add(0, 0, useOwnTitleCheckBox);
		titlePanelLayout.add(1, 0, ownTitleField, FormLayout.HORIZONTAL_FILL);
		// Hide mode is set to REMOVE_NOTHING on the title row, where updateOwnTitleVisibility
		// shows and hides ownTitleField.
		titlePanelLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

		FormLayout layout = getFormLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Titel:")), FormLayout.LABEL_WEST);
		layout.add(1, 0, titlePanel, FormLayout.HORIZONTAL_FILL);
		// The editor spans both columns of row 1; that row grows into spare height and may shrink,
		// with 30 passed as its crunch value.
		layout.add(0, 1, 2, 1, htmlEditor, FormLayout.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(1);
		layout.setRowToCrunchIfNecessary(1, 30);
	}

	@NotNull
	@Override
	protected Symbol getSymbol() {
		// The tab shows IMAGE_TIP_16 when the media document has content and no symbol when it is
		// empty.
		return mediaDocumentSource.getMediaDocument().isEmpty() ? Symbol.NIL : Symbol.IMAGE_TIP_16;
	}

	private void updateOwnTitleVisibility() {
		// Expects the model to hold a Boolean under "useOwnTitle"; the own-title field is shown
		// only while it is true.
		ownTitleField.setVisible((Boolean) model.get("useOwnTitle"));
	}
}
