package com.calnolio.fi_app_ui.dimensionsupport;

/**
 * What the hosting application offers apps to work on its dimensions.
 */
public interface DimensionSupportFacade {

	CategorySupportFacade categorySupportFacade();

	PartnerSupportFacade partnerSupportFacade();

	AdjustmentLevelSupportFacade adjustmentLevelFacade();

	TransactionTypeSupportFacade transactionTypeFacade();

	DialogsSupportFacade dialogsFacade();
}
