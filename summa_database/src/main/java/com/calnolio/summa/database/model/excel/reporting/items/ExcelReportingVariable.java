package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;

import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.imdb.txn.Transaction;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelUtil;

import org.eclipse.collections.api.block.function.primitive.IntFunction0;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/**
 * Generic class for Variables used in Calnolio Excel-Reporting.<br>
 *
 * To create a new Variable from cell content, use {@link #create}.
 *
 */
public abstract class ExcelReportingVariable extends AbstractExcelReportingParameter
{
	private static final char EQUAL_SIGN = '=';
	private static final char QUOTE = '"';

	/**
	 * Sequence to recognize a variable, which uses two parameters, concatenated by two dots.<br>
	 * Parameters must be a valid spreadsheet cell reference.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\w\\d*\\.\\.\\w\\d*");

	/** class used for cache */
	private static final Class<ExcelReportingVariable> VARIABLE_CLASS = ExcelReportingVariable.class;

	private ExcelReportingParameter referencedParameter;

	/**
	 * Creates a Calnolio Excel Reporting Variable depending on the given <code>content</code>.<br>
	 *
	 * Content must begin with a Calnolio Variable keyword followed by the equal sign character and a value.<br>
	 * Variables classes to create:<br>
	 * <ul>
	 * <li>Name-Variables if the value starts with a quote</li>
	 * <li>Level-Variables if the variable name starts with the level token</li>
	 * <li>InternalURL-Variables if the value starts with the CalnoLio protocol</li>
	 * <li>Placeholder or cell reference variables otherwise</li>
	 * </ul>
	 *
	 * If the content given is not a Calnolio Variable-String, null is returned.
	 *
	 * @param srcCell
	 *            source {@link ExcelCell} containing or referencing variable string
	 * @param content
	 *            Content of {@code srcCell}
	 * @return Calnolio Excel Reporting Variable or null
	 * @throws ExcelException
	 *             if variable exists but could not be extracted from {@code srcCell}
	 */
	public static ExcelReportingParameter create(ExcelCell srcCell, String content) throws ExcelException
	{
		if (!isVariable(content))
		{
			return null;
		}

		// Validation runs once per distinct content string within the current transaction. A
		// string that fails validation is never recorded, so it is validated and rejected again on
		// every call.
		@SuppressWarnings("unchecked")
		UnifiedSet<String> checkedStrings = Transaction.current().computeContextIfAbsent(
				VARIABLE_CLASS, "checked Strings", UnifiedSet::new);

		if (!checkedStrings.contains(content))
		{
			validateVariable(srcCell, content);
			checkedStrings.add(content);
		}

		// This uses the same per-transaction cache as isVariable, so the index is computed only
		// once per content string.
		int equalSignIndex = equalSignIndex(content);

		String variableName = content.substring(0, equalSignIndex);
		// The value is never empty here, because validateVariable rejects a value that is blank
		// after trimming. That makes charAt(0) below safe.
		String variableValue = content.substring(equalSignIndex + 1).trim();

		if (variableValue.charAt(0) == QUOTE)
		{
			// A value made of a single quote, such as X=", has no name between quotes.
			if (variableValue.length() == 1)
			{
				throw ExcelUtil.buildException(
						srcCell,
						UIText.textDE("Ungültige Variable '%1': Es wurde nur ein Anführungszeichen gefunden!")
								.param("%1", Text.safeValueOf(content)).build());
			}

			int endOfNameIndex = variableValue.indexOf(QUOTE, 1);

			// There is no closing quote, as in X="Sales.
			if (endOfNameIndex == -1)
			{
				throw ExcelUtil.buildException(
						srcCell,
						UIText.textDE("Ungültige Variable '%1': Es wurde nur ein Anführungszeichen gefunden!")
								.param("%1", Text.safeValueOf(content)).build());
			}

			// Only the text between the first two quotes is kept. For X="Sales" rest, the name is
			// Sales and the text after the closing quote is dropped.
			String variableName2 = variableValue.substring(1, endOfNameIndex);
			return new ExcelReportingNameVariable(srcCell, variableName, variableName2);
		}
		else if (SummaTokens.FunctionParameters.LEVEL.isStartOf(variableName))
		{
			return new ExcelReportingLevelVariable(srcCell, variableName, variableValue);
		}
		else if (InternalURL.startsWithCalnoLioProtocol(variableValue))
		{
			return new ExcelReportingInternalURLVariable(srcCell, variableName, variableValue);
		}
		else if (ExcelReportingPlaceholder.isPlaceholder(variableValue, true) && !VARIABLE_PATTERN.matcher(variableValue).matches())
		{
			ExcelReportingPlaceholder placeholder = ExcelReportingPlaceholder.create(srcCell, variableValue, true);
			byte typeNameVariable = ExcelReportingUtil.getParameterType(variableName);

			// ExcelReportingPlaceholder.create may return null. In that case the type check and
			// the result type are skipped, and null is returned.
			if (placeholder != null && !ExcelReportingUtil.equalsType(placeholder.getParameterType(), typeNameVariable))
			{
				throw ExcelUtil.buildException(
						srcCell,
						UITextBlock.textDE(
								"Der Platzhalter '%1' kann nicht der Variable '%2' zugewiesen werden, da sie verschiedene Typen haben! (%3 / %4)")
								.param("%1", Text.safeValueOf(variableValue)).param("%2", Text.safeValueOf(variableName))
								.param("%3", ExcelReportingPlaceholderKey.getTypeName(placeholder.getParameterType()))
								.param("%4", ExcelReportingPlaceholderKey.getTypeName(typeNameVariable)).build());
			}
			// A placeholder with parameter type 8 must be an ExcelReportingPeriodPlaceholder, or
			// this cast throws ClassCastException.
			if (typeNameVariable == ExcelReportingPlaceholderKey.TYPE_PERIOD && placeholder != null)
			{
				((ExcelReportingPeriodPlaceholder) placeholder).setResultType(ExcelReportingPeriodPlaceholder.getResultType(variableName));
			}

			return placeholder;
		}
		else
		{
			return AbstractExcelReportingCellReferenceVariable.create(srcCell, variableName, variableValue);
		}
	}

	/**
	 * Checks by CalnoLio-Syntax if {@code content} is considered to be a Calnolio Reporting Variable and therefore can
	 * be used.<br>
	 * Content is a <code>ExcelReportingVariable</code>, if it contains one <code>EQUAL_SIGN</code> character outside
	 * quotes '"'.
	 *
	 * @param content
	 *            Content to check
	 * @return true if content is a Variable
	 */
	public static boolean isVariable(String content)
	{
		return equalSignIndex(content) != -1;
	}

	/**
	 * Creates a new Calnolio Reporting Variable
	 *
	 * @param srcCell
	 *            "Source"-ExcelCell in which the variable will be defined
	 * @param variableName
	 *            Variable name token
	 * @throws ExcelException
	 *             if the parameter could not be created
	 */
	ExcelReportingVariable(ExcelCell srcCell, String variableName) throws ExcelException
	{
		super(srcCell, variableName);
	}

	/**
	 * Sets the reference to a neighbors <code>ExcelReportingParameter</code>.<br>
	 * Only parameters of parameter type 21 are accepted.
	 *
	 * @param referencedParameter
	 *            linked Parameter to set
	 */
	void setReferencedParameter(ExcelReportingParameter referencedParameter)
	{
		// A null argument fails here with NullPointerException before the type is checked.
		if (referencedParameter.getParameterType() != 21)
		{
			throw new IllegalArgumentException("Illegal ParameterType: " + referencedParameter.getParameterType());
		}
		this.referencedParameter = referencedParameter;
	}

	/**
	 * @return referenced {@link ExcelReportingParameter}
	 */
	ExcelReportingParameter getReferencedParameter()
	{
		return referencedParameter;
	}

	/**
	 * Validates if variable is written in CalnoLio-Style and provides a Variable-name to distinguish between different
	 * Variable-types.<br>
	 * If it is not valid or distinguishable, a <code>ExcelException</code> is thrown.
	 *
	 * @param srcCell
	 *            Source ExcelCell to variable
	 * @param variable
	 *            Variable object to validate
	 * @throws ExcelException
	 *             if a Variable-name could not be found or identified
	 */
	private static void validateVariable(ExcelCell srcCell, String variable) throws ExcelException
	{
		int equalSignIndex = equalSignIndex(variable);

		// An equal sign at index 0 means the name part is empty, as in =A1.
		if (equalSignIndex == 0)
		{
			throw ExcelUtil.buildException(srcCell,
					UIText.textDE("Ungültige Variable '%1': Es wurde kein Variablenname angegeben!")
							.param("%1", Text.safeValueOf(variable)).build());
		}
		else if (equalSignIndex == variable.length() - 1)
		{
			throw ExcelUtil.buildException(srcCell,
					UIText.textDE("Ungültige Variable '%1': Es wurde kein Variablenwert angegeben!")
							.param("%1", Text.safeValueOf(variable)).build());
		}

		// valueVariable holds the text before the equal sign, and nameVariable holds the trimmed
		// text after it.
		String valueVariable = variable.substring(0, equalSignIndex);
		String nameVariable = variable.substring(equalSignIndex + 1).trim();

		// This catches values made only of blanks, such as "X=   ", which pass the length check
		// above.
		if (nameVariable.isEmpty())
		{
			throw ExcelUtil.buildException(srcCell,
					UIText.textDE("Ungültige Variable '%1': Es wurde kein Variablenwert angegeben!")
							.param("%1", Text.safeValueOf(variable)).build());
		}
		else if (!SummaTokens.ExcelReporting.VARIABLES.isStartOf(valueVariable))
		{
			throw ExcelUtil.buildException(
					srcCell,
					UIText.textDE("Ungültige Variable '%1': Der Variablenname '%2' wurde nicht erkannt!")
							.param("%1", Text.safeValueOf(variable)).param("%2", Text.safeValueOf(valueVariable))
							.build());
		}
	}

	/**
	 * finds the index of the first {@link #EQUAL_SIGN} character outside of a {@link #QUOTE} in the {@code content} of
	 * the {@link ExcelReportingVariable}. Results are cached in the current transaction.<br>
	 * If no such {@link #EQUAL_SIGN} could be found, <b>-1</b> is returned.
	 *
	 * @param content
	 *            content to search
	 * @return index or -1 if nothing was found
	 */
	private static int equalSignIndex(String content)
	{
		// Results, including -1, are cached per content string for the lifetime of the current
		// transaction.
		@SuppressWarnings("unchecked")
		ObjectIntHashMap<String> indexCache = Transaction.current().computeContextIfAbsent(
				VARIABLE_CLASS, "equal sign index cache", ObjectIntHashMap::new);

		// The intersection cast makes the lambda Serializable as well as an IntFunction0.
		return indexCache.getIfAbsentPut(content, (IntFunction0 & Serializable) () -> {
			return findEqualSignIndex(content);
		});
	}

	/**
	 * helper method for {@link #equalSignIndex}
	 *
	 * @param content
	 *            content to find equalSignIndex
	 * @return index or -1 if nothing was found
	 */
	private static int findEqualSignIndex(String content)
	{
		StringTokenizer tokenizer = new StringTokenizer(content, Character.toString(QUOTE), false);

		// A leading quote means the first token lies inside quotes, and the tokenizer has already
		// skipped one character.
		boolean inQuotes = content.indexOf(Character.toString(QUOTE)) == 0;

		//when stringTokenizer had a leading quote in front of the free-text, the index is increased by one. Otherwise the indices would not be correct.
		int index = inQuotes ? 1 : 0;

		while (tokenizer.hasMoreTokens())
		{
			String token = tokenizer.nextToken();
			int indexEqualSign = token.indexOf(EQUAL_SIGN);

			// Equal signs inside quotes are ignored. For "a=b"=c, the first token a=b is quoted,
			// so the index becomes 1+3+1=5, and the = that starts the next token yields 5.
			if (!inQuotes && indexEqualSign != -1)
			{
				return index + indexEqualSign;
			}

			// switch from outside to inside quotes etc
			inQuotes = !inQuotes;
			// increase for same reason as above
			// there is always a quote character inside the content
			index += token.length() + 1;
		}

		// This is reached when the content has no equal sign or every one lies inside quotes, as
		// in "a=b".
		return -1;
	}
}
