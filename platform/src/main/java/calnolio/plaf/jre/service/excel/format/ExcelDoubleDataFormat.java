package calnolio.plaf.jre.service.excel.format;

/**
 * The number format of cells holding decimal numbers: the number of decimal places, whether
 * the value is shown as a percentage, and whether thousands are grouped.
 */
public final class ExcelDoubleDataFormat {

	private final int decimals;
	private final boolean percentage;
	private final boolean grouping;

	public ExcelDoubleDataFormat(int decimals, boolean percentage, boolean grouping) {
		this.decimals = decimals;
		this.percentage = percentage;
		this.grouping = grouping;
	}

	public int getDecimals() {
		return decimals;
	}

	public boolean isPercentage() {
		return percentage;
	}

	public boolean isGrouping() {
		return grouping;
	}

	/** The format pattern, e.g. "#,##0.00" or "0.0%". */
	public String getPattern() {
		StringBuilder pattern = new StringBuilder(grouping ? "#,##0" : "0");
		if (decimals > 0) {
			pattern.append('.').append("0".repeat(decimals));
		}
		if (percentage) {
			pattern.append('%');
		}
		return pattern.toString();
	}

	@Override
	public String toString() {
		return getPattern();
	}
}
