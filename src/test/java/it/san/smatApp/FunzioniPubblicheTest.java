/*
 * Tests the public-services screens against the test server: the three-entry list of
 * ActFunzioniPubbliche and when it lets a report start, the report form with account e-mail, photo
 * preview and send, water quality by comune, and the map's two marker sets. Helpers provide a
 * one-row gallery provider, JPEG files of known size in external storage, a Google account and a
 * text dump of the map markers.
 */
package it.san.smatApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import it.san.smatApp.db.Database;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class FunzioniPubblicheTest extends ProvaSportello {
	/** The device's gallery, as the host gives it: the picked picture's path in the DATA column. */
	public static class Galleria extends ContentProvider {
		/**
		 * Shared by every query and kept between tests; null makes the gallery return a row with
		 * no path.
		 */
		static String percorso;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] col, String sel, String[] args, String ord) {
			// MatrixCursor needs each row to match the column count, so this works only when the
			// caller asks for a single column.
			MatrixCursor c = new MatrixCursor(col);
			c.addRow(new Object[]{percorso});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Writes an all-black RGB JPEG of the given size into external storage and returns its file,
	 * so the picture's dimensions are known to the checks.
	 */
	private static File foto(String nome, int larghezza, int altezza) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), nome);
		ImageIO.write(new BufferedImage(larghezza, altezza, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * Registers one account of type com.google and turns on "usa_email", as the report tests need
	 * the account address prefilled.
	 */
	private static void accountGoogle() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(AccountManager.get(app)).addAccount(new Account("anna@example.com", "com.google"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usa_email", true).commit();
	}

	/**
	 * The map fragment's view is read as a ListView whose items are the markers; each item's text
	 * is followed by '|', so two markers give "A|B|".
	 */
	private static String marcatori(MapsActivity m) {
		ListAdapter a = ((ListView) ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getView()).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) sb.append(a.getItem(i)).append('|');
		return sb.toString();
	}

	@Test
	public void senzaLoginLaSegnalazioneChiedeDiUsareLEmail() throws Exception {
		ActFunzioniPubbliche pub = avvia(ActFunzioniPubbliche.class);
		ListView lista = (ListView) pub.findViewById(R.id.listaPub);
		// Entry 0 is the report, 1 water quality, 2 the map, as the clicks below check.
		assertEquals(3, lista.getCount());
		lista.performItemClick(null, 0, 0);
		attendi();
		// Without login the report entry asks first; accepting turns on "usa_email" but, with no
		// Google account, opens nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		attendi();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(pub).getBoolean("usa_email", false));
		assertNull(shadowOf(pub).getNextStartedActivity());
		lista.performItemClick(null, 1, 0);
		assertEquals(ActQualitaH2O.class.getName(), prossima(pub));
		lista.performItemClick(null, 2, 0);
		assertEquals(MapsActivity.class.getName(), prossima(pub));
	}

	@Test
	public void conLEmailDellAccountOConIlLoginApreLaSegnalazione() throws Exception {
		accountGoogle();
		ActFunzioniPubbliche pub = avvia(ActFunzioniPubbliche.class);
		((ListView) pub.findViewById(R.id.listaPub)).performItemClick(null, 0, 0);
		assertEquals(ActSegnalazioniPub.class.getName(), prossima(pub));
		accedi(UTENTE, PASSWORD);
		pub = avvia(ActFunzioniPubbliche.class);
		((ListView) pub.findViewById(R.id.listaPub)).performItemClick(null, 0, 0);
		assertEquals(ActSegnalazioniPub.class.getName(), prossima(pub));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void segnalazioneConLEmailDellAccountFotoEInvio() throws Exception {
		accountGoogle();
		// MainActivity runs first so its first-start download fills the comuni the spinner lists;
		// four are expected.
		avvia(MainActivity.class);
		ActSegnalazioniPub s = avvia(ActSegnalazioniPub.class);
		assertEquals("anna@example.com", ((TextView) s.findViewById(R.id.txt_email)).getText().toString());
		assertEquals(4, ((Spinner) s.findViewById(R.id.txt_comune)).getCount());

		float dpi = s.getResources().getDisplayMetrics().density;
		// The camera result carries no data; the preview is scaled so the picture's longer side
		// becomes 220 dp, here the 400 px width, giving 440 px at density 2.
		foto("smat.jpg", 400, 300);
		s.scegliFoto(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent fotocamera = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(fotocamera, Activity.RESULT_OK, null);
		ImageView anteprima = (ImageView) s.findViewById(R.id.img_tumballo);
		assertEquals((int) (220 * dpi), ((BitmapDrawable) anteprima.getDrawable()).getBitmap().getWidth());

		// The gallery result points to the provider registered under "media", which returns this
		// path; for 300x600 the height is the longer side, so it becomes 220 dp and the width 110
		// dp, keeping the 1:2 ratio.
		Galleria.percorso = foto("scelta.jpg", 300, 600).getAbsolutePath();
		Robolectric.setupContentProvider(Galleria.class, "media");
		s.scegliFoto(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent galleria = shadowOf(s).getNextStartedActivityForResult().intent;
		shadowOf(s).receiveResult(galleria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertEquals((int) (220 * dpi), ((BitmapDrawable) anteprima.getDrawable()).getBitmap().getHeight());
		assertEquals((int) (110 * dpi), ((BitmapDrawable) anteprima.getDrawable()).getBitmap().getWidth());
		// With no path in the gallery row the preview must be cleared rather than keep the
		// previous picture.
		Galleria.percorso = null;
		shadowOf(s).receiveResult(galleria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
		assertNull(anteprima.getDrawable());

		// Name and message are typed in while the e-mail already comes from the account; the
		// server numbers this first report 1 and a successful send closes the screen.
		scrivi(s, R.id.txt_nome, "Anna");
		scrivi(s, R.id.txt_msg, "Perdita in strada");
		s.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals("Richiesta registrata con il numero 1", ShadowToast.getTextOfLatestToast());
		assertTrue(s.isFinishing());
	}

	@Test
	public void senzaAccountGoogleLEmailSiScriveAMano() throws Exception {
		// "usa_email" is on but no account exists, so the e-mail field stays empty for manual
		// entry and the screen does not close.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("usa_email", true).commit();
		ActSegnalazioniPub s = avvia(ActSegnalazioniPub.class);
		assertEquals("", testo(s, R.id.txt_email));
		assertFalse(s.isFinishing());
	}

	@Test
	public void segnalazioneSenzaNotaDaErroreDelServer() throws Exception {
		accountGoogle();
		ActSegnalazioniPub s = avvia(ActSegnalazioniPub.class);
		// The form is sent without a message; the toast shows "Errore del server" followed by the
		// server's reason.
		s.findViewById(R.id.invia).performClick();
		attendi();
		assertEquals("Errore del server\nManca il dato nota", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void qualitaDellAcquaDelComuneScelto() throws Exception {
		ActQualitaH2O q = avvia(ActQualitaH2O.class);
		// In the one-pane layout the list sits in contenitore; on this first launch it and the
		// database both hold 4 comuni.
		ListFragment lista = (ListFragment) q.getSupportFragmentManager().findFragmentById(R.id.contenitore);
		assertEquals(4, lista.getListAdapter().getCount());
		Database db = new Database(q, q);
		db.open();
		assertEquals(4, db.getComuni().getCount());
		db.close();

		// A second launch lists 14 entries, each shown as name followed by its code in brackets.
		q = avvia(ActQualitaH2O.class);
		lista = (ListFragment) q.getSupportFragmentManager().findFragmentById(R.id.contenitore);
		assertEquals(14, lista.getListAdapter().getCount());
		assertEquals("Torino Circ. 2 (0012722)", lista.getListAdapter().getItem(1).toString());
		// Tapping calls ActQualitaH2O.OnComuneSelected; with no dati_h2o_fragment in this layout
		// it replaces the list with a FrgDatiH2O built from the entry's position, code and name.
		lista.getListView().performItemClick(null, 1, 0);
		attendi();
		assertTrue(q.getSupportFragmentManager().findFragmentById(R.id.contenitore) instanceof FrgDatiH2O);
		assertEquals("Torino Circ. 2", ((TextView) q.findViewById(R.id.txt_comune)).getText().toString());
		assertEquals("Circoscrizione 2", ((TextView) q.findViewById(R.id.txt_circoscrizione)).getText().toString());
		assertEquals("7.5 pH (6,5-9,5)", ((TextView) q.findViewById(R.id.txt_ph)).getText().toString());
	}

	@Test
	public void mappaDeiTorettiPoiDelleSediDalMenu() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		MapsActivity m = avvia(MapsActivity.class);
		assertEquals("Toretti", m.getSupportActionBar().getTitle());
		// Each marker reads as title and snippet joined by a newline; the own-position marker
		// comes first here.
		assertEquals("Tu sei qui\nquesta \u00e8 la tua posizione|Toretto T1\n45.0712 - 7.6861|Toretto T2\n45.0655 - 7.6930|"
				+ "Toretto T3\n45.0790 - 7.6755|", marcatori(m));

		// The sedi menu item replaces the Toretto markers with the two sedi markers.
		shadowOf(m).clickMenuItem(R.id.action_sedi);
		attendi();
		assertEquals("Tu sei qui\nquesta \u00e8 la tua posizione|Torino\nCorso XI Febbraio 14|Rivoli\nVia Fratelli Piol 2|", marcatori(m));

		Location qui = new Location(LocationManager.GPS_PROVIDER);
		qui.setLatitude(45.05);
		qui.setLongitude(7.66);
		// After a simulated GPS fix the own-position marker is listed last, after the sedi
		// markers.
		shadowOf((LocationManager) m.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(qui);
		attendi();
		assertEquals("Torino\nCorso XI Febbraio 14|Rivoli\nVia Fratelli Piol 2|Tu sei qui\nquesta \u00e8 la tua posizione|", marcatori(m));
	}

	@Test
	public void senzaConnessioneLaMappaNonRestaBloccata() throws Exception {
		// With no active network, neither the start nor the sedi menu may leave a dialog showing.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MapsActivity m = avvia(MapsActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(m).clickMenuItem(R.id.action_sedi);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
