package ln.expression.formula;

/**
 * A context that knows how many decimal digits results are given with.
 */
public class DecimalDigitFormulaContext implements FormulaContext
{
	private final int decimalDigits;


	public DecimalDigitFormulaContext(int decimalDigits)
	{
		this.decimalDigits = decimalDigits;
	}


	public int getDecimalDigits()
	{
		return decimalDigits;
	}
}
