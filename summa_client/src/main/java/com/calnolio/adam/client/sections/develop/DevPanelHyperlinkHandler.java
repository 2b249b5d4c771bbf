/*
 * Follows internal links from reports and media documents. It resolves the link string to a
 * navigation point through the access bridge and navigates in the current window's UI context.
 * Both handler entry points end in the single-string method, so a UI context passed by the caller
 * is never used.
 */
package com.calnolio.adam.client.sections.develop;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DevPanelHyperlinkHandler implements HyperlinkHandler, com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler {

   @Override
   public boolean isHyperlinkNavigationAvailable() {
      return true;
   }

   /** Links in list cells are followed like report links; the context of the current window is used. */
   @Override
   public void handleHyperlink(@org.jetbrains.annotations.NotNull UIContext ignoredContext, @org.jetbrains.annotations.NotNull String href) {
      handleHyperlink(href);
   }

   @Override
   public void handleHyperlink(String internalURLString) {
      UIContext context = UIController.getInstance().getCurrentUIContainer().getUIContext();
      NavigationPoint go = getAccessBridge().loadNavigationPoint(context, internalURLString);
      context.navigateTo(go);
   }

   /**
    * Fetches the bridge singleton inside doPrivileged, so the lookup uses this class's
    * permissions.
    */
   private static SarahAccessBridge getAccessBridge() {
      return (SarahAccessBridge) AccessController.doPrivileged((PrivilegedAction) new PrivilegedAction() {
         @Override
         public Object run() {
            return SarahAccessBridge.getInstance();
         }
      });
   }
   
}
