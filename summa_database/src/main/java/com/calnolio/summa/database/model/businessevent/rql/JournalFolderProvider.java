/*
 * Marker type for an RQL directory whose entries are journal folders; it declares no members of
 * its own.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.sarah.database.model.tree.rql.RQLDirectory;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;

public interface JournalFolderProvider extends RQLDirectory<JournalFolder> {
}
