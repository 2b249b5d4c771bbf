package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class EdgarRequest {

  /**
   * Text.NIL means no error. Setting Text.NIL via setErrorMessage clears the error state.
   */
  private Data errorMessage = Text.NIL;

  public EdgarRequest() {
  }

  public EdgarRequest(@NotNull Data message) {
    this.errorMessage = message;
  }

  public final boolean isError() {
    return !errorMessage.isNIL();
  }

  /**
   * Subclasses may override this method to return a value for isError() but still execute
   * this request. To ignore errors!
   */
  public boolean ignoreErrors() {
    return false;
  }

  public void setErrorMessage(@NotNull Data message) {
    this.errorMessage = message;
  }

  /**
   * Returns an error message for the result that should be displayed.
   */
  @NotNull
  public Data getErrorMessage() {
    return errorMessage;
  }

  /**
   * Used for the response row when isError() is false or ignoreErrors() is true.
   */
  abstract String getResult();
  
  protected abstract void checkPermissions(EdgarPermissionChecker checker)
      throws EdgarPermissionChecker.NoPermissionException;

}
