/*
 * Persistent marker type that brings two-way XML import and export over one context type.
 */
package com.calnolio.summa.database.model.fi.fi_conso3.youniverse_document.api;

import ln.imdb.Persistent;

@Persistent
public interface ActorModelSequence<T> extends XMLFileModelSupport<T> {
}
