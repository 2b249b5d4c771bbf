package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.sarah.shared.container.excel.EdgarEncodingUtil;
import com.calnolio.summa.shared.SummaTokens;

import java.util.StringTokenizer;

import ln.base_util.LNStringTokenizer;

/*
 * A wrapper class for an edgar string-encoded list of values. Helps parsing the string into a list of single values.
 */
public class EdgarValueString {
    private final EdgarRequestFormat format;

    private final LNStringTokenizer requestTokens;

    private LNStringTokenizer valueTokens;

    public EdgarValueString(String input, EdgarRequestFormat format) {
        this.format = format;
        this.requestTokens = new LNStringTokenizer(input, format.getRequestSeparator());
    }

    public boolean hasMoreRequests() {
        return requestTokens.hasMoreTokens();
    }

    /**
     * Must be called before nextValue or hasMoreValues, because valueTokens stays null until the
     * first request is read. Each call discards any unread values of the previous request.
     */
    public void nextRequest() {
        String request = requestTokens.nextToken();
        valueTokens = new LNStringTokenizer(request, format.getValueSeparator());
    }

    public String nextValue() {
        final String nextValue = valueTokens.nextToken();
        return EdgarEncodingUtil.decodeUTF8(nextValue);
    }

    public boolean hasMoreValues() {
        return valueTokens.hasMoreTokens();
    }

    /*
     * Rewrites the given value into a VALUE function definition: the function token, the part of the input behind its
     * first '.', '*' or '/' delimited token, that token itself and the remaining values of the current request. The
     * value tokens are reset to this definition and its first token is returned. If the input has no such token, it is
     * returned unchanged.
     */
    String rewriteSegment(String input) {
        final StringBuilder requestBuilder = new StringBuilder();

        requestBuilder.append(SummaTokens.Functions.VALUE.getOriginalTokens()[0]);

        // An input made only of '.', '*' and '/' yields no token and is returned unchanged.
        final StringTokenizer helperTokens = new StringTokenizer(input, ".*/");
        if (helperTokens.hasMoreTokens()) {
            final String slice = helperTokens.nextToken();
            // For example, with T as the VALUE token and '&' as the value separator, "x.y" with
            // remaining values "a&b" becomes "T.y&x&a&b".
            final int sliceEnd = input.indexOf(slice) + slice.length();
            if (input.length() > sliceEnd) {
                requestBuilder.append(input.substring(sliceEnd));
            }

            requestBuilder.append(format.getValueSeparator()).append(slice).append(format.getValueSeparator()).append(valueTokens.getRestString());

            // The rest of the current request is replaced, so later nextValue calls read the
            // rewritten definition, not the original values.
            valueTokens = new LNStringTokenizer(requestBuilder.toString(), format.getValueSeparator());
            return valueTokens.nextToken();
        }
        return input;
    }
}
