package ln.base_locale;

/**
 * How negative numbers are written: with a minus sign or in brackets.
 */
public enum UINegativeNumberFormat {
	MINUS_SIGN, BRACKETED
}
