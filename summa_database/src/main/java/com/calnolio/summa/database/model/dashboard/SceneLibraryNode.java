/*
 * Defines the scene library dashboard node, which reports a fixed node ID and names one client
 * section class by its fully qualified name. The XML constructor passes the superclass a size-16
 * resource icon for this node type's symbol, or a default icon. Copies start from a node built by
 * the no-argument constructor.
 */
package com.calnolio.summa.database.model.dashboard;

import com.calnolio.lisa.util.SymbolUtil;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

/**
 * Dashboard node of the scene library.
 */
public class SceneLibraryNode extends AbstractDashboardNode implements DefaultObjectGraphMember
{
   /**
    * The class is named by a string, so this module has no compile-time link to it. Renaming the
    * client class needs a matching change here.
    */
   private static String[] dpSectionClassNames = { "com.calnolio.summa.client.sections.dashboard.SceneLibraryNodeDPSection" };
   private static int      instanceCounter     = 0;

   public SceneLibraryNode()
   {
      super();
   }

   public SceneLibraryNode( final LNElement source )
   {
      // The icon is looked up through the node metadata registered for SCENE_LIBRARY_NODE; the
      // no-argument constructor passes no icon.
      super( source,
             SymbolUtil.toResourceIcon16OrDefault(
                   NodeMetaInfo.getNodeMetaInfo( NodeIDs.SCENE_LIBRARY_NODE ).getSymbol() )
      );
   }


   @Override
   public NodeID getNodeID()
   {
      return NodeIDs.SCENE_LIBRARY_NODE;
   }

   protected HierarchyElement newInstance( final CopyContext cc )
   {
      // Ignores the copy context and returns a fresh node.
      return new SceneLibraryNode();
   }

   protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames()
   {
      // Builds a new info object from the shared array on each call.
      return DPSectionJavaClassNameInfo.create( dpSectionClassNames );
   }

   /**
    * The persistence constructors hand their element straight to the superclass and do nothing
    * else.
    */
   public SceneLibraryNode( final LogConstructorElement constructorElement )
   {
      super( constructorElement );
   }


   @SuppressWarnings( { "java:S2094" } )
   public SceneLibraryNode( final InstanceConstructorElement ice )
   {
      super( ice );
   }

}
