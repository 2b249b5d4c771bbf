package com.calnolio.adam.shared.develop;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Delegates containers with their name to a FilterVariable. Containers can hold values for each category the filter uses.
 */
public class DevVariableDelegate implements Serializable {

    /**
     * unique identifier for this delegate. Every variable held in a containers has also this name.
     */
    private String variableName;
    /**
     * The Filtervariable the variables are connected to
     */
    private FilterVariable delegate;

    public DevVariableDelegate(String name, FilterVariable delegate) {
        // Stores the sanitized form, so getVariableName may differ from the argument; e.g. "due
        // date-1" becomes "due_date_1". A null name throws a NullPointerException.
        this.variableName = NameSanitizer.format(name);
        this.delegate = delegate;
    }

    public String getVariableName() {
        return variableName;
    }

    public void setDelegate(FilterVariable delegate) {
        this.delegate = delegate;
    }

    public FilterVariable getDelegate() {
        return delegate;
    }

    /**
     * Compares both fields. The delegate can change through setDelegate, and doing so while this
     * object sits in a hash-based collection breaks lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DevVariableDelegate)) return false;

        DevVariableDelegate that = (DevVariableDelegate) o;

        if (delegate != null ? !delegate.equals(that.delegate) : that.delegate != null) return false;
        if (variableName != null ? !variableName.equals(that.variableName) : that.variableName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (variableName != null ? variableName.hashCode() : 0);
        result = 31 * result + (delegate != null ? delegate.hashCode() : 0);
        return result;
    }

    /**
     * Replaces every character that is neither a letter, a digit nor an allowed character with an underscore.
     */
    private static class NameSanitizer {

        private static final Character underscore = '_';
        private static final List<Character> allowedChars = Arrays.asList(underscore);

        /**
         * The output always has the input's length, one char per char. Character.isLetter also
         * accepts non-ASCII letters such as ä, while each half of a surrogate pair becomes an
         * underscore.
         */
        public static String format(String text) {
            StringBuilder sb = new StringBuilder(text.length());
            for (char character : text.toCharArray()) {
                if (Character.isLetter(character) || Character.isDigit(character) || allowedChars.contains(character)) {
                    sb.append(character);
                } else {
                    sb.append(underscore);
                }
            }
            return sb.toString();
        }
    }
}
