/*
 * Serializable base for error reasons. It stores a UTC timestamp given at construction and leaves
 * rendering the explanation as a media document to each subclass.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.lisa.doc.html.MediaDocument;

import java.io.Serializable;

import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;

public abstract class ErrorReasonContainer implements Serializable {

  private final UTC dateAndTime;

  public ErrorReasonContainer(@NotNull final UTC dateAndTimeUTC)
  {
    this.dateAndTime = dateAndTimeUTC;
  }

  /**
   * @return Document that describes the reason of the error.
   */
  public abstract MediaDocument getMediaDocument();

  @NotNull
  public UTC getDateAndTimeUTC() {
    return this.dateAndTime;
  }
}
