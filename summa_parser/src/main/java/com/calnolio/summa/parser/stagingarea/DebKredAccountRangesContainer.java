/*
 * Holds one account range and an optional saldo type as a table row edited by column index: 0 is
 * accountFrom, 1 is accountTo and 2 is the saldo type. Setting either bound moves the other bound
 * when needed so that accountFrom never sorts after accountTo. The saldo type is saved to XML as
 * mySaldoType and read back from it.
 */
package com.calnolio.summa.parser.stagingarea;

import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class DebKredAccountRangesContainer extends AbstractAccountRangesContainer {
   
   private LNFWHValueTransformationPanel.SaldoTypeToTransform saldoType;

   public DebKredAccountRangesContainer(String accountNumber) {
      super(accountNumber);
   }
   
   public DebKredAccountRangesContainer(LNElement xml) {
      super(xml);
      String saldoTypeString = XMLUtil.getString(xml, "mySaldoType");
      // A missing or blank attribute leaves saldoType null, and an unknown name makes the enum
      // valueOf throw IllegalArgumentException.
      if (StringUtil.trimToNull(saldoTypeString) != null) {
         saldoType = LNFWHValueTransformationPanel.SaldoTypeToTransform.valueOf(saldoTypeString);
      }
   }

   @Override
   public void setValue(int colindex, Object newVal) {
      String str;
      // A null value is ignored, so the cell keeps its previous value.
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
            // Bounds compare as strings. For example, with from "2000" and to "1000", "2000" sorts
            // after "1000", so to also becomes "2000" and the range holds one account.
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
            // This mirrors column 0: a new upper bound below accountFrom pulls accountFrom down to
            // it.
            if (accountFrom != null && accountTo.compareTo(accountFrom) >= 0) {
               return;
            }
            accountFrom = accountTo;
            break;
         case 2: //saldo type
            // Any value that is not a SaldoTypeToTransform fails the cast with ClassCastException.
            saldoType = (LNFWHValueTransformationPanel.SaldoTypeToTransform) newVal;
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
            return saldoType;
         default:
            throw new IllegalArgumentException("snh: invalid columnindex");
      }
   }

   /**
    * Both bounds are inclusive and compare as strings. With range "1000".."1999", "1000" and
    * "1999" match, but "2000" does not.
    */
   public boolean accountRangeContainsAccount(String accountNumber) {
      if (accountFrom.compareTo(accountNumber) > 0) {
         return false;
      }
      if (accountTo.compareTo(accountNumber) < 0) {
         return false;
      }
      return true;
   }

   public LNFWHValueTransformationPanel.SaldoTypeToTransform getSaldoType() {
      return saldoType;
   }

   @Override
   protected void addAdditionalAttributes(LNElement root) {
      // With no saldo type no attribute is written, and the XML constructor then reads saldoType
      // back as null.
      if (saldoType != null) {
         root.setAttribute("mySaldoType", XMLUtil.toString(saldoType.name()));
      }

   }

}
