/*
 * Derives one cell value per node from two MasterCompareColumns and renders it. doGetValue reads
 * both sources, screens out special states and delegates the arithmetic to calcDifference, which
 * the absolute, relative and rate subclasses implement. A DeltaFormatter wraps the group's
 * formatter. When highlighting is on, it colours cells by traffic-light thresholds taken from the
 * relative change between the source values. Labels, sparkline settings and highlighting come from
 * the optional DiffFinancialViewColumnConfigContext, with fallbacks when it is null.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.util.SparkLineModel;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.DiffFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.TrafficLightConfiguration;
import com.calnolio.summa.shared.AbsoluteDifferenceValueElement;
import com.calnolio.summa.shared.DifferenceRateValueElement;
import com.calnolio.summa.shared.DifferenceValueElement;
import com.calnolio.summa.shared.RelativeDifferenceValueElement;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.awt.Color;

import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A special column showing the difference between two {@link MasterCompareColumn}s.
 * 
 * @see MasterCompareColumn 
 * 
 */

public abstract class DeltaColumn extends AbstractValueColumn implements ColumnReference, ValueColumnProvider {

	// highlighting colors
	protected static final Color COLOR_DEFAULT = null;
	protected static final Color COLOR_GREEN = LookAndFeel.COLOR_FOREGROUND_GREEN;
	protected static final Color COLOR_YELLOW = LookAndFeel.COLOR_FOREGROUND_YELLOW;
	protected static final Color COLOR_RED = LookAndFeel.COLOR_FOREGROUND_RED;

	private final MasterCompareColumn referenceColumn;
	private final MasterCompareColumn otherColumn;
	
	/**
	 * Wraps the owning group's formatter for this column; built once in the constructor.
	 */
	private final Formatter formatter;

	// caches
	private final boolean isCompareGroup;
	private final boolean isAbsolute;
	private final boolean isRate;

	/**
	 * Optional per-column settings. The delta columns built by CompareColumnGroup pass null, and
	 * the label, sparkline and highlight code each fall back in that case.
	 */
	private DiffFinancialViewColumnConfigContext configContext;

	private static final UIText deltaAbsLabel = UIText.DE("Delta abs.");
	private static final UIText deltaPercentLabel = UIText.DE("Delta %");


	public DeltaColumn(ColumnGroup group, MasterCompareColumn reference, MasterCompareColumn other, DiffFinancialViewColumnConfigContext configContext){
		this.referenceColumn = reference;
		this.otherColumn = other;
		this.configContext = configContext;

		// The formatter's constructor uses only instanceof checks; isCompareGroup and isRate,
		// assigned below, are read later when cells are formatted.
		formatter = new DeltaFormatter(group.createFormatter(this));

		// caches
		isCompareGroup = group instanceof CompareColumnGroup;
		isAbsolute = this instanceof DeltaAbsColumn;
		isRate = this instanceof DeltaRateColumn;
	}



	@NotNull
	@Override
	public Translatable getLabel(FinancialViewConfigContext context) {
		// Inside a CompareColumnGroup whose context holds anything other than exactly one column
		// config context, the label is built from the reference column. An absolute delta gets
		// e.g. "Actual - abs.", and any other delta gets "Actual - %".
		if(isCompareGroup) {
			if (context.getColumnConfigContextsCount() != 1) {
				if(isAbsolute)
					return UIText.textDE("%1 - abs.").param("%1", referenceColumn.getLabel(context).toData()).build();
				else
					return UIText.textGlobal("%1 - %").param("%1", referenceColumn.getLabel(context).toData()).build();
			}
		}

		// Otherwise the config context's headline is used, or a fixed text when there is no config
		// context.
		if(configContext == null)
			return isAbsolute ? deltaAbsLabel : deltaPercentLabel;
		else
			return configContext.getHeadline(null);
	}

	@Override
	public final DimObjectsWrapper getDimObjectsWrapper(MultiDimNode node,FinancialViewConfigContext context) {
		// Combines the master dim objects of both source columns for the same node. Every column
		// other than DeltaAbsColumn, rate columns included, is reported as a PERCENTAGE
		// comparison.
		return new DimObjectsWrapper(
				getReferenceColumn().getDimObjectsWrapper(node, context).getMasterDimObjects(),
				getOtherColumn().getDimObjectsWrapper(node, context).getMasterDimObjects(),
				isAbsolute ? ComparisonType.ABSOLUTE : ComparisonType.PERCENTAGE,
				node
		);
	}
	
	@Override
	public final ValueElement getValueElement(MultiDimNode node, FinancialViewConfigContext context) {
		return getValue(node, context);
	}

	@Override
	public Formatter getFormatter() {
		return formatter;
	}

	@Override
	public void invalidateCache(){
		// Clears the source columns' caches as well, so a refreshed delta is not derived from
		// stale reference or other values.
		super.invalidateCache();
		referenceColumn.invalidateCache();
		otherColumn.invalidateCache();
	}

	// getters

	@Override
	public MasterCompareColumn getReferenceColumn(){
		return referenceColumn;
	}

	public MasterCompareColumn getOtherColumn(){
		return otherColumn;
	}

	@Override
	public @NotNull DiffFinancialViewColumnConfigContext getColumnConfigContext(){
		return configContext;
	}

	@Override
	protected SparklineConfig getSparkLineConfig(){
		// Null when no config context is present.
		return configContext == null ? null : configContext.getSparkLineConfig();
	}

	@Override
	protected SparkLineModel createSparkLineModel(TrafficLightConfiguration trafficLightConfiguration, ValueElement value){
		// Colours distribution points by sign; the value must be a DifferenceValueElement for the
		// cast to succeed.
		return new DeltaSparkLineModel((DifferenceValueElement)value, getSparkLineConfig());
	}


	// evaluate data
	@Override
	protected ValueElement doGetValue(MultiDimNode node, FinancialViewConfigContext context) {
		ValueElement refValue = referenceColumn.getValue(node, context);
		ValueElement otherValue = otherColumn.getValue(node, context);

		// The checks run in a fixed order: receiving wins over undefined, and unlimited or value
		// type 4 on either side also yield UNDEFINED. calcDifference therefore only ever sees two
		// plain values.
		if((otherValue.isReceiving() || refValue.isReceiving()))
			return ValueElement.RECEIVING;
		if(otherValue.isUndefined() || refValue.isUndefined())
			return ValueElement.UNDEFINED;
		if(refValue.isUnlimited() || otherValue.isUnlimited())
			return ValueElement.UNDEFINED;
		if(refValue.getValueType() == 4 || otherValue.getValueType() == 4)
			return ValueElement.UNDEFINED;

		return calcDifference(refValue, otherValue, context);
	}

	@Override
	protected int getSparkLineWidth(){
		// Returns width 0 when the two periods span different month counts, e.g. 12 against 3;
		// otherwise the reference column's width is used.
		if(referenceColumn.getColumnConfigContext().getPeriod().getMonthCount()
				!= otherColumn.getColumnConfigContext().getPeriod().getMonthCount())
			return 0;

		return referenceColumn.getSparkLineWidth();
	}

	/**
	 * Evaluates difference between referenceValue and otherValue.
	 * <p>Both values are neither undefined, receiving nor unlimited.
	 *
	 * @param referenceValue the value of the reference column
	 * @param otherValue     the value of the other column
	 * @param context        the FinancialViewConfigContext to this DeltaColumn's ColumnGroup
	 * @return the difference between referenceValue and otherValue as ValueElement. Implemented differently in {@link DeltaAbsColumn}, {@link DeltaRelColumn} and {@link DeltaRateColumn}.
	 */
	abstract protected ValueElement calcDifference(ValueElement referenceValue, ValueElement otherValue, FinancialViewConfigContext context);


	// calculation
	protected static double calcRelativeDifference(ValueElement referenceValue, ValueElement otherValue){
		// Scales each raw value by its own decimal digits before dividing, so values stored with
		// different precision are compared on the same scale. Example: other 1500 with 2 digits is
		// 15.00 and reference 1000 with 2 digits is 10.00, giving 15/10 - 1 = 0.5. The reference
		// must be non-zero, which applyTrafficLight checks first.
		return (otherValue.getValue()/Math.pow(10.0, otherValue.getDecimalDigits())/
				(referenceValue.getValue()/Math.pow(10.0, referenceValue.getDecimalDigits()))-1);
	}


	// differentiated classes for Absolute, Relative & Rate Delta columns

	public static class DeltaAbsColumn extends DeltaColumn{
		public DeltaAbsColumn(ColumnGroup group, MasterCompareColumn reference, MasterCompareColumn other, DiffFinancialViewColumnConfigContext configContext){
			super(group, reference, other, configContext);
		}

		@Override
		protected ValueElement calcDifference(ValueElement referenceValue, ValueElement otherValue, FinancialViewConfigContext context){
			// The result is built by AbsoluteDifferenceValueElement from both values in reference,
			// other order.
			return new AbsoluteDifferenceValueElement(referenceValue, otherValue);
		}
	}

	public static class DeltaRelColumn extends DeltaColumn{
		public DeltaRelColumn(ColumnGroup group, MasterCompareColumn reference, MasterCompareColumn other, DiffFinancialViewColumnConfigContext configContext){
			super(group, reference, other, configContext);
		}

		@Override
		public Object getDataItem(MultiDimNode child, FinancialViewConfigContext context){
			// Replaces the inherited formatting. Receiving and undefined map to their marker
			// texts, value type 4 with raw value 0 maps to OK_STRING, and anything else is shown
			// as a percentage.
			ValueElement valueElement = getValue(child,context);

			// percentage formatting
			if(valueElement.isReceiving()){
				return RECEIVING;
			} else if(valueElement.isUndefined()){
				return UNDEFINED_STRING;
			} else {
				if (valueElement.getValueType() == 4 && valueElement.getValue() == 0){
					return OK_STRING;
				} else {
					return formatRelative(valueElement,context);
				}
			}
		}

		private Translatable formatRelative(ValueElement val, FinancialViewConfigContext context){
			UnitNumber unitNumber;

			DiffFinancialViewColumnConfigContext configContext = getColumnConfigContext();
			int decimalDigits;
			if(configContext != null)
				decimalDigits = configContext.getDecimals();
			else
				decimalDigits = context.getDigitAndPeriodViewConfig().getDecimalDigitType().getDecimalDigits();


			// The decimal count comes from the column config when present, else from the view-wide
			// setting. With decimals, the raw value is read with two decimal digits, so 1234 shows
			// as 12.34 %. Without decimals it is divided by 100 and rounded, so 1234 becomes 12.34
			// and shows as 12 %.
			if(0 != decimalDigits) {
				unitNumber = new UnitNumber(val.getValue(), 2, false, "%");
			} else {
				final long roundedVal = MathUtil.round(val.getValue() / 100.0);
				unitNumber = new UnitNumber(roundedVal, 0, false, "%");
			}
			// When a sparkline applies, the number is wrapped together with a model built from the
			// same value.
			if (isSparkLineEnabled(val)){
				return createSparkLineWrapper(unitNumber, createSparkLineModel(context.getTrafficLightConfiguration(), val));
			}

			return unitNumber;
		}

		@Override
		protected ValueElement calcDifference(ValueElement referenceValue, ValueElement otherValue, FinancialViewConfigContext context){
			// A zero reference leaves no ratio: 0 against 0 still yields a relative element, but 0
			// against any non-zero value yields UNDEFINED.
			if(referenceValue.getValue()==0){
				if(otherValue.getValue()==0){
					return new RelativeDifferenceValueElement(referenceValue, otherValue);
				} else {
					return ValueElement.UNDEFINED;
				}
			} else {
				return new RelativeDifferenceValueElement(referenceValue,otherValue);
			}
		}

	}

	public static class DeltaRateColumn extends DeltaColumn{
		public DeltaRateColumn(ColumnGroup group, MasterCompareColumn reference, MasterCompareColumn otherRate, DiffFinancialViewColumnConfigContext configContext){
			super(group, reference, otherRate, configContext);
		}

		@Override
		public Object getDataItem(MultiDimNode child, FinancialViewConfigContext context) {
			// Only plain FormattedNumber results are replaced, rebuilt from the value element's
			// own raw value and decimal digits. Marker texts and other results pass through
			// unchanged.
			Object ret = super.getDataItem(child,context);
			if(ret instanceof FormattedNumber){
				ValueElement valueElement = getValue(child,context);
				return new FormattedNumber(valueElement.getValue(), valueElement.getDecimalDigits(),false);
			}
			return ret;
		}


		@Override
		protected int getSparkLineWidth(){
			// Rate deltas report width 0 whatever the source periods are.
			return 0;
		}

		@Override
		protected ValueElement calcDifference(ValueElement referenceValue, ValueElement otherValue, FinancialViewConfigContext context){
			// NOTE: important: exchange order of reference and other for column order depending on "normal" or "inverted" rates
			if(!context.isInvertRates()){
				ValueElement swap = referenceValue;
				referenceValue = otherValue;
				otherValue = swap;
			}
			return new DifferenceRateValueElement(referenceValue, otherValue);
		}
	}

	// Formatter of the delta columns
	private class DeltaFormatter extends ValueFormatter {
		/**
		 * Both flags are fixed at construction from the enclosing column's concrete type.
		 */
		private boolean isTrafficLight;
		private boolean isRateColumn;

		public DeltaFormatter(Formatter parent) {
			super(parent);
			isTrafficLight = DeltaColumn.this instanceof TrafficLightColumn;
			isRateColumn = DeltaColumn.this instanceof DeltaRateColumn;
		}

		@Override
		public LNCellFormat getColumnFormat(FinancialViewConfigContext context){
			// Compare groups and rate columns use the inter-period format; every other delta uses
			// the compare-difference format.
			return isCompareGroup || isRateColumn ? MultiDimFormatModel.INTER_PERIOD : MultiDimFormatModel.COMPARE_DIFF_ABS_REL_SUM;
		}

		@Override
		public int getColumnWidth(FinancialViewConfigContext context) {
			// traffic light columns have a fixed width of 20
			return isTrafficLight ? 20 : super.getColumnWidth(context);
		}

		/**
		 * Resize requests for traffic light columns are ignored.
		 */
		@Override
		public void setColumnWidth(FinancialViewConfigContext context, int width) {
			if (isTrafficLight)
				return;
			super.setColumnWidth(context, width);
		}

		@Override
		public void initCellFormat(LNCellFormat format, MultiDimNode child, FinancialViewConfigContext context){
			// The parent format is applied first so the traffic light step below can override
			// foreground and font.
			super.initCellFormat(format, child, context);
			if (isTrafficLight || isRate)
				format.setHorizontalAlignment(1);

			if(isHighlightActive())
				applyTrafficLight(format, context.getTrafficLightConfiguration(),
						referenceColumn.getValue(child, context), otherColumn.getValue(child, context));
		}

		private boolean isHighlightActive(){
			// Highlighting needs a config context with its highlight flag set, and is never
			// applied inside a CompareColumnGroup.
			return !isCompareGroup && configContext != null && configContext.isHighlightColumn();
		}
		
		private void applyTrafficLight(LNCellFormat format, TrafficLightConfiguration trafficLightConfig, ValueElement refValue, ValueElement otherValue) {
			// Special states are settled before any numeric test. Receiving, undefined and value
			// type 3 reset the foreground to default, while value type 4 keeps whatever the parent
			// format set.
			if(otherValue.isReceiving() || refValue.isReceiving())
				format.setForeground(COLOR_DEFAULT);
			else if(otherValue.isUndefined() || refValue.isUndefined())
				format.setForeground(COLOR_DEFAULT);
			else if(refValue.getValueType() == 4 || otherValue.getValueType() == 4) {
				// foreground is left as initialized
			}
			else if(refValue.getValueType() == 3 || otherValue.getValueType() == 3)
				format.setForeground(COLOR_DEFAULT);
			else{
				// With a zero reference no ratio exists, so only the sign of the other value
				// decides. Positive gives green; negative gives red, or yellow when red is not
				// activated.
				if(refValue.getValue() == 0){
					if(otherValue.getValue() > 0 && trafficLightConfig.isGreenRangeActivated()){
						format.setForeground(COLOR_GREEN);
						format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
					} else if(otherValue.getValue() < 0 && trafficLightConfig.isRedRangeActivated()){
						format.setForeground(COLOR_RED);
						format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
					} else if(otherValue.getValue() < 0 && trafficLightConfig.isYellowRangeActivated()){
						format.setForeground(COLOR_YELLOW);
						format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
					} else {
						format.setForeground(COLOR_DEFAULT);
					}
				} else {
					// relative difference between the two values
					double value = calcRelativeDifference(refValue, otherValue);

					// Thresholds apply to the relative change, and red is tested before yellow, so
					// yellow marks only drops that miss the red range. Example with red range 0.2
					// and yellow 0.1: a change of -0.15 fails -0.15 <= -0.2 but passes -0.15 <=
					// -0.1, giving yellow. For a negative reference, -10 against -15 gives 0.5,
					// which counts toward red or yellow rather than green.
					if(refValue.getValue() >= 0){
						if(trafficLightConfig.isGreenRangeActivated() && value >= trafficLightConfig.getGreenRange()){
							format.setForeground(COLOR_GREEN);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else if(trafficLightConfig.isRedRangeActivated() && value < 0 && value <= -trafficLightConfig.getRedRange()){
							format.setForeground(COLOR_RED);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else if(trafficLightConfig.isYellowRangeActivated() && value < 0 && value <= -trafficLightConfig.getYellowRange()){
							format.setForeground(COLOR_YELLOW);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else {
							format.setForeground(COLOR_DEFAULT);
						}
					} else {
						// case refValue < 0: the signs of the ranges are switched
						if(trafficLightConfig.isGreenRangeActivated() && value <= -trafficLightConfig.getGreenRange()){
							format.setForeground(COLOR_GREEN);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else if(trafficLightConfig.isRedRangeActivated() && value > 0 && value >= trafficLightConfig.getRedRange()){
							format.setForeground(COLOR_RED);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else if(trafficLightConfig.isYellowRangeActivated() && value > 0 && value >= trafficLightConfig.getYellowRange()){
							format.setForeground(COLOR_YELLOW);
							format.setFont(LookAndFeel.FONT_STANDARD_BOLD);
						} else {
							format.setForeground(COLOR_DEFAULT);
						}
					}
				}
			}
		}
	}


	private static class DeltaSparkLineModel extends MySparkLineModel {
		private static Color greenColor = LookAndFeel.COLOR_FOREGROUND_GREEN;

		private DeltaSparkLineModel(DifferenceValueElement val, SparklineConfig sparkLineConfig){
			super(val, sparkLineConfig);
		}

		@Override
		public Color getDistributionColor(int index){
			// Each distribution point is coloured by the sign of its value: zero and above green,
			// below zero red.
			return colorFor(((DifferenceValueElement) valueElement).getDistributionValue(index));
		}

		private Color colorFor(long distributionValue){
			return distributionValue >= 0 ? greenColor : LookAndFeel.COLOR_FOREGROUND_RED;
		}
	}
}
