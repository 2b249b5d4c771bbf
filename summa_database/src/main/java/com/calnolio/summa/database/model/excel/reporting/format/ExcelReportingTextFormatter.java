package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.lisa.util.Token;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.regex.Pattern;

import ln.base_data.i18n.UIDataParamFunction;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.Nullable;

/**
 * Formatter der bei einer Formatangabe den darin eingebetteten Text ({@literal Pattern "[".*"]"})
 * und/oder die Sprachangabe ausliest und bei jeder Formatierung den
 * übergebenen Wert in den angegebenen Text einbaut, und falls es ein Attributierungsobjekt war, mit
 * der ermittelten Sprache übersetzen lässt.<br/>
 */
public class ExcelReportingTextFormatter implements ExcelReportingFormatter {

	/** Kleine Helferklasse, die verschiedene Typen von Zeitangaben in einem einheitlichen Objekt hält. */
	static interface TimeLevelNameHolder {

		/**
		 * formatter may be null. Holders then return the raw name without any data-locale
		 * handling. That is how the short name is produced when the time-level formatter has no
		 * text formatter.
		 */
		public String getLongName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException;

		public String getShortName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException;
	}

	private static abstract class AbstractTimeLevelNameHolder implements TimeLevelNameHolder {

		protected String getLongName(TimeLevel timeLevel, ExcelReportingTextFormatter formatter,
				ExcelReportingValueContext context) throws ExcelReportingFormatException {

			// Without a formatter, the stored "long_name" attribute is read directly, so no locale
			// formatter is applied.
			if (formatter == null) {
				return (String) ModelRoot.current().getAttributeValueModel()
						.getAttributeValue(timeLevel, "long_name");
			}

			// This re-enters the text formatter with the bare TimeLevel, which goes through the
			// locale and "long_name" branches. A TimeLevel is not a name holder, so this does not
			// recurse further.
			return formatter.formatLongName(timeLevel, context);
		}

		protected String getShortName(TimeLevel timeLevel, ExcelReportingTextFormatter formatter,
				ExcelReportingValueContext context) throws ExcelReportingFormatException {
			if (formatter == null) {
				// The short name is the plain level name, unlike the long name, which comes from
				// an attribute.
				return timeLevel.getNameAsString();
			}

			return formatter.formatShortName(timeLevel, context);
		}
	}

	/** Hält keine Datenebene, sondern nur einen Text. */
	static final class NoTimeLevelNameHolder extends AbstractTimeLevelNameHolder {

		private final String text;

		NoTimeLevelNameHolder(String text) {
			this.text = text;
		}

		@Override
		public String getLongName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			return text;
		}

		@Override
		public String getShortName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			return this.text;
		}
	}

	/** Hält eine einzige Datenebene. */
	static final class SingleTimeLevelNameHolder extends AbstractTimeLevelNameHolder {

		private final TimeLevel level;

		@Nullable
		private final UIDataParamFunction<UIText> decorator;

		SingleTimeLevelNameHolder(TimeLevel level) {
			this(null, level);
		}

		SingleTimeLevelNameHolder(@Nullable UIDataParamFunction<UIText> decorator, TimeLevel level) {
			this.decorator = decorator;
			this.level = level;
		}

		@Override
		public String getLongName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			// The decorator wraps the already formatted name, for example into the "outside of"
			// texts built by the time-level formatter.
			if (this.decorator != null) {
				// Hier eine explizite Umwandlung in den Anzeigetext, damit das vom Formatter richtig weiter verarbeitet werden kann.
				return DisplayDataFormatContextManager.toDisplayString(
						decorator.apply(Text.safeValueOf(getLongName(this.level, formatter, context))));
			}

			return getLongName(this.level, formatter, context);
		}

		@Override
		public String getShortName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			if (this.decorator != null) {
				// Hier eine explizite Umwandlung in den Anzeigetext, damit das vom Formatter richtig weiter verarbeitet werden kann.
				return DisplayDataFormatContextManager.toDisplayString(
						decorator.apply(Text.safeValueOf(getShortName(this.level, formatter, context))));
			}

			return getShortName(this.level, formatter, context);
		}
	}

	/** Hält zwei Datenebenen. */
	static final class DoubleTimeLevelNameHolder extends AbstractTimeLevelNameHolder {

		private final TimeLevel firstLevel;
		private final TimeLevel secondLevel;

		DoubleTimeLevelNameHolder(TimeLevel firstLevel, TimeLevel secondLevel) {
			this.firstLevel = firstLevel;
			this.secondLevel = secondLevel;
		}

		@Override
		public String getLongName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			// Both names are joined as "first/second", so levels named A and B give "A/B". The
			// first level is always the left one.
			return getLongName(this.firstLevel, formatter, context) + "/"
					+ getLongName(this.secondLevel, formatter, context);
		}

		@Override
		public String getShortName(ExcelReportingTextFormatter formatter, ExcelReportingValueContext context)
				throws ExcelReportingFormatException {
			return getShortName(this.firstLevel, formatter, context) + "/"
					+ getShortName(this.secondLevel, formatter, context);
		}
	}

	/** Der Formatierungstext mit den zu ersetzenden Platzhaltern. */
	private String formatText;
	/** Formatter der die Datensprache festlegt. */
	private ExcelReportingDataLocaleFormatter localeFormatter;

	/**
	 * Erzeugt einen {@link ExcelReportingTextFormatter} für einen Formatierungstext.
	 *
	 * @param format
	 *            Der ganze Text der Formatierungsangabe.
	 * @throws ExcelException
	 *             Bei Problemen mit wiederholten Platzhalterdefinitionen oder ungültigen Formulierungen.
	 */
	public ExcelReportingTextFormatter(String format) throws ExcelException {

		// Splitting happens only at ';' outside double quotes, so the quoted format text may
		// itself contain ';'.
		ExcelReportingTokenizer tokenizer = new ExcelReportingTokenizer(format, ";");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.getNextToken().trim();

			// A token that starts and ends with a quote is the format text, and only the quotes
			// are removed. The pattern needs at least two characters, so the substring cannot go
			// out of range.
			if (Pattern.matches("[\"].*[\"]", token)) {

				// Jetzt den Format-Text einrichten
				if (this.formatText == null) {
					this.formatText = token.substring(1, token.length() - 1);
				} else {
					throw new ExcelException(
							UIText.DE("Es darf nur ein Formatierungstext pro Formatierung angegeben werden!"));
				}

			} else {

				// Every other token, including an empty one produced by ";;", is taken as the
				// data-locale specification. A second such token is rejected.
				if (localeFormatter == null) {
					localeFormatter = new ExcelReportingDataLocaleFormatter(token);
				} else {
					throw new ExcelException(
							UIText.DE("Es darf nur eine Sprache pro Formatierung ausgew\u00e4hlt werden!"));
				}
			}
		}
	}

	@Override
	public Object format(Object value, ExcelReportingValueContext context) throws ExcelReportingFormatException {

		// Jetzt das Ergebnis zusammensetzen

		if (formatText == null) {
			return formatShortName(value, context);
		}
		String fullName = formatLongName(value, context);
		String result = formatText;
		// The long name is inserted before short placeholders are replaced. Any short placeholder
		// spelling that appears inside the long name is therefore replaced as well.
		result = replacePlaceholder(result, SummaTokens.FormatPlaceholders.LONG, fullName);

		String shortName = formatShortName(value, context);
		result = replacePlaceholder(result, SummaTokens.FormatPlaceholders.SHORT, shortName);

		return result;
	}

	@Override
	public void fillPlaceholderMap(ExcelReportingValueContext rootValueContext, ExcelReportingPlaceholderMap map) {
		// Keine Platzhalterabhängigkeiten.
	}

	@Override
	public void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext context)
			throws ExcelException {
		// Only the locale specification needs validation. The format text has no references to
		// check.
		if (this.localeFormatter != null) {
			this.localeFormatter.validate(valueContext, context);
		}
	}

	/**
	 * Ersetzt den Platzhalter mit seinen OriginalTokens durch den gewünschten Wert.
	 *
	 * @param text
	 *            Der Text für den der Platzhalter ersetzt werden soll.
	 * @param placeholderToken
	 *            Der Platzhalter, dessen Token ersetzt werden sollen.
	 * @param value
	 *            Der Wert der die Token ersetzen soll.
	 * @return result
	 *            Der ursprüngliche Text mit den ersetzten Token.
	 */
	private String replacePlaceholder(String text, Token placeholderToken, String value) {
		String result = text;
		// A placeholder may have several spellings. Each one is replaced in turn, and all of them
		// receive the same value.
		String[] originalTokens = placeholderToken.getOriginalTokens();
		for (String originalToken : originalTokens) {
			result = StringUtil.replace(result, originalToken, value, true);
		}
		return result;
	}

	/**
	 * Ermittelt den langen Namen eines Objektes in Abhängigkeit von der Datensprache.
	 */
	private String formatLongName(Object value, ExcelReportingValueContext context) throws ExcelReportingFormatException {
		// The locale formatter may turn an attributable object into a different value. Every check
		// below applies to that converted value.
		if (value instanceof Attributable && localeFormatter != null) {
			value = localeFormatter.format(value, context);
		}

		// This check must stay before the Identifiable check, otherwise these types would get
		// their plain name instead of "long_name". Values reaching the cast are expected to be
		// Attributable.
		if (value instanceof OrganisationElement
				|| value instanceof TimeLevel
				|| value instanceof ValuationLevel) {
			// Datenebenen und Struktureinheiten haben ein Langnamen Attribut.
			return (String) ModelRoot.current().getAttributeValueModel()
					.getAttributeValue((Attributable) value, "long_name");
		}

		if (value instanceof Identifiable) {
			return ((Identifiable) value).getNameAsString();
		}

		// Name holders call back into this formatter so that each contained time level gets the
		// same locale and long-name handling.
		if (value instanceof TimeLevelNameHolder) {
			return ((TimeLevelNameHolder) value).getLongName(this, context);
		}

		if (value != null) {
			return value.toString();
		}

		// A null value yields an empty string, so the placeholder is removed from the text.
		return "";
	}

	/**
	 * Ermittelt den kurzen Namen aus einem Objekt.
	 */
	private String formatShortName(Object value, ExcelReportingValueContext context)
			throws ExcelReportingFormatException {
		if (value instanceof Attributable && localeFormatter != null) {
			value = localeFormatter.format(value, context);
		}

		// Short names have no attribute lookup. Every Identifiable uses its plain name.
		if (value instanceof Identifiable) {
			return ((Identifiable) value).getNameAsString();
		}

		if (value instanceof TimeLevelNameHolder) {
			return ((TimeLevelNameHolder) value).getShortName(this, context);
		}

		if (value != null) {
			return value.toString();
		}

		return "";
	}

}
