/*
 * Carries the model key read from a unique-ID request and marks such requests as exempt from HTTP
 * monitoring.
 */
package com.calnolio.summa.servlet.web.uniqueid;

import com.calnolio.lisa.web.shared.AccessRequest;

public class UniqueIDRequest implements AccessRequest {
  private final String modelKey;

  public UniqueIDRequest(String modelKey) {
    this.modelKey = modelKey;
  }

  public boolean isSuppressHTTPMonitoring() {
    return true;
  }

  public String getModelKey() {
    return modelKey;
  }
}
