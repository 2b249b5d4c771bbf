/*
 * Shows the legal entity partners as a read-only HTML document in a scroll pane whose height is
 * capped at 50, with hyperlinks followed by the default handler. init creates the editor, and
 * addRow places it and builds the scroll pane. activate loads the document from the model key
 * "legalEntityPartnersMediaDocument", and setVisible hides the row unless FC1 is enabled.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows;

import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.border.EmptyBorder;

import ln.base_data.i18n.UIText;

/** A panel row to display the legal entity partners. */
public class MultiLegalEntityPartnerRow extends AbstractGeneralPanelRow
{

	private final SimpleMediaDocumentSource mediaDocumentSource = new SimpleMediaDocumentSource();
	/**
	 * Created in init and used by addRow, so init has to run before addRow.
	 */
	private EmbeddedHTMLEditor partnerEditor;
	private final LNLabel partnerCaption = LNLabel.createCaption( UIText.DE( "Partner:" ));
	/**
	 * Created in addRow and used by setVisible, so addRow has to run before any setVisible call.
	 */
	private LNScrollPane partnerScrollPane;

	@Override
	public void addRow( FormLayout formLayout, int row )
	{
		mediaDocumentSource.setHyperlinkHandler( new DefaultMediaDocumentSourceHyperlinkHandler() );
		partnerEditor.setBorder( BorderFactory.createEmptyBorder() );

		formLayout.setVerticalGapBefore( row, FormGap.MINOR_GAP );

		partnerCaption.setBorder( new EmptyBorder( 5, 0, 0, 0 ) );
		formLayout.add( 0, row, partnerCaption, FormPanel.NORTHWEST );

		partnerScrollPane = LNScrollPane.createForInnerFormPanel( InnerFormPanel.createWithNoGap( new Component[] { partnerEditor } ) );
		// Width stays unbounded while height is capped at 50 pixels, so a long partner list
		// scrolls instead of growing the form.
		partnerScrollPane.setMaximumSize( new Dimension( Integer.MAX_VALUE, 50 ) );
		formLayout.add( 1, row, partnerScrollPane, FormPanel.HORIZONTAL_FILL );
	}


	@Override
	public void activate()
	{
		super.activate();
		// Reloaded on every activation so the shown document follows the current model; the cast
		// needs the model value to be a MediaDocument or null.
		mediaDocumentSource.setMediaDocument( (MediaDocument) getModel().get( "legalEntityPartnersMediaDocument" ) );
	}


	@Override
	protected void init()
	{
		partnerEditor = new EmbeddedHTMLEditor( getDetailPanelContext(), mediaDocumentSource, new ReadOnlyHTMLEditorConfig() );
	}



	@Override
	protected void setVisible( boolean visible )
	{
		// Example: visible true with FC1 disabled gives showPartners false, so the caption and
		// scroll pane both stay hidden.
		boolean showPartners = visible && ConsolidatableElementClientUtil.isFC1Enabled();
		partnerCaption.setVisible( showPartners );
		partnerScrollPane.setVisible( showPartners );
	}

}
