/*
 * Asynchronous entry point: execute answers one Query with a promised QueryResult.
 */
package com.calnolio.fi_api.values.query;

import com.calnolio.actor.async.Promise;

public interface QueryApi {
	Promise<QueryResult> execute(Query query);
}

