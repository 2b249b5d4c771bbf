/*
 * Turns a subclass's raw SQL texts, one for the report and one for a drill-down, into final
 * statements by substituting placeholder tokens delimited by '%'. Subclasses supply the raw
 * statements and register tokens in registerUniqueTokens, which the constructor calls, so it runs
 * before the subclass's own field initializers and constructor body. Both statements share one
 * token map, and replaceTokens substitutes every entry and rejects any result still containing
 * '%'.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.util.ImportParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import ln.base_util.StringUtil;
import ln.base_util.Util;

/**
 * macht es bequemer mit SQLStrings umzugehen
 */
public abstract class SQLStatementHelper {

  /**
   * Maps each token to its replacement; this field initializer runs before the constructor body,
   * so the map exists when registerUniqueTokens is called.
   */
  private final Map<String, String> tokens = new HashMap<String, String>();

  public SQLStatementHelper(){
    registerUniqueTokens();
  }
  
  
  
  /**
   * liefert das SQL Statement für den Report
   */
  public String getSQLResultStatement() throws ImportParseException {
    return replaceTokens(getUnprocessedSQLResultStatement());
  }

  /**
   * liefert das SQL Statement für den Drilldown
   */
  public String getSQLDetailStatement(String postingContainerKey) throws ImportParseException {
    return replaceTokens(getUnprocessedSQLDetailStatement( postingContainerKey));
  }

  public abstract String getUnprocessedSQLResultStatement() throws ImportParseException;
  
  public abstract String getUnprocessedSQLDetailStatement(String postingContainerKey) throws ImportParseException;
  
  /**
   * Removes every token, including those from registerUniqueTokens, and nothing registers them
   * again, so a later statement call fails while its placeholders remain.
   */
  protected void clearTokens(){
    tokens.clear();
  }

  /**
   * Ersetzt alle registrierten Tokens im übergebenen String.
   * 
   * @param unreplaced String die ersetzt werden sollen
   * 
   * @return new String with replaced patterns
   */
  private String replaceTokens(String unreplaced) {
    String result = unreplaced;
    
    // HashMap order is unspecified, so if a value contains another token's text, whether that text
    // is replaced too depends on iteration order.
    for (Iterator iter = tokens.entrySet().iterator(); iter.hasNext();) {
      Entry element = (Entry) iter.next();
      
      result = StringUtil.replace(result, (String) element.getKey(), (String) element.getValue());
    }
    
    // check Element überbleibt 
    try {
      // Any '%' left over fails the call, including one from a replacement value or a literal
      // percent sign in the raw SQL, such as in a LIKE pattern.
      if (result.indexOf('%') != -1)
        throw new IllegalArgumentException("Not all tokens replaced! (" + result + ")");
    } catch (IllegalArgumentException ex) {
      // wrapIllegalArgument returns the exception unchanged, so callers get the unchecked
      // IllegalArgumentException, not an ImportParseException.
      throw wrapIllegalArgument(ex);
    }   
    
    return result;
  }
  
  protected void putToken(String token, String value, boolean shouldBeUnique) {
    // An empty token makes charAt throw StringIndexOutOfBoundsException, which this catch does not
    // handle; "%" alone passes, because its first and last characters are the same one.
    try {
      // check illegal parameter
      if (token.charAt(0) != '%' || token.charAt(token.length() - 1) != '%')
          throw new IllegalArgumentException("Token must start and end with '%' e.g. %TOKEN%");
        
      // For a unique token, registering the same value again returns early and a different value
      // throws; with shouldBeUnique false, the new value overwrites the old one.
      if (shouldBeUnique && tokens.containsKey(token)) {
        if (Util.equals(tokens.get(token), value))
          return;
        
        else throw new IllegalArgumentException("token declared as unique but attempted to register twice! token was " + token + " oldValue: " + tokens.get(token) + " newValue: " + value);
        
      }        
        
    } catch (IllegalArgumentException ex) {
      throw wrapIllegalArgument(ex);
    }  

    tokens.put(token, value);  
  }
  
  
  /**
   * Shorthand that always registers the token as unique.
   */
  protected final void putToken(String token, String value) {
    putToken(token, value, true);    
  }
  
  protected abstract void registerUniqueTokens();

  private static IllegalArgumentException wrapIllegalArgument(IllegalArgumentException ex) {
    return ex; 
  }
  
  
}
