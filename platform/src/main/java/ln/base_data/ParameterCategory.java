package ln.base_data;

/**
 * How a data type is offered as a parameter.
 */
public enum ParameterCategory {
	NONE, STRING, NUMBER, DATE, BOOLEAN, OTHER
}
