package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.position.LedgerCarriedForwardAccountPanel;
import com.calnolio.summa.client.sections.position.UnitAndValueTypeAccountPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Shows the carried-forward ledger account settings as a tab of a value-holder properties section.
 * The account panel and a hint label share one grid cell. On activation the tab shows the panel
 * when the model's "unitType" is currency, and the hint otherwise. This switch happens only when
 * the parent position's model belongs to a sub-ledger, meaning getGeneralLedgerOIDIfSubLedger
 * returns a non-zero OID; otherwise activate and deactivate leave the panel alone.
 */
@SuppressWarnings("all")
public class LedgerCarriedForwardAccountDPSectionTab
	extends ValueHolderPropertyDPSectionTab
	implements Usable.Callback
{
	private final LedgerCarriedForwardAccountPanel ledgerAccountPanel;
	private final LNLabel ledgerHintLabel;

	LedgerCarriedForwardAccountDPSectionTab() {
		super(UIText.DE("\u00dcbertrag"));
		ledgerAccountPanel = new LedgerCarriedForwardAccountPanel();
		ledgerHintLabel = new LNLabel(UIText.DE("Nur Konten mit dem Datentyp 'W\u00e4hrungsbetrag' werden in das Hauptbuch \u00fcbertragen!"));
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		super.initDPSection(dpSection);
		// Binds the panel to the tab's model; the context must supply a ClarkAppFrameViewConfig
		// for the cast.
		ledgerAccountPanel.init(getModel(), (ClarkAppFrameViewConfig)getContext().getAppFrameViewConfig());
	}

	@Override
	protected void activate() {
		if (StatisticsUtil.getGeneralLedgerOIDIfSubLedger(((PositionTreeDataNode) getModel().get("parent position")).getPositionModelOID()) != 0L)
		{
			ledgerAccountPanel.activate();

			// The unit type is compared both to a byte code and to the CURRENCY enum constant, so
			// either form counts as currency.
			boolean isCurrency = Util.equals(getModel().get("unitType"), Byte.valueOf((byte) 11))
					|| Util.equals(getModel().get("unitType"), UnitAndValueTypeAccountPanel.UnitType.CURRENCY);

			ledgerAccountPanel.setVisible(isCurrency);
			ledgerHintLabel.setVisible(!isCurrency);
		}
	}

	@Override
	protected void deactivate() {
		if (StatisticsUtil.getGeneralLedgerOIDIfSubLedger(((PositionTreeDataNode) getModel().get("parent position")).getPositionModelOID()) != 0L)
			ledgerAccountPanel.deactivate();
	}

	@Override
	protected void initUI() {
		FormLayout fl = getContentPanelLayout();
		// Both widgets go into cell (0,0); the visibility switch in activate keeps only one of
		// them shown.
		fl.add(0, 0, ledgerAccountPanel, FormAlignment.HORIZONTAL_FILL);
		fl.add(0, 0, ledgerHintLabel, FormLayout.WEST);

		fl.addColumnToFillIfSpaceAvailable(0);
		fl.setColumnToCrunchIfNecessary(0, 20);
	}
}
