/*
 * Computes which drill-down dimensions a report row may switch to, based on the row's element and
 * its row dimension provider. resolveDrillDownDimensions stores both arguments in fields and then
 * runs four independent checks, each of which may add one dimension: items, reportingunit,
 * adjustmentlevel and partner. Two of the checks are gated by the view configuration validator,
 * and the partner check is gated by a flag read once when the resolver is constructed. Each call
 * overwrites the stored element and provider, so the private checks always see the arguments of
 * the latest call.
 */
package com.calnolio.summa.servlet.rest.webclient;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.servlet.rest.webclient.content.ViewConfigurationValidator;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;
import com.calnolio.summa.servlet.rest.webclient.structure.RowDimensionProvider;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves the correct drill down dimensions for an element.
 */
final class DrillDownDimensionResolver {
	private final ViewConfigurationValidator validator;
	/**
	 * Read only once, in the constructor, so every resolve call on this instance uses the same
	 * answer for the partner check.
	 */
	private final boolean hasUserDefinedPartnerItems;
	
	/**
	 * Set by each resolveDrillDownDimensions call and read by the private checks below; both
	 * fields stay null until the first call.
	 */
	private Identifiable identifiable;
	private RowDimensionProvider provider;
	
	DrillDownDimensionResolver(@NotNull ViewConfigurationValidator validator) {
		this.validator = validator;
		this.hasUserDefinedPartnerItems = SummaRoot.current()
		                                           .getLegalEntityPartnerFacade()
		                                           .hasUserDefinedLegalEntityPartnerItems();
	}
	
	@NotNull
	EnumSet<DrillDownDimension> resolveDrillDownDimensions(@NotNull Identifiable identifiable, @NotNull RowDimensionProvider provider) {
		this.identifiable = identifiable;
		this.provider = provider;
		
		EnumSet<DrillDownDimension> set = EnumSet.noneOf(DrillDownDimension.class);
		
		if (hasPositionValueHolder()) {
			set.add(DrillDownDimension.items);
		}
		// Because isReportingUnitAvailable returns true, reportingunit is added exactly when the
		// consolidatable configuration is valid.
		if (!validator.invalidConsolidatableConfiguration() && isReportingUnitAvailable()) {
			set.add(DrillDownDimension.reportingunit);
		}
		if (!validator.invalidValuationLevelConfiguration() && hasAdjustmentLevel()) {
			set.add(DrillDownDimension.adjustmentlevel);
		}
		if (hasUserDefinedPartnerItems && isPartnerAvailable()) {
			set.add(DrillDownDimension.partner);
		}
		// The EnumSet overload of copyOf accepts an empty set, so an element that passes no check
		// yields an empty set rather than an exception.
		return EnumSet.copyOf(set);
	}
	
	/**
	 * If both the current and the initial value holder are null, instanceof is false and items is
	 * not offered.
	 */
	private boolean hasPositionValueHolder() {
		ValueHolder valueHolder = provider.getValueHolder();
		if (valueHolder == null) {
			// fall back to the initial drill down value holder
			valueHolder = provider.getInitialDrillDownValueHolder();
		}
		return valueHolder instanceof Position;
	}
	
	private boolean isReportingUnitAvailable() {
		// always available
		return true;
	}
	
	/**
	 * Example: an empty ValuationLevelGroup gives true for an Account element and false for any
	 * other element, while a non-group level or null gives false.
	 */
	private boolean hasAdjustmentLevel() {
		ValuationLevel valuationLevel = provider.getAdjustmentLevel();
		if (valuationLevel == null) {
			// fall back to the initial drill down adjustment level
			valuationLevel = provider.getInitialDrillDownAdjustmentLevel();
		}
		if (valuationLevel instanceof ValuationLevelGroup) {
			// account adjustment groups are always available
			if (identifiable instanceof Account) {
				return true;
			}
			if (!((ValuationLevelGroup) valuationLevel).getAssignedValuationLevels().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isPartnerAvailable() {
		// Partner drill down is not available in the following cases:
		//  1. the identifiable is a partner item itself
		//  2. we are working with a calculated position
		//  3. the drill down stems from a partner item
		
		if (identifiable instanceof LegalEntityPartnerItem) {
			return false;
		}
		if (identifiable instanceof CalculatedPosition) {
			return false;
		}
		// A null partner fails instanceof, so partner stays available when the provider has no
		// partner set.
		if (provider.getPartner() instanceof LegalEntityPartnerItem) {
			return false;
		}
		return true;
	}
}
