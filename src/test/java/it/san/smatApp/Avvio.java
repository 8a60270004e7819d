/*
 * Runs the app's first start with native graphics, so drawing the window yields real pixels, and
 * prints to standard output the action bar title, the labels of the buttons in the drawer's main
 * content, the drawer menu entries and the row count from getComuni.
 */
package it.san.smatApp;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import it.san.smatApp.db.Database;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host's part, as Android's launcher would do it. Starts the server stand-in,
 * launches MainActivity, waits for the first-start download, prints the home screen and writes
 * its picture to target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Avvio extends ProvaSportello {
	@Test
	public void avvia() throws Exception {
		MainActivity home = avvia(MainActivity.class);
		System.out.println("== " + home.getSupportActionBar().getTitle());
		// The first child of the DrawerLayout is its main content; each of that view's children is
		// cast to Button, so a child of another type would fail the cast.
		ViewGroup pulsanti = (ViewGroup) ((DrawerLayout) home.findViewById(R.id.drawer)).getChildAt(0);
		for (int i = 0; i < pulsanti.getChildCount(); i++) {
			System.out.println("[" + ((Button) pulsanti.getChildAt(i)).getText() + "]");
		}
		ListView cassetto = (ListView) home.findViewById(R.id.left_drawer);
		for (int i = 0; i < cassetto.getCount(); i++) {
			System.out.println("menu: " + cassetto.getItemAtPosition(i));
		}
		Database db = new Database(home, home);
		db.open();
		Cursor comuni = db.getComuni();
		System.out.println("comuni in archivio: " + comuni.getCount());
		db.close();

		View schermo = home.getWindow().getDecorView();
		Bitmap foto = Bitmap.createBitmap(schermo.getWidth(), schermo.getHeight(), Bitmap.Config.ARGB_8888);
		schermo.draw(new Canvas(foto));
		// The path is relative to the working directory, and FileOutputStream fails if no target
		// folder exists there.
		File png = new File("target", "home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			foto.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("schermata: " + png.getAbsolutePath());
	}
}
