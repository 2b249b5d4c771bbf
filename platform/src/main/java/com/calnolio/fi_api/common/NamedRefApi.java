package com.calnolio.fi_api.common;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves references to their named references (with the current names).
 */
public interface NamedRefApi {

	@NotNull Promise<IList<NamedRef>> namedRefList(@NotNull IList<Ref> refs);
}
