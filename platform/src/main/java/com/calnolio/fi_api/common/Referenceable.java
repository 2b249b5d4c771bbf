package com.calnolio.fi_api.common;

import org.jetbrains.annotations.NotNull;

/**
 * A value object of the financial API that describes an element identified by a {@link Ref}.
 *
 * @param <R> type of the ref
 */
public interface Referenceable<R extends Ref> {

	@NotNull
	R ref();
}
