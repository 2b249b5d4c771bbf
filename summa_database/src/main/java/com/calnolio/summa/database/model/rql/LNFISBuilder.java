/*
 * Builder for the in-memory database that refuses both of its operations: creating the database
 * fails with a user-facing error saying the application is already integrated and may not be
 * created more than once, and updating a snapshot is not supported.
 */
package com.calnolio.summa.database.model.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.IMDBBuildException;
import ln.imdb.IMDBBuilder;
import ln.imdb.MainClass;
import ln.imdb.snapshot.api.Snapshot;

public class LNFISBuilder implements IMDBBuilder {
	
	public LNFISBuilder() {
		
	}
	
	@Override
	public SummaRoot createIMDB() throws IMDBBuildException {
		// The message is cast to Data so that the exception carries UI text. The declared
		// SummaRoot return is never reached.
		throw new IllegalUserActionException((Data) UIText.DE("Beim CalnoLio.Financial OLAP Server handelt es sich um eine bereits in CalnoLio integrierte Anwendung, die nicht mehrmals erzeugt werden darf!"));
	}

	public void updateSnapshot(Snapshot snapshot, MainClass main) throws IMDBBuildException {
		// Every call fails at once; this database has no update path.
		throw new UnsupportedOperationException("snh - should not be called, we dont update a new summa imdb");
	}

}
