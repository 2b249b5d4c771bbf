/*
 * Base class for the comment actions. It passes the UI context, label and symbol to
 * ClientUserAction, and keeps the dimension wrapper and frame view config given at construction.
 * Subclasses read both only through final getters, so they cannot override that access.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.action;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractCommentUserAction extends ClientUserAction {

   private final DimObjectsWrapper dimObjectsWrapper;
   private final ClarkAppFrameViewConfig clarkAppFrameViewConfig;

   public AbstractCommentUserAction(UIContext uiContext, @NotNull Data text, @NotNull Symbol symbol, DimObjectsWrapper dimObjectsWrapper, ClarkAppFrameViewConfig clarkAppFrameViewConfig) {
      super(uiContext, text, symbol);
      // Both references are stored as given, without a null check. A null wrapper only fails once
      // a subclass uses it.
      this.dimObjectsWrapper = dimObjectsWrapper;
      this.clarkAppFrameViewConfig = clarkAppFrameViewConfig;
   }


   protected final DimObjectsWrapper getDimObjectsWrapper() {
      return dimObjectsWrapper;
   }


   protected final ClarkAppFrameViewConfig getClarkAppFrameViewConfig() {
      return clarkAppFrameViewConfig;
   }
}
