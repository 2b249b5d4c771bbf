/*
 * Collects the requests of one value string and runs them through a fixed set of handlers.
 * parseRequests asks the handlers in turn whether they claim the next token and stores one request
 * per token, both in an ordered list and in lists grouped by exact class that handlers read back
 * through getRequestsOfType. executeHandlers then lets every handler process its requests, and
 * checkPermissions replaces requests that fail the permission check with error requests. The
 * calling servlet runs these three steps in that order.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

public class EdgarController {

  /**
   * Array order sets priority: findHandler returns the first handler whose isMyRequest accepts a
   * token, and executeHandlers runs the handlers in this same order.
   */
  private EdgarRequestHandler[] handlers = new EdgarRequestHandler[] {
    new AccountValueRequestHandler(this),
    new AttributeRequestHandler(this),
    new ConsolidationInfoRequestHandler(this),
    new CurrencyRequestHandler(this),
    new MediaDocumentRequestHandler(this),
    new CommentRequestHandler(this)
  };

  private EdgarPermissionChecker permissionChecker = new EdgarPermissionChecker();
  private List<EdgarRequest> requests = new ArrayList<>();
  
  /**
   * Keyed by getClass() of each request, so a lookup by a superclass finds nothing; each list
   * holds the same objects as requests.
   */
  private Map<Class<? extends EdgarRequest>, List<? extends EdgarRequest>> requestsByClass = new HashMap<>();

  private EdgarContext context;


  public EdgarController(EdgarContext context) {
    this.context = context;
  }

  public EdgarContext getEdgarContext() {
    return context;
  }
  
  List<EdgarRequest> getRequests() {
    return requests;
  }

  @SuppressWarnings("unchecked")
  <T extends EdgarRequest> List<T> getRequestsOfType(Class<T> type) {
    // Returns the stored list itself, not a copy, or an empty list when no request of exactly that
    // class was added.
    List<T> result = (List<T>) requestsByClass.get(type);
    return result == null ? Collections.emptyList() : result;
  }

  /**
   * Loops through the valuestring, calls the needed RequestHandlers.
   * Adds one entry per request to the known requests.
   */
  void parseRequests(EdgarValueString valString) {
    // Each pass adds exactly one request, an error request if no handler matches, so the list
    // keeps one entry per request in input order.
    while (valString.hasMoreRequests()) {
      valString.nextRequest();
      handleRequest(valString);
    }
  }

  /**
   * Executes the requests of all handlers.
   */
  void executeHandlers() {
    for (int i=0; i<handlers.length; i++) {
      EdgarRequestHandler handler = handlers[i];
      handler.executeRequests();
    }
  }

  void checkPermissions() {
    /* check permissions */
    for (int i=0; i<requests.size(); i++) {
      EdgarRequest request = requests.get(i);
      if (! request.isError()) {
        try {
          request.checkPermissions(permissionChecker);
        } catch (EdgarPermissionChecker.NoPermissionException e) {
          // Replaces the entry in place so the response keeps its position; requests already in
          // error are not checked.
          requests.set(i, new ErrorRequest(e.getMessageData()));
        }
      }
    }
  }

  private void handleRequest(EdgarValueString valString) {
    String tokenString = valString.nextValue();
    EdgarRequestHandler handler = findHandler(tokenString);
    // A null token skips the rewrite and ends as an unknown-keyword error, although findHandler
    // was still called with it once.
    if (handler == null && tokenString != null) {
      tokenString = valString.rewriteSegment(tokenString);
      handler = findHandler(tokenString);
    }
    if (handler == null) {
      addRequest(new ErrorRequest(UIText.textDE("Unbekanntes Schlüsselwort '%1'")
          .param("%1", Text.safeValueOf(tokenString != null ? tokenString : StringUtil.enhanceNameForSearch(null)))
          .build()));
    } else {
      addRequest(handler.handleRequestString(tokenString, valString));
    }
  }

  private void addRequest(EdgarRequest request) {
    List<EdgarRequest> list = (List<EdgarRequest>) requestsByClass.get(request.getClass());
    if (list == null) {
      list = new ArrayList<>();
      requestsByClass.put(request.getClass(), list);
    }
    requests.add(request);
    list.add(request);
  }

  private EdgarRequestHandler findHandler(String requestString) {
    for (int i=0; i<handlers.length; i++) {
      EdgarRequestHandler handler = handlers[i];
      if (handler.isMyRequest(requestString)) {
        return handler;
      }
    }
    return null;
  }
}
