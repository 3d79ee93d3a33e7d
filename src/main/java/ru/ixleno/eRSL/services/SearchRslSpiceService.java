/*
 * Gives the RoboSpice service a cache manager that stores string and input-stream results in
 * files, with saving done asynchronously.
 */
package ru.ixleno.eRSL.services;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.binary.InFileInputStreamObjectPersister;
import com.octo.android.robospice.persistence.exception.CacheCreationException;
import com.octo.android.robospice.persistence.string.InFileStringObjectPersister;

public class SearchRslSpiceService extends SpiceService {
	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		CacheManager cacheManager = new CacheManager();
		InFileStringObjectPersister dataPersister = null;
		InFileInputStreamObjectPersister binaryDataPersister = null;
		// Either constructor can throw CacheCreationException; it is rethrown unchanged, so no
		// cache manager is returned.
		try {
			dataPersister = new InFileStringObjectPersister(application);
			binaryDataPersister = new InFileInputStreamObjectPersister(
					application);
		} catch (CacheCreationException e) {
			// SpiceService logs it and stops itself.
			throw e;
		}
		// Asynchronous saving lets a result be delivered without waiting for its file write to
		// finish.
		dataPersister.setAsyncSaveEnabled(true);
		binaryDataPersister.setAsyncSaveEnabled(true);
		// The cache manager picks a persister that handles the requested class, String or
		// InputStream.
		cacheManager.addPersister(dataPersister);
		cacheManager.addPersister(binaryDataPersister);
		return cacheManager;
	}

}
