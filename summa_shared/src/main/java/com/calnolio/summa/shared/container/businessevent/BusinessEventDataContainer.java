/*
 * Base for serializable business-event data containers: it keeps a time level, a financial area, a
 * name and a wizard configuration, and moves them to and from a string-keyed map. getPanelDataMap
 * puts the four shared values under fixed keys and then lets the subclass add its own through
 * fillPanelDataMap. updateBy reads the same keys back and then hands the map to doUpdateBy, so
 * both sides must use matching keys. Subclasses also report a BusinessEventType and validate
 * against a UI context. Four shared ResultContainer instances serve as marker results, which the
 * static checks recognise by their result type.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.wizard.BEWizardConfigContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

public abstract class BusinessEventDataContainer
		implements Serializable {
	/**
	 * Each constant carries a fully qualified Java class name as a string; NONE carries an empty
	 * string and is what the marker containers report.
	 */
	public enum BusinessEventType {
		NONE(""),
		IC_PROFIT_ELIMINATION_IN_STOCK_BE( "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBE" ),
		HISTORICAL_RATE_BE( "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE" ),
		FORM_BE( "com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent" ),
		PARTNER_ACCOUNT_CONSOLIDATION_BE( "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBE" ),
		CREDIT_LINE_INTEREST_CALC_BE( "com.calnolio.summa.database.model.businessevent.creditlineinterestcalc.CreditLineInterestCalcBE" ),
		DEFAULT_BE( "com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent" ),
		CREDIT_BE( "com.calnolio.summa.database.model.businessevent.credit.CreditBE" ),
		IC_CONSOLIDATION_BE( "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBE" ),
		BALANCE_LEAD_OVER_BE( "com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE" ),
		ACCOUNT_CONSOLIDATION_BE( "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationBE" ),
		PLANNING_START_VALUE_SYNC_BE( "com.calnolio.summa.database.model.businessevent.PlanningStartValueSynchronizer" );

		private final String javaClassName;

		BusinessEventType( String javaClassName ) {
			this.javaClassName = javaClassName;
		}

		public String getJavaClassName() {
			return javaClassName;
		}
	}

	/**
	 * Map keys shared by getPanelDataMap and updateBy; the name entry uses the literal key "name"
	 * instead of a constant, so both methods must keep that literal in step.
	 */
	private static final String wizardConfigContainerKey = "wizardConfigContainer";
	private static final String timeLevelKey = "timeLevel";
	private static final String financialAreaKey = "financialArea";

	private IdentifiableView timeLevel;
	private FinancialAreaTreeDataNode financialArea;
	/**
	 * Starts as Name.NIL, so getName returns NIL rather than null until setName or updateBy
	 * assigns something else.
	 */
	private Name name = Name.NIL;
	private BEWizardConfigContainer wizardConfigContainer;

	/**
	 * Non-null arguments are replaced by what strip() returns, and null stays null. The financial
	 * area result is cast back to FinancialAreaTreeDataNode, so strip must return that type or a
	 * ClassCastException follows. The name goes through setName, so a subclass override of setName
	 * also applies here.
	 */
	public final void setBasicData( IdentifiableView timeLevel, FinancialAreaTreeDataNode financialArea, Name name ) {
		this.timeLevel = ( timeLevel == null ) ? null : timeLevel.strip();
		this.financialArea = (financialArea == null) ? null : (FinancialAreaTreeDataNode)financialArea.strip();
		setName( name );
	}

	/** Replaces only the time level; the financial area and the name stay. */
	public void setTimeLevel(IdentifiableView timeLevel) {
		// Routing through setBasicData means the new time level is stripped, the current financial
		// area is stripped again, and setName is called again with the current name.
		setBasicData(timeLevel, getFinancialAreaIdentifiable(), getName());
	}

	public final IdentifiableView getTimeLevel() {
		return timeLevel;
	}

	public final FinancialAreaTreeDataNode getFinancialAreaIdentifiable() {
		return financialArea;
	}

	public final Name getName() {
		return name;
	}

	public void setName( Name name ) {
		this.name = name;
	}

	public abstract @NotNull BusinessEventType getBusinessEventType();

	public abstract boolean validate( UIContext rootContext );

	public boolean isEditable() {
		return true;
	}

	/**
	 * Builds a new HashMap on each call. The subclass hook runs after the shared entries, so a
	 * subclass that writes one of the four keys replaces the shared value.
	 */
	public final Map<String, Object> getPanelDataMap() {
		Map<String, Object> map = new HashMap<>();
		map.put( "name", getName() );
		map.put( timeLevelKey, getTimeLevel() );
		map.put( financialAreaKey, getFinancialAreaIdentifiable() );
		map.put(wizardConfigContainerKey, getWizardConfigContainer());

		fillPanelDataMap( map );
		return map;
	}

	/**
	 * Unlike setBasicData, values are assigned as found, without strip and without going through
	 * setName. A missing key yields null, and a value of the wrong type throws ClassCastException.
	 * The subclass hook runs last.
	 */
	public final void updateBy( Map<String, Object> mapWithData ) {
		name = (Name)mapWithData.get( "name" );
		timeLevel = (IdentifiableView)mapWithData.get( timeLevelKey );
		financialArea = (FinancialAreaTreeDataNode)mapWithData.get( financialAreaKey );
		wizardConfigContainer = (BEWizardConfigContainer) mapWithData.get(wizardConfigContainerKey);

		doUpdateBy( mapWithData );
	}

	protected abstract void fillPanelDataMap( Map<String, Object> map );

	protected abstract void doUpdateBy( Map<String, Object> mapWithData );


	/**
	 * Tags which marker a ResultContainer stands for.
	 */
	private enum ResultType {
		NO_CHANGES,
		DEFAULT,
		INVALID_MONTHRANGE,
		RECALCULATE_EMPTY_CONTAINER
	}

	/**
	 * A marker container with no data of its own: both map hooks do nothing, validate always
	 * passes and its type is NONE. Equality goes by result type only, so a deserialized copy still
	 * equals its constant.
	 */
	private static final class ResultContainer extends BusinessEventDataContainer {
		private final ResultType resultType;

		private ResultContainer( ResultType resultType ) {
			this.resultType = resultType;
		}

		@Override
		protected void fillPanelDataMap( Map<String, Object> map ) {

		}

		@Override
		protected void doUpdateBy( Map<String, Object> mapWithData ) {

		}

		@Override
		public @NotNull BusinessEventType getBusinessEventType() {
			return BusinessEventType.NONE;
		}

		@Override
		public boolean validate( UIContext rootContext ) {
			return true;
		}

		public ResultType getResultType() {
			return resultType;
		}

		@Override
		public boolean equals( Object o ) {
			if ( this == o ) return true;
			if ( o == null || getClass() != o.getClass() ) return false;

			ResultContainer that = (ResultContainer) o;

			return resultType == that.resultType;
		}

		@Override
		public int hashCode() {
			return (resultType != null ? resultType.hashCode() : 0);
		}
	}

	/**
	 * Shared marker results. The static checks below test the result type rather than identity, so
	 * they also match a copy that equals one of these.
	 */
	public static final BusinessEventDataContainer NO_CHANGES = new ResultContainer( ResultType.NO_CHANGES );
	public static final BusinessEventDataContainer DEFAULT = new ResultContainer( ResultType.DEFAULT );
	public static final BusinessEventDataContainer INVALID_MONTHRANGE = new ResultContainer( ResultType.INVALID_MONTHRANGE );
	public static final BusinessEventDataContainer RECALCULATE_EMPTY_CONTAINER = new ResultContainer( ResultType.RECALCULATE_EMPTY_CONTAINER );


	/**
	 * Returns false for null and for any ordinary data container, because instanceof fails for
	 * both.
	 */
	public static boolean isNoChangesContainer( BusinessEventDataContainer result ) {
		return result instanceof ResultContainer && ((ResultContainer)result).getResultType() == ResultType.NO_CHANGES;
	}

	public static boolean isInvalidMonthRangeContainer( BusinessEventDataContainer result ) {
		return result instanceof ResultContainer && ((ResultContainer)result).getResultType() == ResultType.INVALID_MONTHRANGE;
	}


	public BEWizardConfigContainer getWizardConfigContainer() {
		return wizardConfigContainer;
	}

	public void setWizardConfigContainer(BEWizardConfigContainer wizardConfigContainer) {
		this.wizardConfigContainer = wizardConfigContainer;
	}
}
