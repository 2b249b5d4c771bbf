package ln.imdb;

import ln.imdb.snapshot.api.Snapshot;

/**
 * Builds the root of a new module database and brings an existing snapshot up to date.
 */
public interface IMDBBuilder {

	Object createIMDB() throws IMDBBuildException;

	void updateSnapshot(Snapshot snapshot, MainClass main) throws IMDBBuildException;
}
