package it.san.smatApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import server.ServerSmat;

/** Base of the tests: the server stand-in from dati.json, AsyncTasks on their real threads. */
@RunWith(ProvaSportello.Esecutore.class)
public abstract class ProvaSportello {
	/** Robolectric's runner, with org.apache.http from httpclient alone: android-all's stub copies of a few of its classes break it over https. */
	public static class Esecutore extends RobolectricTestRunner {
		public Esecutore(Class<?> classe) throws InitializationError {
			super(classe);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	static final String UTENTE = "mario.rossi";
	static final String PASSWORD = "acqua2026";

	@Before
	public void avviaServer() throws Exception {
		ServerSmat.avvia();
		// The JDK's HttpURLConnection, unlike Android's, keeps Basic credentials for later connections: each test starts without.
		Class.forName("sun.net.www.protocol.http.AuthCacheValue").getMethod("setAuthCache", Class.forName("sun.net.www.protocol.http.AuthCache"))
				.invoke(null, Class.forName("sun.net.www.protocol.http.AuthCacheImpl").newInstance());
	}

	/** Each graphics mode runs in a sandbox of its own, with its own copy of the stand-in: each test frees the ports for the next. */
	@After
	public void fermaServer() {
		ServerSmat.ferma();
	}

	/** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
	static void attendi() throws Exception {
		for (int i = 0; i < 3; i++) {
			FutureTask<Void> segnale = new FutureTask<Void>(new Runnable() {
				public void run() {
				}
			}, null);
			AsyncTask.SERIAL_EXECUTOR.execute(segnale);
			segnale.get(60, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static <T extends Activity> T avvia(Class<T> classe) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity(classe).setup();
		attendi();
		return c.get();
	}

	static void scrivi(Activity a, int id, String testo) {
		((EditText) a.findViewById(id)).setText(testo);
	}

	static String testo(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the activity started last: its class, or else its action. */
	static String prossima(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	/** Logs in through the login screen, as the user does. */
	static ActLogin accedi(String utente, String password) throws Exception {
		ActLogin login = avvia(ActLogin.class);
		scrivi(login, R.id.username, utente);
		scrivi(login, R.id.password, password);
		login.btnLogin(null);
		attendi();
		return login;
	}
}
