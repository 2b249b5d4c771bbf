/*
 * Resolves a list of folder names as a path from the journal's root folder. It goes down one level
 * per name and creates a missing folder under the last folder reached. The folder at the end of
 * the path is returned, and an empty path returns the root itself.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.summa.database.model.businessevent.Journal;

import java.util.Iterator;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper to verify the existence of Folders derived from a path and creating them if not present.
 * */
public class JournalFolderCreationFacade {
    public static JournalFolder getOrCreateFolder(List<String> path, Journal journal) {
        final JournalFolder rootFolder = journal.getJournalFolderHandler().getRootFolder();

        JournalFolder lastFolderVisited = rootFolder;

        // Once one folder has been created, later names are searched in that new, empty folder, so
        // the rest of the path is created as well.
        for (String currentFolderName : path) {
            final JournalFolder folder = findChildFolder(lastFolderVisited, currentFolderName);

            if (folder != null) {
                lastFolderVisited = folder;
                continue;
            }

            lastFolderVisited = createFolder(Name.safeValueOf(currentFolderName), lastFolderVisited);
        }

        return lastFolderVisited;
    }

    @NotNull
    private static JournalFolder createFolder(Name journalFolderName, JournalFolder lastFolderVisited) {
        JournalFolder journalFolder = new JournalFolder();
        journalFolder.setName(journalFolderName);
        // The new folder is attached before it is returned, so the next step of the path finds it
        // as the parent.
        lastFolderVisited.addChild(journalFolder);

        return journalFolder;
    }

    @Nullable
    private static JournalFolder findChildFolder(JournalFolder parentFolder, String journalFolderName) {
        final Iterator<JournalElement> childrenIterator = parentFolder.getChildren().iterator();

        while (childrenIterator.hasNext()) {
            final JournalElement child = childrenIterator.next();
            // Only folders count, and the first folder child with an equal name wins; a non-folder
            // element with the same name does not block creating a folder.
            if (child instanceof JournalFolder && Util.equals(child.getNameAsString(), journalFolderName)) {
                return (JournalFolder) child;
            }
        }
        return null;
    }
}
