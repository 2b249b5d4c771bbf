package ln.expression.formula.builder.function;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.expression.formula.FormulaParseException;
import ln.expression.formula.FormulaParser;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the nodes of function calls from a set of known functions, found by name or mnemonic
 * (ignoring case). Parameters are separated by ';' outside parentheses and quotes, since ',' may be
 * a decimal separator.
 */
public class FunctionFactory<T> {

	private final Set<CreatableFunction<T>> functions;

	public FunctionFactory(@NotNull Set<CreatableFunction<T>> functions) {
		this.functions = functions;
	}

	/**
	 * @throws FormulaParseException if no function has the name or the parameters don't fit it
	 */
	@NotNull
	public T createInstance(@NotNull FormulaParser<T> parser, @NotNull String name, @NotNull String parameters)
			throws FormulaParseException {
		for (CreatableFunction<T> function : functions) {
			if (function.getFunctionName().equalsIgnoreCase(name)
					|| function.getFunctionMnemonic().map(name::equalsIgnoreCase).orElse(false)) {
				List<String> params = splitParameters(parameters);
				function.validate(params);
				return function.createInstance(name + "(" + parameters + ")", params, parser);
			}
		}
		throw new FormulaParseException("unknown function '" + name + "'");
	}

	private static List<String> splitParameters(String parameters) {
		List<String> params = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < parameters.length(); i++) {
			char c = parameters.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && c == '(') {
				depth++;
			} else if (!quoted && c == ')') {
				depth--;
			} else if (!quoted && depth == 0 && c == ';') {
				params.add(parameters.substring(start, i).trim());
				start = i + 1;
			}
		}
		params.add(parameters.substring(start).trim());
		return params;
	}
}
