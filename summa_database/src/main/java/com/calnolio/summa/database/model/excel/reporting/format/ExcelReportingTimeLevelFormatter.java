package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingParameter;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingPeriodPlaceholder;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingPlaceholder;
import com.calnolio.summa.database.model.excel.reporting.items.ExcelReportingVariable;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import ln.base_data.i18n.UIText;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;

/**
 * Spezieller Formatter für Datenebenen, Zeiträume und deren Platzhalter.<br/>
 * Übernimmt einen Platzhalter o. Variablen für Zeiteinheiten und eine Formatangabe.<br/>
 * In dieser Formatangabe können Formatplatzhalter für den Kurz- und den Langnamen der
 * Datenebene verwendet werden.
 */
public class ExcelReportingTimeLevelFormatter implements ExcelReportingFormatter {

	/** Der Text (Kurzname/Langname) der Zeitebene. */
	private ExcelReportingTextFormatter textFormatter;
	/** Der Parameter auf den sich die Formatierung bezieht. */
	private ExcelReportingParameter parameter;

	/**
	 * Erzeugt einen {@link ExcelReportingTimeLevelFormatter} zur Formatierung einer Datenebene.
	 *
	 * @param format
	 *            Der ganze Text der Formatierungsangabe des Objektes.
	 * @param cell
	 *            Die Zelle, in der die Formatierung steht. Wird zur Erzeugung des Parameters benötigt.
	 * @throws ExcelException
	 *             Bei Problemen mit wiederholten Platzhalterdefinitionen oder ungültigen Formulierungen.
	 */
	public ExcelReportingTimeLevelFormatter(String format, ExcelCell cell) throws ExcelException {
		// Splitting uses the same quote-aware rules as the text formatter, so quoted text is never
		// taken as a parameter.
		ExcelReportingTokenizer t = new ExcelReportingTokenizer(format, ";");

		// Erst alle Teile aus der Formatierungsangabe bestimmen
		StringBuilder textTokens = new StringBuilder();
		while (t.hasMoreTokens()) {
			String token = t.getNextToken().trim();

			// At most one time reference is allowed per format, whether it is a variable or a
			// period placeholder. A variable is recognised first.
			if (ExcelReportingVariable.isVariable(token)) {
				if (this.parameter != null) {
					throw new ExcelException(UIText.DE("Es ist nur eine Angabe des Zeitpunktes "
							+ "pro Formatierungsangabe von Datenebenen erlaubt!"));
				}

				this.parameter = ExcelReportingVariable.create(cell, token);

			} else if (ExcelReportingPeriodPlaceholder.isPlaceholder(token, true)) {
				if (this.parameter != null) {
					throw new ExcelException(UIText.DE("Es ist nur eine Angabe des Zeitpunktes "
							+ "pro Formatierungsangabe von Datenebenen erlaubt!"));
				}

				this.parameter = ExcelReportingPlaceholder.create(cell, token, true);
			} else {
				// The remaining tokens are rejoined with ';' and handed to the text formatter,
				// which splits them again. For example, "A;P;B" with P a parameter leaves "A;B".
				// The tokens are trimmed at this point.
				if (textTokens.length() > 0) {
					textTokens.append(";");
				}
				textTokens.append(token);
			}
		}

		// Nur Parameter der Typen 8 und 5 sind zulässig
		if (parameter != null && parameter.getParameterType() != ExcelReportingPlaceholderKey.TYPE_PERIOD
				&& parameter.getParameterType() != ExcelReportingPlaceholderKey.TYPE_PERIOD_RANGE) {
			throw new ExcelException(UIText
					.textDE("F\u00fcr die Formatierung von Datenebenen ist nur ein "
						+ "Parameter vom Typ Zeitraum erlaubt. Der \u00fcbergebene Parameter ist vom Typ %1")
					.param("%1", ExcelReportingPlaceholderKey.getTypeName(parameter.getParameterType())).build());

		}

		// Without any text tokens there is no text formatter, and format returns only the short
		// name.
		if (textTokens.length() > 0) {
			this.textFormatter = new ExcelReportingTextFormatter(textTokens.toString());
		}
	}

	/** Ohne Formatierungstext wird der Kurzname zurückgegeben. */
	@Override
	public Object format(Object value, ExcelReportingValueContext context)
			throws ExcelReportingFormatException {

		ExcelReportingTextFormatter.TimeLevelNameHolder timeLevelName = createNameHolder(value, context);

		if (this.textFormatter == null) {
			// A null formatter makes the holder return the plain short name without locale
			// handling.
			return timeLevelName.getShortName(null, context);
		}

		return this.textFormatter.format(timeLevelName, context);
	}

	@Override
	public void fillPlaceholderMap(ExcelReportingValueContext rootValueContext, ExcelReportingPlaceholderMap map) {
		// Only placeholders can depend on other placeholders. Variables contribute nothing to the
		// map.
		if (this.parameter instanceof ExcelReportingPlaceholder) {
			((ExcelReportingPlaceholder) this.parameter).doFillPlaceholderMap(rootValueContext, map);
		} else {
			// Bei Variablen gibt es keine Abhängigkeiten.
		}
	}

	@Override
	public void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext context)
			throws ExcelException {
		if (this.parameter != null) {
			this.parameter.validate(valueContext, context);
		}

		if (this.textFormatter != null) {
			this.textFormatter.validate(valueContext, context);
		}
	}

	/**
	 * Bestimmt anhand des Objektes bezüglich des Berichtszeitraumes
	 * den passenden TimeLevelNameHolder, der auch den kurzen und langen Namen
	 * zurück geben kann.
	 *
	 * @param value
	 *            Die Zeitebene.
	 * @param context
	 *            Der Formatierungskontext (enthält den Berichtszeitraum).
	 * @return
	 *            Einen entsprechenden NameHolder.
	 */
	private ExcelReportingTextFormatter.TimeLevelNameHolder createNameHolder(
			Object value, ExcelReportingValueContext context) throws ExcelReportingFormatException {

		// Without a reporting period, no range check is made. The value must then be a TimeLevel,
		// because any other type fails the cast below.
		Period reportingPeriod = getPeriod(context);

		if (reportingPeriod == null) {
			return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder((TimeLevel) value);
		}

		// For an actual level, a period fully inside the usable range shows the plain name. A
		// partial overlap shows "partly outside of", and no overlap shows "outside of".
		if (value instanceof ActualTimeLevel) {

			TimeLevel actualTimeLevel = (TimeLevel) value;
			MonthRange usableRange = actualTimeLevel.getUsableMonthRange();

			if (usableRange.contains(reportingPeriod)) {
				return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(actualTimeLevel);
			}

			if (usableRange.intersects(reportingPeriod)) {
				// Teilweise außerhalb der Verwendungsgrenzen der Datenebene.
				return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(
						formatName -> (UIText) UIText.textDE("teilweise au\u00dferhalb von '%1'")
								.param("%1", formatName).build(),
						actualTimeLevel);
			}

			// Außerhalb der Verwendungsgrenzen der Datenebene.
			return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(
					formatName -> (UIText) UIText.textDE("au\u00dferhalb von '%1'")
							.param("%1", formatName).build(), actualTimeLevel);
		}

		// A planning level is checked against its own range and also against the actual level from
		// the model. This is because a period can fall into the actual range or span both ranges.
		if (value instanceof PlanningTimeLevel) {
			TimeLevel actualTimeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
			TimeLevel planningTimeLevel = (TimeLevel) value;

			MonthRange usableRange = actualTimeLevel.getUsableMonthRange();
			MonthRange planningRange = planningTimeLevel.getUsableMonthRange();

			// This comes first: a period fully inside the planning range always shows only the
			// planning name.
			if (planningRange.contains(reportingPeriod)) {
				return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(planningTimeLevel);
			}

			// A period inside the actual range but not before the planning range does not return
			// here. It falls through to the combined or outside checks.
			if (usableRange.contains(reportingPeriod)) {
				// Liegt der Berichtszeitraum vor dem Planungszeitraum, so wird die Ist-Spalte verwendet.
				if (reportingPeriod.before(planningRange)) {
					return new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(actualTimeLevel);
				}
			}

			// These checks run after the single-level cases, so a period fully covered by one
			// range never gets the combined "actual/planning" name.
			if (usableRange.getLastMonth().createMonth(1).intersects(planningRange)
					&& usableRange.getJoin(planningRange).contains(reportingPeriod)) {
				// Liegt der Zeitraum zwischen der Ist- und der Planungsspalte, so werden beide Spalten verwendet.
				// Dies ist der Fall, wenn die Ist-Spalte die Planungsspalte direkt an einer Monatsgrenze
				// trifft oder sich beide teilweise überschneiden.
				return new ExcelReportingTextFormatter.DoubleTimeLevelNameHolder(actualTimeLevel, planningTimeLevel);
			}

			// What remains is judged only against the planning range. Here "partly outside" means
			// an overlap with the planning range alone.
			if (planningRange.intersects(reportingPeriod)) {
				// Teilweise außerhalb der Verwendungsgrenzen der Datenebene.
				return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(
						formatName -> (UIText) UIText.textDE("teilweise au\u00dferhalb von '%1'")
								.param("%1", formatName).build(),
						planningTimeLevel);
			}

			// Außerhalb der Verwendungsgrenzen der Datenebene.
			return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.SingleTimeLevelNameHolder(
					formatName -> (UIText) UIText.textDE("au\u00dferhalb von '%1'")
							.param("%1", formatName).build(),
					planningTimeLevel);
		}

		// Values that are neither an actual nor a planning level, including other TimeLevel types,
		// get their toString text when a period is present.
		if (value != null) {
			return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.NoTimeLevelNameHolder(value.toString());
		}

		return (ExcelReportingTextFormatter.TimeLevelNameHolder) new ExcelReportingTextFormatter.NoTimeLevelNameHolder("");
	}

	/**
	 * Ermittelt den Berichtszeitraum aus dem Kontext.
	 *
	 * @param context
	 *            Der Formatierungskontext, aus dem der übergebene Parameter ermittelt wird.
	 * @return
	 *            Der Berichtszeitraum oder <i>null</i>, wenn kein Berichtszeitraum
	 *            übergeben wurde.
	 */
	private Period getPeriod(ExcelReportingValueContext context) throws ExcelReportingFormatException {
		// Without a time parameter there is no reporting period, and createNameHolder skips all
		// range checks.
		if (parameter == null) {
			return null;
		}

		Object value;
		try {
			// The ExcelException is wrapped so that format can keep its declared exception type.
			value = this.parameter.getValue(context);
		} catch (ExcelException e) {
			throw new ExcelReportingFormatException(e);
		}

		// A null value counts as "no period". Any non-Period value fails the cast.
		return (Period) value;
	}
}
