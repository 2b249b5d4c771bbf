/*
 * Runs one action request of type T1 and returns its response of type T2, signalling failure with
 * LNActionException.
 */
package com.calnolio.summa.servlet.web.action;

import com.calnolio.lisa.web.shared.HTTPExecutionContext;

import ln.imdb.string.ModelKey;

public interface ActionService<T1 extends ActionRequest, T2 extends ActionResponse> {

    T2 executeRequest(String contextPath, String languageKey, ModelKey adminViewKey, T1 actionRequest,
                      HTTPExecutionContext httpExecutionContext) throws LNActionException;
}
