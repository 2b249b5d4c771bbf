/*
 * Expands a financial value holder reference according to the requested split mode. The holder is
 * loaded once, and then each mode checks its type: ACCOUNTING_UNIT needs a FinancialArea and
 * returns its financial units, FINANCIAL_AREA needs a QuoteDependentReferenceTarget and returns
 * its bottom-level profit centers, and NONE returns the holder alone. A holder of the wrong type
 * causes an UnsupportedOperationException that names its class.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util.splitup;

import com.calnolio.base.collection.JdkCollectionBridge;
import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.fi_api.values.query.FinancialValueHolderRef;
import com.calnolio.fi_api.values.query.FinancialValueHolderSplitup;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;

public final class ProfitCenterSplitUpHandler {

	
	/**
	 * Throwing here stops the static-only class from being instantiated, even through reflection.
	 */
	private ProfitCenterSplitUpHandler(){
		throw new ShouldNeverHappenException("Do not call constructor!");
	}
	
	public static ObjectIterable<? extends FinancialValueHolder> resolveSplitUp(final FinancialValueHolderSplitup splitUp, final FinancialValueHolderRef ref) throws IdentifiableNotFoundException {
		// The holder is loaded before the mode is checked, so an unknown oid fails even for NONE.
		FinancialValueHolder valueHolder = IdentifiableManager.current().getIdentifiable(ref.oid);
		
		if(splitUp == FinancialValueHolderSplitup.ACCOUNTING_UNIT){
			if(valueHolder instanceof FinancialArea){
				return JdkCollectionBridge.asYdkObjectIterable(((FinancialArea) valueHolder)::getAllFinancialUnits);
			}else{
				throw new UnsupportedOperationException("Split at the level of AccountingUnits is not supported for "+valueHolder.getClass().getSimpleName());
			}
		}else if(splitUp == FinancialValueHolderSplitup.FINANCIAL_AREA){
			if(valueHolder instanceof QuoteDependentReferenceTarget){
				return JdkCollectionBridge.asYdkObjectIterable(((QuoteDependentReferenceTarget) valueHolder)::getBottomLevelProfitCenterIterator);
			}else{
				throw new UnsupportedOperationException("Split at the level of FinancialAreas is not supported for "+valueHolder.getClass().getSimpleName());
			}
			
			
		}else if(splitUp == FinancialValueHolderSplitup.NONE){
			return ObjectIterable.of(valueHolder);
		}else{
			// A null mode matches none of the comparisons and also ends up here.
			throw new IllegalArgumentException("No other split-up type supported!");
		}
		
	}

	
	
}
