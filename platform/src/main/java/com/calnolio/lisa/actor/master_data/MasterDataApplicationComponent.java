package com.calnolio.lisa.actor.master_data;

import java.util.concurrent.ExecutionException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.module.ModuleKey;

public interface MasterDataApplicationComponent {
	MasterData getMasterData(ModuleKey moduleKey) throws DatabaseException, TimeoutException, InterruptedException, ExecutionException;
}

