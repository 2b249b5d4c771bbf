/*
 * Moves every workspace whose section is not accessible up to the workspace root folder. The
 * folder tree is walked breadth-first, and matches are collected before any are moved, so no
 * folder's children change while they are being read. The import methods of
 * WorkspaceModelInitializer call it after setting the root folder.
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.WorkspaceFolderRoot;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class WorkspaceModelInitializerUtil {

   /**
    * Relocates all workspaces whose section is not accessible to the WorkspaceFolderRoot.
    */
   static void relocateInaccessibleWorkspaces(WorkspaceFolderRoot workspaceFolderRoot) {
      List<FolderElement> inaccessibleElements = new ArrayList<>();
      Queue<FolderElement> queue = new ArrayDeque<>(workspaceFolderRoot.getChildren());
      while (!queue.isEmpty()) {
         FolderElement e = queue.poll();
         // Workspaces are checked first; because of the else-if, an element that is both a
         // workspace and a folder is never descended into.
         if (e instanceof Workspace) {
            Workspace workspace = (Workspace) e;
            if (!workspace.getSectionClass().isAccessable()) {
               inaccessibleElements.add(e);
            }
         } else if (e instanceof Folder) {
            queue.addAll(((Folder) e).getChildren());
         }
      }
      if (!inaccessibleElements.isEmpty()) {
         for (FolderElement inaccessibleElement : inaccessibleElements) {
            // Setting the parent to the root moves the element out of its folder.
            inaccessibleElement.setParent(workspaceFolderRoot);
         }
      }
   }
}
