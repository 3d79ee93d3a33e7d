/*
 * Runs a started service that schedules, once per instance, a repeating task uploading favorite
 * events recorded since the last stored sync marker. Each run reads the marker from default shared
 * preferences, gets the events from FavoriteDAO, packs them with the user token into form
 * parameters and passes them with the marker to Synch. The timer lives as long as the service and
 * is cancelled in onDestroy.
 */
package ru.ixleno.eRSL.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import ru.ixleno.eRSL.activities.Synch;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.SynchRequest;

public class FavoritesSynchService extends Service {

	String lastSynch = "";
	private JSONArray lastEvents;
	private User user;

	/**
	 * One background timer thread runs the task off the main thread; after cancel it accepts no
	 * new tasks.
	 */
	final Timer requestTimer = new Timer();
	// Set by the first start; a later start of the running service schedules nothing more
	private boolean isSynchScheduled = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("StartService");
		if (isSynchScheduled)
			return START_STICKY;
		isSynchScheduled = true;

		final FavoriteDAO favoriteDAO = new FavoriteDAO(this);

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		user = new User(getApplicationContext());

		// Sends the latest favorite events every ten minutes
		requestTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Re-read on every run so a marker saved since the previous run is used; with no
				// stored value the marker is "0".
				lastSynch = sharedPreferences.getString("lastSynchFavorites",
						"0");
				lastEvents = favoriteDAO.getLastEvents(lastSynch);
				MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();

				params.add("applicationName", "android");
				params.add("accessToken", user.getToken());
				// All events travel as one JSON array string in a single form field.
				params.add("events", lastEvents.toString());

				new Synch().execute(new SynchRequest(lastSynch,
						getApplicationContext(), params));
			}


		}, 0, 600000);
		// START_STICKY asks the system to recreate the service after it is killed; a new instance
		// has a fresh flag and timer, so scheduling starts again, with the first run at once given
		// the zero delay.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		System.out.println("service Destroy");
		requestTimer.cancel();
		super.onDestroy();
	}

}
