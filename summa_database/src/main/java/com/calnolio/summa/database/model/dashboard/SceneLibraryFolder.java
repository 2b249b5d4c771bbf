/*
 * Defines a folder node in the scene library tree that reports a fixed node ID and limits the
 * child types that may be added to scene library nodes, files, text documents and nested folders
 * of the same kind. The no-argument and XML constructors call handleDomainID after the superclass
 * constructor; the two persistence constructors do not. Copies start from an empty folder built by
 * newInstance.
 */
package com.calnolio.summa.database.model.dashboard;

import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.NodeIDs;

import java.util.List;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

public class SceneLibraryFolder extends TaskableFolderNode implements DefaultObjectGraphMember
{
   private static int instanceCounter = 0;

   public SceneLibraryFolder()
   {
      super();
      handleDomainID();
   }

   public SceneLibraryFolder( final LNElement source )
   {
      super( source );
      handleDomainID();
   }


   @Override
   public NodeID getNodeID()
   {
      return NodeIDs.SCENE_LIBRARY_FOLDER;
   }

   /**
    * Static and package-visible, so the allowed child types can be read without an instance;
    * List.of returns an immutable list.
    */
   static List< NodeID > getAddableChildNodeIDs()
   {
      return List.of( NodeIDs.SCENE_LIBRARY_NODE, com.calnolio.sarah.shared.workspace.NodeIDs.FILE,
                      com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, NodeIDs.SCENE_LIBRARY_FOLDER );
   }

   @Override
   protected AddableChildrenConfig getAddableChildrenConfig()
   {
      // The same four node IDs are passed on every call, so this list and the config always agree.
      return new AddableChildrenConfig( getAddableChildNodeIDs(), null );
   }

   protected HierarchyElement newInstance( final CopyContext cc )
   {
      // Ignores the copy context and returns a folder from the no-argument constructor, which also
      // runs handleDomainID.
      return new SceneLibraryFolder();
   }

   /**
    * Unlike the first two constructors, this one and the next do not call handleDomainID.
    */
   public SceneLibraryFolder( final LogConstructorElement constructorElement )
   {
      super( constructorElement );
   }


   @SuppressWarnings( { "java:S2094" } )
   public SceneLibraryFolder( final InstanceConstructorElement ice )
   {
      super( ice );
   }

}
