/*
 * Shows one profit-center settings panel in a scroll pane that fills the form, and copies its
 * single balance-account flag to and from an SEPContext.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.summa.parser.util.ImportProfitCenterPanel;

/**
 * The panel to set the SEP cost center related settings. This is currently
 * just the {@link ImportProfitCenterPanel}.
 */
public class SEPCostCenterPanel extends FormPanel {
	/**
	 * The only setting shown; both storeSettings and loadSettings read or write its flag.
	 */
	private final ImportProfitCenterPanel profitCenterPanel = new ImportProfitCenterPanel(true);

	/**
	 * Constructor
	 */
	public SEPCostCenterPanel() {
		super(true);
		buildLayout();
	}

	/**
	 * Writes the panel's current checkbox state into the context.
	 */
	void storeSettings(SEPContext context) {
		context.setUseDefaultProfitCenterForBalanceAccounts(profitCenterPanel.isUseDefaultProfitCenterForBalanceAccounts());
	}

	void loadSettings(SEPContext context) {
		profitCenterPanel.setUseDefaultProfitCenterForBalanceAccounts(context.isUseDefaultProfitCenterForBalanceAccounts());
	}

	/*
	 * Private Methods
	 */
	private void buildLayout() {
		VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createDefault(this);
		// The scroll pane keeps the nested panel usable when the form is smaller than it.
		flowLayout.addFillableRow(LNScrollPane.createForInnerFormPanel(profitCenterPanel));
	}

}
