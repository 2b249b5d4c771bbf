/*
 * Forms the "Allgemein" tab, which edits a node's name, description, import type, profit-center
 * option, request type, delimiter and difference-account settings. setCurrentNode copies the node
 * into the widgets, and updateCurrentNode copies them back. Two changes skip that round trip. The
 * delimiter is written into the node as soon as it is selected. Switching the request-type radio
 * button makes the detail panel save all visible tabs and rebuild the tab set. The account and
 * precision widgets are visible only while the checkbox is ticked.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.AbstractNumberField;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.parser.util.ImportProfitCenterPanel;
import com.calnolio.summa.parser.util.ImportTypeChooserPanel;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class SummaJDBCParserGeneralPanel extends InnerFormPanel implements SummaJDBCParserDetailPanel.DetailPanelTab{

	private final FormPanel generalPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private final FormPanel queryTypePanel = new FormPanel(UIText.DE("Abfrageart"), true);
	private final FormPanel separatorPanel = new FormPanel(UIText.DE("Trennzeichen"), true);
	private final FormPanel differencePanel = new FormPanel(UIText.DE("Differenz zwischen Soll und Haben"), true);
	
	private final LNLabel nameCaption = LNLabel.createCaption(UIText.DE("Name:"));
	private final LNLabel descriptionCaption = LNLabel.createCaption(UIText.DE("Beschreibung:"));
	private final StringField nameField = new StringField();
	private final LNTextArea descriptionField = new LNTextArea();
	private final ImportTypeChooserPanel importTypeChooser = new ImportTypeChooserPanel(false);
	private final ImportProfitCenterPanel profitCenterChooser = new ImportProfitCenterPanel(false);
	
	private final LNRadioButton separateQueryButton = new LNRadioButton(UIText.DE("Separate Abfrage der Bezeichnungen (mehrere SQL-Ausdrücke)"));
	private final LNRadioButton singleQueryButton = new LNRadioButton(UIText.DE("Wertetabelle enthält auch Bezeichnungen (1 SQL-Ausdruck)"));
	
	private final LNCheckBox autoAccountCheckBox = new LNCheckBox(UIText.DE("automatisch auf separates Konto buchen"));
	private final LNLabel accountCaption = LNLabel.createCaption(UIText.DE("Konto:"));
	private final StringField accountField = new StringField();
	private final LNLabel precisionCaption = LNLabel.createCaption(UIText.DE("Genauigkeit:"));
	/**
	 * Starts at 2 decimals and is limited to the range 0 to 10.
	 */
	private final NaturalFormattedNumberField precisionField = new NaturalFormattedNumberField(new NaturalFormattedNumber(2L,true), 0.0, 10.0);
	private final LNLabel decimalsLabel = LNLabel.createText(UIText.DE("Nachkommastelle(n)"));
	
	/**
	 * Offers every constant of SQLQueryNode.Delimiter.
	 */
	private final ListSelectionField separatorSelector = new ListSelectionField<>(SQLQueryNode.Delimiter.values());
	
	private final SummaJDBCParserDetailPanel detailPanel;
	
	/**
	 * Set by setCurrentNode and read directly by the listeners below.
	 */
	private SQLQueryNode currentNode;
	
	// request types: 1 = separate value request, 2 = single request
	private ItemListener itemListener = new ItemListener()
	{

		// One listener serves the checkbox and both radio buttons, choosing its branch by event
		// source.
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if(e.getSource() == autoAccountCheckBox)
			{
				// Runs on both ticking and unticking, so the account and precision widgets follow
				// the checkbox state.
				boolean visible = autoAccountCheckBox.isSelected();
				accountCaption.setVisible(visible);
				accountField.setVisible(visible);
				precisionCaption.setVisible(visible);
				decimalsLabel.setVisible(visible);
				precisionField.setVisible(visible);
				
			}else if(e.getSource() == separateQueryButton && e.getStateChange() == ItemEvent.SELECTED)
			{
				// setCurrentNode selects the radio button programmatically, which also fires this
				// event. The check means only a real change of type triggers a save and rebuild.
				if(currentNode.getRequestType() != SQLQueryNode.REQUEST_TYPE_MULTIPLE)
				{
					// set new type
					currentNode.setRequestType(SQLQueryNode.REQUEST_TYPE_MULTIPLE);
					
					// reloadTabs calls setCurrentNode on every visible tab, refilling their fields
					// from the node. Saving first keeps unsaved edits, including those on tabs the
					// rebuild is about to hide.
					detailPanel.saveCurrentNodes();
					detailPanel.reloadTabs();		
				}
			}else if(e.getSource() == singleQueryButton && e.getStateChange() == ItemEvent.SELECTED)
			{
				if(currentNode.getRequestType() != SQLQueryNode.REQUEST_TYPE_SINGLE)
				{
					//	set new type
					currentNode.setRequestType(SQLQueryNode.REQUEST_TYPE_SINGLE);
					
					detailPanel.saveCurrentNodes();
					detailPanel.reloadTabs();
					
				}
			}
		}
	};

	public SummaJDBCParserGeneralPanel(SummaJDBCParserDetailPanel detailPanel){
		this.detailPanel = detailPanel;
		
		buildLayout();
	}
	
	/**
	 * A null node leaves the widgets showing the previous node's values.
	 */
	@Override
	public void setCurrentNode(SQLQueryNode node){
		this.currentNode = node;
		
		if(currentNode != null){
			nameField.setText(node.getViewName());
			descriptionField.setText(node.getDescription());
			importTypeChooser.setImportType(node.getImportType());
			profitCenterChooser.setUseDefaultProfitCenterForBalanceAccounts(node.isUseDefaultProfitCenterForBalanceAccounts());
			
			separateQueryButton.setSelected(node.getRequestType() == SQLQueryNode.REQUEST_TYPE_MULTIPLE);
			singleQueryButton.setSelected(node.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE);
			separatorSelector.getOriginalModel().setSelectedItem(node.getDelimiter());
			// A null difference account means the feature is off. Any non-null value, even an
			// empty one, ticks the checkbox.
			String balancingAccount = node.getDifferenceAccount();
			boolean showDetails = balancingAccount != null;
			autoAccountCheckBox.setSelected(showDetails);
			accountCaption.setVisible(showDetails);
			accountField.setVisible(showDetails);
			accountField.setStringValue(balancingAccount);
			precisionCaption.setVisible(showDetails);
			precisionField.setVisible(showDetails);
			decimalsLabel.setVisible(showDetails);
			// The stored precision is loaded even while its field is hidden.
			precisionField.setFormattedNumber(new NaturalFormattedNumber(node.getDifferencePrecision(), true));
		}
	}
	
	/**
	 * If neither radio button is selected, the node keeps its request type. The delimiter is not
	 * written here because its listener already stores each change.
	 */
	@Override
	public void updateCurrentNode(){
		if(currentNode != null){
			currentNode.setViewName(nameField.getText());
			currentNode.setDescription(descriptionField.getText());
			currentNode.setImportType(importTypeChooser.getImportType());
			currentNode.setUseDefaultProfitCenterForBalanceAccounts(profitCenterChooser.isUseDefaultProfitCenterForBalanceAccounts());
			
			if(separateQueryButton.isSelected()){
				currentNode.setRequestType(SQLQueryNode.REQUEST_TYPE_MULTIPLE);
			}else if(singleQueryButton.isSelected()){
				currentNode.setRequestType(SQLQueryNode.REQUEST_TYPE_SINGLE);
			}
			
			if(autoAccountCheckBox.isSelected()){
				currentNode.setDifferenceAccount(accountField.getStringValue());
				// Stores the field's number as an int, for example 3 for three decimals.
				currentNode.setDifferencePrecision(precisionField.getFormattedNumber().intValue());
			}else{
				// Unticking clears the account and resets the precision to the default of 2.
				currentNode.setDifferenceAccount(null);
				currentNode.setDifferencePrecision(2);
			}
		}
	}
	
	@Override
	public Data getTabName()
	{
		return UIText.DE("Allgemein");
	}

	@Override
	public Container getContainer()
	{
		return this;
	}

	@Override
	public void setUsable(boolean usable)
	{
		// Passes this panel with no callback to the shared usability helper.
		LNSwingUtilities.updateUsability(this, (com.calnolio.lisa.widgets.Usable.Callback) null, usable);
	}
	
	private void buildLayout(){
		// general panel
		FormLayout layout = generalPanel.getFormLayout();
		layout.add(0, 0, nameCaption, FormAlignment.LABEL_WEST);
		layout.add(0, 1, descriptionCaption, FormAlignment.LABEL_WEST);
		layout.add(1, 0, nameField, FormAlignment.HORIZONTAL_FILL);
		layout.add(1, 1, descriptionField, FormAlignment.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(1);
		layout.addRowToFillIfSpaceAvailable(1);
		
		// query type panel
		layout = queryTypePanel.getFormLayout();
		layout.add(0, 0, separateQueryButton, FormAlignment.HORIZONTAL_FILL);
		layout.add(0, 1, singleQueryButton, FormAlignment.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		
		// Grouping makes the two radio buttons mutually exclusive. The deselected one then fires
		// DESELECTED, which the listener ignores.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(separateQueryButton);
		buttonGroup.add(singleQueryButton);
		
		// separator panel
		layout = separatorPanel.getFormLayout();
		layout.add(0, 0, LNLabel.createCaption(UIText.DE("Trennzeichen festlegen:")), FormAlignment.LABEL_WEST);
		layout.add(1, 0, separatorSelector);
		// A delimiter must always be chosen.
		separatorSelector.setNullAllowed(false);
		// Writes the chosen delimiter straight into the current node rather than waiting for
		// updateCurrentNode.
		separatorSelector.getOriginalModel().getPropertyChangeFacade().addPropertyChangeListener("selectionChanged", e -> {
			currentNode.setDelimiter((SQLQueryNode.Delimiter) e.getNewValue());
		});
		
		// difference panel
		// minimum width of a small number field
		precisionField.setMinimumSize(AbstractNumberField.WIDTH_SMALL_NUMBER_FIELD.getPixels(), 0);
		
		layout = differencePanel.getFormLayout();
		layout.add(0, 0, autoAccountCheckBox);
		layout.add(1, 0, accountCaption);
		// Spans columns 2 and 3 so that the account field lines up over the precision field and
		// the decimals label.
		layout.add(2, 0, 2, 1, accountField, FormAlignment.HORIZONTAL_FILL);
		layout.add(1, 1, precisionCaption);
		layout.add(2, 1, precisionField);
		layout.add(3, 1, decimalsLabel);
		
		layout.addColumnToFillIfSpaceAvailable(3);
		
		// scrollpane handling
		// 1 put all panels inside a panel
		InnerFormPanel panel = new InnerFormPanel();
		VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createEmbeddedDefaultFillLastRow(panel);
		flowLayout.addRow(generalPanel);
		flowLayout.addRow(importTypeChooser);
		flowLayout.addRow(profitCenterChooser);
		flowLayout.addRow(queryTypePanel);
		flowLayout.addRow(separatorPanel);
		flowLayout.addRow(differencePanel);
		
		flowLayout = VerticalFormFlowLayout.createEmbeddedDefaultFillLastRow(this);
		LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(panel);
		// A non-opaque viewport lets the panel's background show through the scroll pane.
		scrollPane.getViewport().setOpaque(false);
		flowLayout.addRow(scrollPane);
		
		// listeners
		separateQueryButton.addItemListener(itemListener);
		singleQueryButton.addItemListener(itemListener);
		autoAccountCheckBox.addItemListener(itemListener);
	}
}
