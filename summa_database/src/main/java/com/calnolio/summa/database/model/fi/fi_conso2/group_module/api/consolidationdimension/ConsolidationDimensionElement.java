package com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension;

import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;

import ln.imdb.Persistent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The {@link ConsolidationDimensionElement} represents one element of {@link ConsolidationDimension}.
 */
@Persistent
public interface ConsolidationDimensionElement extends ConsolidationAreaElement, LegalEntityPartnerHolder, ManagedNameIdentifiable,
		ConsolidationDimensionElementRQLCapable, ReferenceTarget<ConsolidationUnit> {

	/**
	 * Name of the property change event of a consolidation dimension element.
	 */
	String PROPERTY_CHANGE_EVENT_NAME = "consolidationDimensionElementPropertyChangeEventName";

	/**
	 * Gets the associated {@link ConsolidationDimension}.
	 *
	 * @return ConsolidationDimension
	 */
	ConsolidationDimension findConsolidationDimension();

	/**
	 * Gets the {@link TransactionCurrency}.
	 *
	 * @return TransactionCurrency
	 */
	@Nullable TransactionCurrency getTransactionCurrency();
	/**
	 * Sets the associated {@link TransactionCurrency}.
	 *
	 * @param transactionCurrency TransactionCurrency
	 */
	void setTransactionCurrency(@NotNull TransactionCurrency transactionCurrency);



	/**
	 * Gets {@link LegalEntityPartnerItem}.
	 *
	 * @return LegalEntityPartnerItem
	 */
	@Nullable LegalEntityPartnerItem getLegalEntityPartnerItem();
	/**
	 * Sets the associated {@link LegalEntityPartnerItem}.
	 *
	 * @param legalEntityPartnerItem LegalEntityPartnerItem
	 */
	void setLegalEntityPartnerItem(@NotNull LegalEntityPartnerItem legalEntityPartnerItem);

	/**
	 * Whether the configuration of this {@link ConsolidationDimensionElement} is complete.
	 *
	 * @return boolean
	 */
	boolean isConfigurationComplete();
}
