/*
 * Builds the license detail tab with two extra module checkboxes, E-Bilanz and ERiC-Service, and
 * two limit rows, for instance documents and for read-write databases, each with its own
 * "unlimited" checkbox. A model value of 1000 marks a limit as unlimited. Ticking an unlimited box
 * writes 1000 and unticking it writes 1, and updateGUI and shouldSetUsable disable the matching
 * field whenever the value is 1000. One shared listener edits the model's module set and then
 * fires "modules". Any change to "instanceDocuments" reruns initChosenModules so the checkboxes
 * follow the model.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;

public class License91DPSectionTab extends License90DPSectionTab {

	/**
	 * Both module checkboxes share this listener, which tells them apart by event source and fires
	 * "modules" only after the module set has been changed.
	 */
	private final ActionListener moduleChangeListener2 = e->{
		if(e.getSource()==this.eBalanceCheckBox) {

			LicenseModule changedModule = LicenseModule.E_BALANCE;

			// Called before the module set changes, with the checkbox's new selection state.
			this.updateCompanyBens(this.eBalanceCheckBox.isSelected());

			if(this.eBalanceCheckBox.isSelected()) {
				// E_BALANCE is added before "instanceDocuments" is set because that set triggers
				// initChosenModules, which re-reads the module set. With the reverse order the
				// E-Bilanz checkbox would be unticked again at once.
				this.getModulesFromModel().add(changedModule);
				// Default Number of Instances 

				this.getDPSectionModel().set("instanceDocuments", new FormattedNumber(1L, 0, true));

				// E-Bilanz also enables power import
				this.getModulesFromModel().add(LicenseModule.POWER_IMPORT);
					
			} else{
				// Removing first follows the same logic: when the count drops to 0,
				// initChosenModules already sees E_BALANCE gone. POWER_IMPORT is not removed here.
				this.getModulesFromModel().remove(changedModule);

				// reset instance documents number

				this.getDPSectionModel().set("instanceDocuments", new FormattedNumber(0L, 0, true));

			}

			this.getDPSectionModel().firePropertyChange("modules");
		}
		//EricService
		else if(e.getSource()==this.ericServiceCheckBox) {

			LicenseModule changedModule = LicenseModule.ERIC_SERVICE;
			// ERiC-Service only toggles its own module and touches no limit values.
			if(this.ericServiceCheckBox.isSelected()) this.getModulesFromModel().add(changedModule);
			else this.getModulesFromModel().remove(changedModule);
			this.getDPSectionModel().firePropertyChange("modules"); 
		}
	};


	/**
	 * Keeps the limit fields disabled while their value is 1000, whatever usable is requested. For
	 * example, instanceDocuments at 1000 gives false even for usable true, while 5 passes usable
	 * through.
	 */
	@Override
	public boolean shouldSetUsable(Usable u, boolean usable){

		if( u==instanceDocumentsField){
			return ((FormattedNumber)this.getDPSectionModel().get("instanceDocuments")).intValue()!=1000 && usable;
		}
		else if( u==databasesField){
			return ((FormattedNumber)this.getDPSectionModel().get("maximumNumberOfDatabases")).intValue()!=1000 && usable;
		}
		else {
			return super.shouldSetUsable(u, usable);
		}
	}

	private final LNCheckBox unlimitedInstanceDocumentsCheckBox = 
			new LNCheckBox(UNLIMITED);
	
	private final LNCheckBox eBalanceCheckBox = 
			new LNCheckBox(UIText.DE("E-Bilanz"));
	
	private final LNCheckBox ericServiceCheckBox = 
			new LNCheckBox(UIText.DE("ERiC-Service"));
	
	private final LNLabel eBalanceUnitsLabel =
			LNLabel.createCaption(UIText.DE("Anzahl Berichtseinheiten je E-Bilanzmappe:"));

	/**
	 * Accepts 1 to 1000 and starts at 0. Since 1000 doubles as the unlimited value, the upper
	 * bound is also the unlimited setting.
	 */
	private final PanelFormattedNumberField instanceDocumentsField = 
			new PanelFormattedNumberField(new FormattedNumber(0l,0,true), 1.0, 1000.0);          
	
	private final LNCheckBox unlimitedDatabasesCheckBox = 
			new LNCheckBox(UNLIMITED);
	
	private final PanelFormattedNumberField databasesField = 
			new PanelFormattedNumberField(new FormattedNumber(0l,0,true), 1.0, 1000.0);

	@Override
	protected void initDPSection(DPSection panel) {
		// The parent section is set up before these widgets are wired, so the model returned by
		// panel.getDPSectionModel() is the one the fields bind to.
		super.initDPSection(panel);

		// Listener for module check box

		this.eBalanceCheckBox.addActionListener(moduleChangeListener2);
		this.ericServiceCheckBox.addActionListener(moduleChangeListener2);

		// Listener for unlimited check box

		this.unlimitedInstanceDocumentsCheckBox.addActionListener(e -> this.applyInstanceDocumentsLimit());

		// Bind number of instance documents field
		this.instanceDocumentsField.setModelAndKey(panel.getDPSectionModel(),
				"instanceDocuments");

		this.unlimitedDatabasesCheckBox.addActionListener(e -> this.applyDatabasesLimit());

		// Bind number of max number of databases
		this.databasesField.setModelAndKey(
				panel.getDPSectionModel(), "maximumNumberOfDatabases");   

		// Listener for changes in instanceDocuments

		panel.getDPSectionModel().getPropertyChangeFacade()
		.addPropertyChangeListener("instanceDocuments",	 (e->{
			this.initChosenModules();
		} ) );


	}

	/**
	 * Puts the E-Bilanz units row into the given row: label in column 0, number field in column 1,
	 * unlimited checkbox in column 2.
	 */
	@Override
	protected void fillUserAndAccountingAreaLayout(FormLayout p, int currentRow) {
		// Anzahl Berichtseinheiten bei E-Bilanz
		p.add(
				0, currentRow, 
				this.eBalanceUnitsLabel, 
				FormAlignment.LABEL_WEST);
		// Textfield for field
		p.add(
				1, currentRow,
				this.instanceDocumentsField,
				FormAlignment.HORIZONTAL_FILL);
		// Checkbox for matching unlimited state
		p.add(2, currentRow, this.unlimitedInstanceDocumentsCheckBox);

		p.setVerticalGapBefore(this.instanceDocumentsField, FormGap.MINOR_GAP);

	}

	/**
	 * Uses the same three-column row as the instance documents row, with no vertical gap before
	 * it.
	 */
	@Override
	protected void fillDatabaseLayout(FormLayout p, int currentRow) {

		// Anzahl zugelassener Datenbanken (read-write)
		p.add(0, currentRow, LNLabel.createCaption(UIText.DE("Anzahl Datenbanken mit Schreibzugriff:")), 
				FormAlignment.LABEL_WEST);
		// Textfield
		p.add(1, currentRow, this.databasesField, FormAlignment.HORIZONTAL_FILL);
		// Checkbox for matching unlimited state
		p.add(2, currentRow, this.unlimitedDatabasesCheckBox);

		p.setVerticalGapBefore(this.databasesField, FormGap.NO_GAP);


	}


	@Override
	protected LNCheckBox[] getModuleCheckBoxes(){

		// Adds the E-Bilanz and ERiC-Service boxes between group reporting and power import.
		return new LNCheckBox[]{
				this.getModuleControllingCheckBox(),
				this.getModuleConsolidationCheckBox(),
				this.getModuleGroupReportingCheckBox(),
				this.eBalanceCheckBox,
				this.ericServiceCheckBox,
				this.getModulePowerImportCheckBox()};
	}

	@Override
	protected void updateGUI(){
		super.updateGUI();
		// The whole E-Bilanz units row is shown only while the E-Bilanz checkbox is ticked.
		boolean eBalance = this.eBalanceCheckBox.isSelected();
		this.instanceDocumentsField.setVisible(eBalance);
		this.eBalanceUnitsLabel.setVisible(eBalance);
		this.unlimitedInstanceDocumentsCheckBox.setVisible(eBalance);

		int instanceDocumentsNumber  = ((FormattedNumber) this.getDPSectionModel().get("instanceDocuments")).intValue();

		// Values below 1000 leave the field editable (if the tab is usable) and untick unlimited;
		// exactly 1000 disables the field and ticks unlimited.
		this.instanceDocumentsField.setUsable(instanceDocumentsNumber<1000 && this.isUsable());
		this.unlimitedInstanceDocumentsCheckBox.setSelected(instanceDocumentsNumber==1000);

		int databasesNumber  = ((FormattedNumber) this.getDPSectionModel().get("maximumNumberOfDatabases")).intValue();

		this.databasesField.setUsable(databasesNumber<1000 && isUsable());
		this.unlimitedDatabasesCheckBox.setSelected(databasesNumber==1000);

	}

	@Override
	protected void initChosenModules(){
		// Both checkboxes are set from the model before the parent class handles the remaining
		// modules.
		eBalanceCheckBox.setSelected(this.getModulesFromModel().contains(LicenseModule.E_BALANCE));
		ericServiceCheckBox.setSelected(this.getModulesFromModel().contains(LicenseModule.ERIC_SERVICE));
		super.initChosenModules();

	}

	@Override
	protected boolean isCompanyBensEnabled() {
		// Company bens are also enabled when FI_CONSOLIDATION_2 or E_BALANCE is licensed, in
		// addition to the parent's conditions.
		return super.isCompanyBensEnabled() || 
				this.getModulesFromModel().contains(LicenseModule.FI_CONSOLIDATION_2) ||
				this.getModulesFromModel().contains(LicenseModule.E_BALANCE); 
	}

	protected LNCheckBox getModuleEBalanceCheckBox(){
		return this.eBalanceCheckBox;
	}
	protected LNCheckBox getModuleEricServiceCheckBox(){
		return this.ericServiceCheckBox;
	}

	private void applyInstanceDocumentsLimit() {
		// Unticking does not restore the previous value; it always resets to 1. For example, 1000
		// becomes 1, not the number entered before.
		int newLimitValue = this.unlimitedInstanceDocumentsCheckBox.isSelected() ? 1000 : 1;
		this.getDPSectionModel().set("instanceDocuments", new FormattedNumber(newLimitValue, 0, true));
		// The GUI is refreshed after the model write so field enablement and checkbox state match
		// the new value.
		this.updateGUI();
	}

	private void applyDatabasesLimit() {
		int newLimitValue = this.unlimitedDatabasesCheckBox.isSelected() ? 1000 : 1;
		this.getDPSectionModel().set("maximumNumberOfDatabases", new FormattedNumber(newLimitValue, 0, true));
		this.updateGUI();
	}

}
