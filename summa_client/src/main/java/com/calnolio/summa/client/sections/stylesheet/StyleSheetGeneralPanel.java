/*
 * Builds the general panel of a style sheet detail section. It holds a scope selector, a workspace
 * block with two radio buttons and a list editor of workspaces, and a row of action hyperlinks.
 * The constructor only lays out the widgets, and initGeneralPanel binds them to the model keys
 * "scope", "useForCurrentWorkspace" and "workspaces". Between activate and deactivate, a property
 * listener keeps the workspace widgets' visibility in step with those keys and empties the
 * workspace list when the current workspace is chosen. The designer link opens the style sheet
 * designer with the current write-access flag.
 */
package com.calnolio.summa.client.sections.stylesheet;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.stylesheet.StyleSheetSectionConfig;
import com.calnolio.common.dom.stylesheet.elements.StyleSheet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelRadioButtonModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.workspace.WorkspaceSelectionField;
import com.calnolio.summa.client.sections.AbstractDOMDPSectionGeneralPanel;
import com.calnolio.summa.shared.StyleSheetScope;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;

public class StyleSheetGeneralPanel extends AbstractDOMDPSectionGeneralPanel {

	/**
	 * Backs the scope field, but has no model or items until initGeneralPanel binds it to "scope"
	 * with every StyleSheetScope value.
	 */
	private final PanelComboBoxModel scopeModel = new PanelComboBoxModel();
	private final ListSelectionField scopeSelectionField = new ListSelectionField(scopeModel);
	private final LNRadioButton currentWorkspaceButton = new LNRadioButton(DE("Aktueller Arbeitsbereich"));
	private final LNRadioButton customWorkspaceButton = new LNRadioButton(DE("Arbeitsbereiche festlegen"));
	/**
	 * Visible only while useForCurrentWorkspace is false, so the list can only be edited when
	 * custom workspaces are chosen.
	 */
	private final ListEditor workspaceEditor = new ListEditor();
	private final WorkspaceSelectionField workspaceSelectionField = new WorkspaceSelectionField();
	/**
	 * Holds both radio buttons so that only one is selected at a time. Both radio models also join
	 * this group in initGeneralPanel.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * Shown only while scope is WORKSPACE, and it contains both radio buttons and the workspace
	 * editor.
	 */
	private final InnerFormPanel workspacePanel = new InnerFormPanel();
	/**
	 * Read only by isWriteAccess. The bindings in initGeneralPanel use their own parameter, and
	 * the listener reads getDPSectionModel().
	 */
	private final DPSectionModel model;
	
	/**
	 * Added in activate and removed in deactivate, so it reacts to model changes only while the
	 * section is active.
	 */
	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		
		@Override
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("useForCurrentWorkspace")) {
				// The cast unboxes the new value, so this branch needs the event to carry a
				// Boolean.
				boolean useForCurrentWorkspace = (boolean)e.getNewValue();
		    	
		    	workspaceEditor.setVisible(!useForCurrentWorkspace);
		    	
		    	//remove workspaces
		    	if (useForCurrentWorkspace) {
		    		// Choosing the current workspace drops any custom list, so a list of [A, B]
		    		// becomes empty and no leftover workspaces stay in the model.
		    		getDPSectionModel().set("workspaces", new ArrayList<>());
		    	}
			} else if (e.getPropertyName().equals("scope")) {
				// StyleSheetScope is an enum, so comparing identity is enough here. Any other
				// scope hides the whole workspace block.
				workspacePanel.setVisible(e.getNewValue() == StyleSheetScope.WORKSPACE);
			}
			
		}
	};
	
	/**
	 * Only builds the layout here. The model bindings are set up later, in initGeneralPanel.
	 */
	public StyleSheetGeneralPanel(DPSectionModel model) {
		this.model = model;
		buildLayout();
	}

	public void activate() {
		getDPSectionModel().getPropertyChangeFacade().addPropertyChangeListener(propertyListener);
		// Sets the starting visibility from the current model values, because the listener only
		// sees later changes. The unboxing cast needs useForCurrentWorkspace to hold a value.
		workspaceEditor.setVisible(!(boolean) getDPSectionModel().get("useForCurrentWorkspace"));
		workspacePanel.setVisible(getDPSectionModel().get("scope") == StyleSheetScope.WORKSPACE);
		
		scopeSelectionField.activate();
		
		boolean isWriteAccess = isWriteAccess();
		
		// Hyperlink visibility and the edit link's label both follow the section mode. With write
		// access the link offers editing, and otherwise it only offers to show the data.
		initHyperlinkVisibility(true, isWriteAccess, true);
		editHyperlink.setText(isWriteAccess ? DE("Bearbeiten") : DE("Daten anzeigen"));
	}
	
	/**
	 * Must undo what activate did, otherwise the listener would stay attached to the model after
	 * the section closes.
	 */
	public void deactivate() {
		getDPSectionModel().getPropertyChangeFacade().removePropertyChangeListener(propertyListener);
		
		scopeSelectionField.deactivate();
	}
	
    @Override
    public void initGeneralPanel(DPSectionModel model) {
    	super.initGeneralPanel(model);
    	scopeModel.setModelAndKey(model, "scope");
    	scopeModel.setItemList(StyleSheetScope.values());
    	
    	// Both radio models bind the same key. This one stands for true and the next one for
    	// false, so selecting a button writes its value into useForCurrentWorkspace.
    	PanelRadioButtonModel currentWorkspaceModel = new PanelRadioButtonModel(
    			model, 
    			"useForCurrentWorkspace", 
    			true);
    	currentWorkspaceModel.setGroup(buttonGroup);
    	currentWorkspaceButton.setModel(currentWorkspaceModel);
    	
    	PanelRadioButtonModel customWorkspaceModel = new PanelRadioButtonModel(
    			model, 
    			"useForCurrentWorkspace", 
    			false);
    	customWorkspaceModel.setGroup(buttonGroup);
    	customWorkspaceButton.setModel(customWorkspaceModel);
    	
    	LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    	// Workspace cells in the list editor are edited through the workspace selection field.
    	format.setCellEditor(workspaceSelectionField);
    	workspaceSelectionField.initSelectionField();
    	
    	SimplePanelModelListEditorModel workspaceListModel = new SimplePanelModelListEditorModel(
    			model,
    			"workspaces",
    			DE("Arbeitsbereich"),
    			format);
    	workspaceEditor.setModel(workspaceListModel);
    	// Caps the editor's height at 200 while leaving its width unbounded.
    	workspaceEditor.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
    }

	@Override
	protected ResourceManager.ResourceCreator<StyleSheet, String> getResourceCreator() {
		return ResourceManager.STYLE_SHEET_RESOURCE_CREATOR;
	}

	@Override
	protected DOMSectionConfig getSectionConfig() {
		return new StyleSheetSectionConfig();
	}

	@Override
	protected void createAndExecuteShowDesignerAction(ActionEvent e) {
		// Resolves the current explorer node to its original node before the designer is opened on
		// it.
		IdentifiableView styleSheet = (IdentifiableView) getDetailPanelContext().getCurrentExplorerNode();
		styleSheet = getOriginalNode(styleSheet);
		// Passes this panel's write-access flag as the action's third argument.
		StyleSheetUserActions.ShowStyleSheetDesigner action = new StyleSheetUserActions.ShowStyleSheetDesigner(getDetailPanelContext(), styleSheet, isWriteAccess());
		action.executeNow(e);
	}

	/**
	 * Called once from the constructor. The hyperlinks, typeLabel and nameField used here are
	 * inherited.
	 */
	private void buildLayout() {
		buttonGroup.add(currentWorkspaceButton);
		buttonGroup.add(customWorkspaceButton);
		
		FormLayout workspaceLayout = FormLayout.createEmbeddedDefault(workspacePanel);
    	workspaceLayout.add(0, 0, currentWorkspaceButton);
    	workspaceLayout.add(0, 1, customWorkspaceButton, FormAlignment.LABEL_WEST);
    	workspaceLayout.add(1, 1, workspaceEditor);
    	workspaceLayout.setVerticalGapBefore(customWorkspaceButton, FormGap.MINOR_GAP);
    	
    	InnerFormPanel actionsPanel = new InnerFormPanel();
    	HorizontalFormFlowLayout actionsLayout = HorizontalFormFlowLayout.createEmbeddedDefault(actionsPanel);
    	actionsLayout.addColumn(editHyperlink);
    	actionsLayout.addColumn(importHyperlink);
    	actionsLayout.addColumn(exportHyperlink);
    	actionsLayout.addColumn(informationHyperlink);
    	
    	//Let's build the layout
    	add(0, 0, LNLabel.createCaption(DE("Typ:")), FormAlignment.LABEL_WEST);
    	add(1, 0, 3, 1, typeLabel, FormAlignment.HORIZONTAL_FILL);
    	
    	add(0, 1, LNLabel.createCaption(DE("Name:")), FormAlignment.LABEL_WEST);
    	add(1, 1, 3, 1, nameField, FormAlignment.HORIZONTAL_FILL);
    	
    	add(0, 2, LNLabel.createCaption(DE("Geltungsbereich:")), FormAlignment.LABEL_WEST);
    	add(1, 2, 3, 1, scopeSelectionField);
    	// The workspace block sits in the row under the scope field and spans the same three
    	// columns, so hiding it leaves only the scope selector.
    	add(1, 3, 3, 1, workspacePanel);
    	
    	add(0, 4, LNLabel.createCaption(DE("Aktionen:")), FormAlignment.LABEL_WEST);
    	add(1, 4, 3, 1, actionsPanel, FormAlignment.HORIZONTAL_FILL);
    	
    	addColToFillIfSpaceAvailable(nameField);
    	
    	enableToggling("StyleSheetNodeGeneralPanel");
	}
	
	private boolean isWriteAccess() {
		// Any mode other than WRITE_ACCESS is treated as having no write access.
		return model.getDPSectionMode() == DPSectionModel.DPSectionMode.WRITE_ACCESS;
	}
}
