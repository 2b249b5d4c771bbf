package com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;

import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

/***********************************************
 * 
 * @see ProfitCenterFormData
 */
public interface ProfitCenterFormBlockData extends FormBlockData {

	/***************************************************** CLASS-DATA  */

	/** Identifies a block's label. */
	String PARAM_LABEL = "KEY_label";

	/**
	 * Identifies a row's account.
	 */
	String PARAM_ACCOUNT = "KEY_account";

	/**
	 * Identifies a row's legal entity partner.
	 */
	String PARAM_LEGALENTITYPARTNER = "KEY_legalEntityPartner";

	/*********************************************** PUB: Extra methods */

	/**
	 * Must be called by {@link ProfitCenterFormData} if a profit center is
	 * removed in order to remove the corresponding data.
	 * 
	 * @param profitCenter The profit center to remove
	 */
	void profitCenterRemoved(long profitCenter);
}
