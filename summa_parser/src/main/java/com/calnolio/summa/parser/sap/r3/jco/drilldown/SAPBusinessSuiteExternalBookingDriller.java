/*
 * Returns null from both loader factory methods that an AbstractExternalBookingDriller subclass
 * must supply, so this driller creates no master row loader and no detail row loader of its own.
 */
package com.calnolio.summa.parser.sap.r3.jco.drilldown;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class SAPBusinessSuiteExternalBookingDriller extends
         AbstractExternalBookingDriller {

   @Override
   protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader (
            UserAbortController uac, StatusListener sl) {
      // The abort controller and status listener are not used here.
      return null;
   }

   @Override
   protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader (
            UserAbortController uac) {
      // The abort controller is not used, and no detail row loader is built.
      return null;
   }

}
