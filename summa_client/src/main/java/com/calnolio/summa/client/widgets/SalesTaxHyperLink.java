/*
 * Link that opens the sales tax dialog; when given a TreeSelectionField, it sits at the bottom of
 * that field's popup.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;

import ln.base_data.i18n.UIText;

public final class SalesTaxHyperLink extends LNHyperlink {

	public SalesTaxHyperLink() {
		super(UIText.DE("Umsatz-/Vorsteuerkonfiguration bearbeiten"));
	}

	public void init(UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
		this.init(null, uiContext, appFrameViewConfig);
	}

	/**
	 * The context may be null, which leaves the link outside any popup.
	 */
	public void init(TreeSelectionField context, UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
		if (context != null) {
			context.setPopupBottomComponent(this);
		}

		// A new dialog creator, and so a freshly generated section, is made on each click; the
		// popup is hidden before showDialog.
		addActionListener(e -> {
			final SalesTaxDialogCreator creator = new SalesTaxDialogCreator(SalesTaxHyperLink.this, uiContext, appFrameViewConfig);
			if (context != null) {
				// hide the combobox popup before showing the dialog
				context.setPopupVisible(false);
			}
			creator.showDialog();
		});
	}

}
