/*
 * Swing panel whose four grouped radio buttons choose how balance data is imported: period values,
 * cumulated balances, cumulated balances for the mirror only, or period values with an automatic
 * balancing entry. The choice travels as a SuSaDocument byte code. setImportType selects the
 * matching button, and getImportType reads the selection back.
 */
package com.calnolio.summa.parser.util;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.shared.container.SuSaDocument;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;

/**
 * 
 * A panel that offers the possibility to choose an import type for balance data.
 * 
 *
 * 
 */
public class ImportTypeChooserPanel extends InnerFormPanel {

	
	private LNRadioButton actualValuesButton;
	private LNRadioButton cumulatedValuesButton;
	private LNRadioButton mirrorButton;
	private LNRadioButton balancingButton;


	public ImportTypeChooserPanel( boolean aUseSubFormPanel ) {

		actualValuesButton = new LNRadioButton( UIText.DE( "Verkehrszahlen" ) );
		cumulatedValuesButton = new LNRadioButton( UIText.DE( "Salden (kumulierte Werte)" ) );
        mirrorButton = new LNRadioButton(UIText.DE("Salden (kumulierte Werte) - nur Spiegel"));
		balancingButton = new LNRadioButton(UIText.DE("Verkehrszahlen und automatische Gegenbuchung"));

        // Must follow the button creation, because buildLayout groups and places the buttons.
        buildLayout( aUseSubFormPanel);
	}

	/**
	 * @param aImportType  2 for actual values, 3 for cumulated values, 4 for cumulated values (mirror only),
	 *                     1 for actual values with automatic balancing entry
	 */
	public void setImportType( byte aImportType ) {
		// Each button is tested against its own code, so only the button whose code equals
		// aImportType is set to selected.
		actualValuesButton.setSelected( aImportType == SuSaDocument.TYPE_VERKEHRSZAHLEN );
        mirrorButton.setSelected(aImportType == SuSaDocument.TYPE_ANALYSIS_SALDO);
		cumulatedValuesButton.setSelected( aImportType == SuSaDocument.TYPE_SUSA_SALDO );
        balancingButton.setSelected(aImportType == SuSaDocument.TYPE_AUTOBOOKING);
    }

	/**
	 *
	 * @return 2 for actual values, 3 for cumulated values, 4 for cumulated values (mirror only),
	 *         1 for actual values with automatic balancing entry
	 */
	public byte getImportType() {
		// Checks run mirror, cumulated, then balancing. If none of these is selected, including
		// when nothing is selected at all, the result falls back to TYPE_VERKEHRSZAHLEN.
		if ( mirrorButton.isSelected()) {
            return SuSaDocument.TYPE_ANALYSIS_SALDO;
		} else if ( cumulatedValuesButton.isSelected() ) {
			return SuSaDocument.TYPE_SUSA_SALDO;
        } else if (balancingButton.isSelected()) {
           return SuSaDocument.TYPE_AUTOBOOKING;
        } else {
			return SuSaDocument.TYPE_VERKEHRSZAHLEN;
		}
	}

	//********************************************************************************
	//
	// GUI
	//
	
	private void buildLayout( boolean aUseSubFormPanel ) {

		// No button is preselected, so a fresh panel reports TYPE_VERKEHRSZAHLEN from
		// getImportType until a button or setImportType changes that.
		final ButtonGroup radioButtonGroup = new ButtonGroup();
		radioButtonGroup.add( actualValuesButton );
		radioButtonGroup.add( cumulatedValuesButton );
        radioButtonGroup.add(mirrorButton);
        radioButtonGroup.add(balancingButton);

		// layout panel
		FormPanel formPanel = new FormPanel( UIText.DE( "Importart:" ), !aUseSubFormPanel );
		formPanel.setFormPanelType( aUseSubFormPanel ? FormPanel.FormPanelType.SUB_FORM_PANEL : FormPanel.FormPanelType.FORM_PANEL );
		FormLayout formPanelLayout = formPanel.getFormLayout();
		// The four buttons form a two-by-two grid at (0,0), (0,1), (1,0) and (1,1), with a column
		// gap added before index 1.
		formPanelLayout.add( 0, 0, actualValuesButton );
        formPanelLayout.add(0, 1, mirrorButton);
		formPanelLayout.add( 1, 0, cumulatedValuesButton );
        formPanelLayout.add(1, 1, balancingButton);
        formPanelLayout.setHorizontalGapBefore(1, FormGap.GAP_BETWEEN_COLUMNS);

		final VerticalFormFlowLayout filler = VerticalFormFlowLayout.createEmbeddedDefault( this );
		filler.addFillableRow( formPanel );
	}
	
}
