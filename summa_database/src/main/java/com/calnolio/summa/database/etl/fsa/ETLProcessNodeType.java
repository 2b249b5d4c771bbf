/*
 * Selects, per ETL process node type, the factory that builds the matching node class from its XML
 * element.
 */
package com.calnolio.summa.database.etl.fsa;

import ln.xml.LNElement;

/**
 * Type of the node.
 *
 */
public enum ETLProcessNodeType
{
   DOM
   {
      @Override
      public ETLProcessNode createNode(LNElement elem)
      {
         return new DOMETLProcessNode(elem);
      }
   },
   Program
   {
      @Override
      public ETLProcessNode createNode(LNElement elem)
      {
         return new AppETLProcessNode(elem);
      }
   };

   /**
    * `DOM` builds a `DOMETLProcessNode`; `Program` builds an `AppETLProcessNode`.
    */
   public abstract ETLProcessNode createNode(LNElement elem);

}
