/*
 * Shows a caption and, next to it, either a hyperlink named after the consolidation circle stored
 * in the model under "legalConsolidationCircle" or a "not assigned" label. addRow builds the inner
 * panel holding both widgets. setVisible decides which one appears from the current model value,
 * and a click on the link navigates the detail panel to the circle's section.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * A panel row to show the assigned consolidation circle.
 */
public class ConsolidationCircleRow extends AbstractGeneralPanelRow
{
	private final LNLabel captionLabel = LNLabel.createCaption( UIText.DE( "Konsolidierungskreis:" ) );
	private final LNLabel notAssignedLabel = new LNLabel( UIText.DE( "nicht zugeordnet" ) );

	private final LNHyperlink circleLink = new LNHyperlink();

	private InnerFormPanel innerFormPanel;

	/**
	 * The circle is read at click time; the link is only visible after setVisible found a non-null
	 * circle, so the value is expected to be present here.
	 */
	private final ActionListener navigationListener = event -> {
		final IdentifiableView legalConsolidationCircle = getConsolidationCircle();

		getDetailPanelContext().navigateTo(
				new ObjectIDNavigationPoint("consolidationCircleSection_",
						legalConsolidationCircle.getNameData(), legalConsolidationCircle.getObjectID() ) );
	};



	@Override
	public void addRow(final FormLayout formLayout, final int row)
	{
		// innerFormPanel exists only after addRow, so setVisible relies on addRow having run
		// first.
		innerFormPanel = new InnerFormPanel();
		HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault( innerFormPanel );
		layout.addColumn( circleLink );
		layout.addColumn( notAssignedLabel );

		formLayout.add( 0, row, captionLabel, FormPanel.LABEL_WEST );
		formLayout.add( 1, row, innerFormPanel, FormPanel.WEST );
	}



	@Override
	public boolean shouldSetUsable(final Usable usable, final boolean flag)
	{
		if (Util.equals( circleLink, usable ))
		{
			// The link's usability is the inverse of the given flag: flag true gives false, flag
			// false gives true.
			return !flag;
		}

		return super.shouldSetUsable( usable, flag );
	}



	@Override
	protected void init()
	{
		circleLink.addActionListener( navigationListener );
	}



	@Override
	protected void setVisible(final boolean visible)
	{
		captionLabel.setVisible( visible );
		innerFormPanel.setVisible( visible );

		// The choice between link and label is only re-made when the row becomes visible; hiding
		// leaves both child states unchanged under the hidden inner panel.
		if (visible)
		{
			final IdentifiableView circle = getConsolidationCircle();

			if (circle == null)
			{
				notAssignedLabel.setVisible( true );
				circleLink.setVisible( false );
			}
			else
			{
				circleLink.setText( circle.getNameData() );
				circleLink.setVisible( true );
				notAssignedLabel.setVisible( false );
			}
		}
	}



	/** @return the assigned consolidation circle (may be null) */
	private IdentifiableView getConsolidationCircle()
	{
		return (IdentifiableView) getModel().get( "legalConsolidationCircle" );
	}
}
