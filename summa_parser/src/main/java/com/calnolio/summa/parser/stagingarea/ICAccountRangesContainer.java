/*
 * Holds an account range together with a partner range as a table row edited by column index: 0
 * and 1 are the account bounds, 2 and 3 are the partner bounds. Setting any bound keeps its pair
 * ordered by pulling the other bound along. A lookup matches only when both the account and the
 * partner fall inside their ranges. Both partner bounds are saved to XML next to the account
 * bounds and read back from it.
 */
package com.calnolio.summa.parser.stagingarea;

import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class ICAccountRangesContainer extends AbstractAccountRangesContainer {
   /**
    * These stay null until they are set through setValue or read from XML.
    */
   private String partnerFrom;
   private String partnerTo;

   public ICAccountRangesContainer(String accountNumber) {
      super(accountNumber);
   }

   public ICAccountRangesContainer(LNElement xml) {
      super(xml);
      partnerFrom = XMLUtil.getString(xml, "partnerFrom");
      partnerTo = XMLUtil.getString(xml, "partnerTo");
   }

   @Override
   public void setValue(int colindex, Object newVal) {
      String str;
      // A null value is ignored, and blank strings are dropped after trimming, so bad input never
      // clears a bound.
      if (Util.equals(newVal, null)) {
         return;
      }
      switch (colindex) {
         case 0: //accFrom
            str = StringUtil.trimToNull((String) newVal);
            if (str == null) {
               return;
            }
            accountFrom = str;
            if (accountTo != null && accountFrom.compareTo(accountTo) <= 0) {
               return;
            }
            accountTo = accountFrom;
            break;
         case 1: //accTo
            str = StringUtil.trimToNull((String) newVal);
            if (str == null) {
               return;
            }
            accountTo = str;
            if (accountFrom != null && accountTo.compareTo(accountFrom) >= 0) {
               return;
            }
            accountFrom = accountTo;
            break;
         case 2: //partnerFrom
            str = StringUtil.trimToNull((String) newVal);
            if (str == null) {
               return;
            }
            partnerFrom = str;
            // With partnerTo "P9" and a new partnerFrom "PA", "PA" sorts after "P9", so partnerTo
            // also becomes "PA".
            if (partnerTo != null && partnerFrom.compareTo(partnerTo) <= 0) {
               return;
            }
            partnerTo = partnerFrom;
            break;
         case 3: //partnerTo
            str = StringUtil.trimToNull((String) newVal);
            if (str == null) {
               return;
            }
            partnerTo = str;
            // A partnerTo that sorts below partnerFrom drags partnerFrom down to the same value.
            if (partnerFrom != null && partnerTo.compareTo(partnerFrom) >= 0) {
               return;
            }
            partnerFrom = partnerTo;
            break;
         default:
            throw new IllegalArgumentException("snh: invalid columnIndex");
      }
   }

   @Override
   public Object getValue(int colindex) {
      switch (colindex) {
         case 0:
            return accountFrom;
         case 1:
            return accountTo;
         case 2:
            return partnerFrom;
         case 3:
            return partnerTo;
         default:
            throw new IllegalArgumentException("snh: invalid coloumnIndex");
      }
   }

   /**
    * Both ranges are inclusive string ranges. With accounts "1000".."1999" and partners "A".."C",
    * the call ("1500", "B") returns true, while ("1500", "D") returns false.
    */
   public boolean accountRangeContainsContainsAccount(String account, String partner) {
      boolean accountInRange;
      if (accountFrom.compareTo(account) > 0) {
         accountInRange = false;
      }
      else {
         accountInRange = !(accountTo.compareTo(account) < 0);
      }
      boolean partnerInRange;
      // When partnerFrom is null no partner is in range, so the whole method returns false
      // whatever the account is.
      if (partnerFrom == null || partnerFrom.compareTo(partner) > 0) {
         partnerInRange = false;
      }
      else {
         partnerInRange = !(partnerTo.compareTo(partner) < 0);
      }

      return accountInRange && partnerInRange;
   }

   @Override
   protected void addAdditionalAttributes(LNElement root) {
      // Both partner attributes are written even when they are unset.
      root.setAttribute("partnerFrom", XMLUtil.toString(partnerFrom));
      root.setAttribute("partnerTo", XMLUtil.toString(partnerTo));
   }
}
