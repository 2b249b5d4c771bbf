/*
 * Returns the technical value array for a mutable key, read from a value storage as of a given
 * revision.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.accountvalue.TechnicalValueArray;

import ln.imdb.Revision;

interface ValueReader {

    TechnicalValueArray getValue(MutableValueKey key, LNValueStorage storage, Revision revision);

}
