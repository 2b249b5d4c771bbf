package com.calnolio.summa.parser.stagingarea;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

public abstract class AbstractAccountRangesContainer {
   
   String accountFrom;
   String accountTo;

   /**
    * A single account becomes a one-element range, with from and to both set to accountNumber, so
    * the rule from <= to holds from the start.
    */
   protected AbstractAccountRangesContainer(String accountNumber) {
      this.accountFrom = accountNumber;
      this.accountTo = accountNumber;
   }

   /**
    * Reads back the attributes that getXMLElement writes. Subclass XML constructors then read
    * their own attributes from the same element.
    */
   protected AbstractAccountRangesContainer(LNElement xml) {
      this.accountFrom = XMLUtil.getString(xml, "accountFrom");
      this.accountTo = XMLUtil.getString(xml, "accountTo");
   }

   /**
    * Subclasses add their attributes through addAdditionalAttributes, so their XML constructors
    * can restore them from this element.
    */
   public LNElement getXMLElement() {
      LNElement xml = new LNElement("accountRangesContainer");
      xml.setAttribute("accountFrom", XMLUtil.toString(accountFrom));
      xml.setAttribute("accountTo", XMLUtil.toString(accountTo));
      addAdditionalAttributes(xml);
      return xml;
   }

   /**
    * Setter for the collected values.
    *
    * @param colindex the index of the column selected
    * @param newVal   the new Value
    */
   public abstract void setValue(int colindex, Object newVal);

   /**
    * @param colindex the id of the column to be returned
    * @return the value of the column with the id colindex
    */
   public abstract Object getValue(int colindex);
   
   
   protected abstract void addAdditionalAttributes(LNElement root);

}
