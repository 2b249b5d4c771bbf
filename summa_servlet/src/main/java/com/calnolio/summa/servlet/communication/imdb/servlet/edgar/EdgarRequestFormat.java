/*
 * Holds the separators and prefixes of the one Edgar request format: EdgarValueString splits input
 * into requests on ":" and each request into values on "&". canHandle accepts input that begins
 * with "v6".
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

/*
 * Enum describing the edgar request format. Centralizes the separator handling and the handled prefixes.
 */
enum EdgarRequestFormat {
  V25("&", ":", "v6");
  private final String[] prefixes;

  private final String valueSeparator;
  private final String requestSeparator;

  EdgarRequestFormat(String valueSeparator, String requestSeparator, String... prefixes) {
      this.valueSeparator = valueSeparator;
      this.requestSeparator = requestSeparator;
      this.prefixes = prefixes;
  }

  public String getValueSeparator() {
    return valueSeparator;
  }

  public String getRequestSeparator() {
    return requestSeparator;
  }

  /**
   * The input is accepted if it starts with any listed prefix, so "v6&x" matches and "v5&x" does
   * not. A null input throws NullPointerException.
   */
  public boolean canHandle(String input) {
    for(String prefix: prefixes) {
      if (input.startsWith(prefix)) {
        return true;
      }
    }

    return false;
  }
}
