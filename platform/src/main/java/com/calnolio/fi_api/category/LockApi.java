/*
 * Acquires and releases exclusive locks on elements, handed out as UniqueLock tokens.
 */
package com.calnolio.fi_api.category;

import com.calnolio.actor.async.Promise;
import com.calnolio.fi_api.common.Ref;

public interface LockApi {
	Promise<UniqueLock> acquireLock(Ref ref);
	Promise<Void> releaseLock(UniqueLock uniqueLock);
}

