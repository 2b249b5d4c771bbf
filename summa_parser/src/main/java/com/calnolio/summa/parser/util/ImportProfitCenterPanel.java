/*
 * Swing panel with two grouped radio buttons that choose between always using the default profit
 * center for balance accounts and using the profit centers given. Its boolean getter and setter
 * map onto those buttons. The default option is selected when the panel is built.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

/**
 *
 * A panel that offers the possibility to choose a profit center for balance data.
 *
 *
 */
public class ImportProfitCenterPanel extends InnerFormPanel {


	private LNRadioButton defaultProfitCenterButton;
	private LNRadioButton specifiedProfitCenterButton;


	public ImportProfitCenterPanel( boolean aUseSubFormPanel ) {

		defaultProfitCenterButton = new LNRadioButton( UIText.DE( "Immer Standardkostenstelle verwenden" ) );
		specifiedProfitCenterButton = new LNRadioButton( UIText.DE( "Angegebene Kostenstellen verwenden" ) );

		// Called after both buttons exist, because buildLayout adds them to the button group and
		// the form.
		buildLayout( aUseSubFormPanel);
	}

	public boolean isUseDefaultProfitCenterForBalanceAccounts() {
		return defaultProfitCenterButton.isSelected();
	}

	public void setUseDefaultProfitCenterForBalanceAccounts( boolean aUseDefaultProfitCenterForBalanceAccounts ) {
		// Setting both buttons puts the specified option into the selected state when the flag is
		// false.
		defaultProfitCenterButton.setSelected( aUseDefaultProfitCenterForBalanceAccounts);
		specifiedProfitCenterButton.setSelected( !aUseDefaultProfitCenterForBalanceAccounts);
	}

	//********************************************************************************
	//
	// GUI
	//

	private void buildLayout( boolean aUseSubFormPanel ) {

		final ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add( defaultProfitCenterButton);
		radioButtonGroup.add( specifiedProfitCenterButton);
		defaultProfitCenterButton.setSelected( true);

		// layout panel
		FormPanel formPanel = new FormPanel( UIText.DE( "Kostenstellen in der Bilanz:" ), !aUseSubFormPanel );
		// The flag picks the SUB_FORM_PANEL or the FORM_PANEL type. The buttons are placed at
		// (0,0) and (0,1), and the form is added as a fillable row of this panel.
		formPanel.setFormPanelType( aUseSubFormPanel ? FormPanel.FormPanelType.SUB_FORM_PANEL : FormPanel.FormPanelType.FORM_PANEL );
		FormLayout formPanelLayout = formPanel.getFormLayout();
		formPanelLayout.add( 0, 0, defaultProfitCenterButton);
		formPanelLayout.add( 0, 1, specifiedProfitCenterButton);

		final VerticalFormFlowLayout filler = VerticalFormFlowLayout.createEmbeddedDefault( this );
		filler.addFillableRow( formPanel );
	}

}
