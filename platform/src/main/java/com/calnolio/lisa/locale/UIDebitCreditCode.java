package com.calnolio.lisa.locale;

import org.jetbrains.annotations.NotNull;

/**
 * The short codes for debit and credit in a user interface language (German "S"/"H").
 */
public final class UIDebitCreditCode {

	private static final UIDebitCreditCode GERMAN = new UIDebitCreditCode("S", "H");
	private static final UIDebitCreditCode SPANISH = new UIDebitCreditCode("D", "H");
	private static final UIDebitCreditCode RUSSIAN = new UIDebitCreditCode("Д", "К");
	private static final UIDebitCreditCode CHINESE = new UIDebitCreditCode("借", "贷");
	private static final UIDebitCreditCode DEFAULT = new UIDebitCreditCode("D", "C");

	private final String debitCode;
	private final String creditCode;

	private UIDebitCreditCode(@NotNull String debitCode, @NotNull String creditCode) {
		this.debitCode = debitCode;
		this.creditCode = creditCode;
	}

	/** The codes of the language; debit "D" and credit "C" for languages without own codes. */
	@NotNull
	public static UIDebitCreditCode of(@NotNull UILocale locale) {
		switch (locale.getLocale().getLanguage()) {
		case "de":
			return GERMAN;
		case "es":
			return SPANISH;
		case "ru":
			return RUSSIAN;
		case "zh":
			return CHINESE;
		default:
			return DEFAULT;
		}
	}

	@NotNull
	public String getDebitCode() {
		return debitCode;
	}

	@NotNull
	public String getCreditCode() {
		return creditCode;
	}

	@Override
	public String toString() {
		return debitCode + "/" + creditCode;
	}
}
