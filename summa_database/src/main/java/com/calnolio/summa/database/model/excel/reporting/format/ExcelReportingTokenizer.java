package com.calnolio.summa.database.model.excel.reporting.format;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.TextBlock;

import calnolio.service.excel.ExcelException;

/**
 * Einfacher Tokenizer für eine schnelle Zerlegung des Formatierungstextes.<br/>
 * Im Gegensatz zum {@link java.util.StringTokenizer} werden hier Anführungszeichen berücksichtigt.<br/>
 * Dies bedeutet, dass innerhalb von Anführungszeichen keine Unterteilung in einzelne Token-Teile
 * vorgenommen wird, also nicht an Trennzeichen.<br/>
 * Anführungszeichen, die innerhalb von weiteren Anführungszeichen stehen, werden allerdings nicht unterstützt.
 * Sie führen dazu, dass wieder "außerhalb der Anführungszeichen" eingestuft wird.
 */
public class ExcelReportingTokenizer {

	/** Der Text, aus dem die Token ausgeteilt werden. */
	private String source;
	/** Der Text, welcher noch bearbeitet wird (die noch nicht ausgegebenen Token). */
	private String remaining;
	/** Die Trennzeichen, an denen außerhalb von Anführungszeichen getrennt wird. */
	private String delimiters;

	/**
	 * Erzeugt einen {@link ExcelReportingTokenizer}.
	 *
	 * @param source
	 *            Ein String, aus dem die Token erzeugt werden sollen.
	 * @param delimiters
	 *            Ein String, der alle Trennzeichen beinhaltet. Jeder Buchstabe
	 *            des Strings wird als Trennzeichen angesehen.
	 */
	public ExcelReportingTokenizer(String source, String delimiters) {
		// source is kept only so that the error message can show the whole input.
		this.source = source;
		this.remaining = source;
		this.delimiters = delimiters;
	}

	/**
	 * Prüft auf noch vorhandene Token.
	 *
	 * @return
	 *            <i>true</i>, wenn es noch weitere Token gibt, ansonsten <i>false</i>.
	 */
	public boolean hasMoreTokens() {

		// An empty source gives no tokens. A trailing delimiter such as "a;" yields only "a",
		// while a leading one such as ";a" yields "" and then "a".
		return remaining != null && remaining.length() > 0;
	}

	/**
	 * Ermittelt den nächsten Token (bis zum nächsten Trennzeichen, sofern nicht innerhalb von
	 * Anführungszeichen).
	 *
	 * @return
	 *            Der Text bis zum nächsten "außerhalb von Anführungszeichen" stehenden
	 *            Trennzeichen.
	 * @throws ExcelException
	 *             Wenn die Anführungszeichen nicht geschlossen wurden.
	 */
	public String getNextToken() throws ExcelException {

		// Call only after hasMoreTokens returned true, because remaining is null once the last
		// token has been taken.
		boolean outsideQuotation = true;

		StringBuilder token = new StringBuilder();
		for (int i = 0; i < remaining.length(); i++) {
			char next = remaining.charAt(i);
			if (delimiters.indexOf(next) >= 0 && outsideQuotation) {
				// Es ist ein Trennzeichen außerhalb der Anführungszeichen
				remaining = remaining.substring(token.length() + 1);
				return token.toString();
			}

			// Quote characters toggle the quoting state and stay in the token, so callers still
			// see them.
			if (next == '"') {
				outsideQuotation = !outsideQuotation;
			}

			token.append(next);
		}

		// An unclosed quote fails the whole input, with the full source quoted in the message.
		if (!outsideQuotation) {
			throw new ExcelException(UITextBlock.textDE("Die Eingabe '%1' ist ung\u00fcltig. "
				+ "Die Anf\u00fchrungszeichen wurden nicht geschlossen!")
					.param("%1", TextBlock.safeValueOf(source)).build());
		}

		remaining = null;
		return token.toString();
	}
}
