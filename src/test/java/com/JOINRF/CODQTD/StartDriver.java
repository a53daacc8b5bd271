package com.JOINRF.CODQTD;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milerel.kclientlibv40.CDadosCarregados;
import com.milerel.kclientlibv40.CMyFormDlg;
import com.milerel.kclientlibv40.CSincronizarDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The host's part of the start, as Android does it: puts a project into the app's folder, starts
 * KClientDlg, starts each Activity that an Activity asks for and hands its result back, runs the
 * main looper until the scripts' worker threads are idle, then prints the visible form's controls
 * and writes a PNG of its screen.
 * mvn -B test -Dtest=StartDriver [-Dproject=path/NAME.KDB or NAME.sql] [-Dpng=target/start.png]
 *   [-DuserName=KEY: KClient.ini's UserName, the key of the project's stored values]
 *   [-Dpackage=path/NEW.KDB or NEW.sql: put into ToPDA as the package NAME.KZP that the start installs]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartDriver {

	@Test
	public void start() throws Exception {
		File project = new File(System.getProperty("project", "src/test/resources/sample/SAMPLE.sql"));
		if (System.getProperty("package") != null)
			pack(new File(System.getProperty("package")), project.getName().replaceAll("\\.[^.]*$", ""));
		startProject(project);
		Activity form = settleScripts();
		View screen = form.getWindow().getDecorView();
		printControls(screen, "");
		File png = new File(System.getProperty("png", "target/start.png"));
		writePng(screen, png);
		System.out.println("screen: " + png.getAbsolutePath());
	}

	// More [KConfig] lines of KClient.ini (e.g. "DemoMode=Y\r\n"); -DuserName gives the key of the stored values
	static String iniLines = System.getProperty("userName") == null ? "" : "UserName=" + System.getProperty("userName") + "\r\n";

	/**
	 * Starts the project (its statements first followed by extraSql, for a .sql project) and
	 * returns the Activity on top once the main looper is idle.
	 */
	static Activity startProject(File project, String... extraSql) throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		String name = project.getName().replaceAll("\\.[^.]*$", "");
		build(project, new File(folder, name + ".KDB"), extraSql);
		return start(name);
	}

	/** Starts the project of that name as the app's folder holds it (or misses it). */
	static Activity start(String name) throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		Files.write(new File(folder, "KClient.ini").toPath(), ("[KConfig]\r\nProject=" + name + "\r\n" + iniLines).getBytes("UTF-8"));
		// A new process has its own worker threads: those of an earlier start (a test before) are not this one's
		CDadosCarregados.threadPool = Executors.newCachedThreadPool();
		// nor the speech recognizer that an earlier start made
		CDadosCarregados.speechInput = null;

		Activity top = Robolectric.buildActivity(KClientDlg.class).setup().get();
		return runActivities(top);
	}

	/** Makes the project database: a copy of a .KDB, or a .sql project's statements and extraSql. */
	static void build(File project, File database, String... extraSql) throws Exception {
		database.delete();
		if (project.getName().endsWith(".sql")) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(database, null);
			for (String statement : new String(Files.readAllBytes(project.toPath()), "UTF-8").split(";\\s*\n")) {
				if (!statement.replaceAll("(?m)^--.*$", "").trim().isEmpty())
					db.execSQL(statement);
			}
			for (String statement : extraSql)
				db.execSQL(statement);
			db.close();
		} else {
			Files.copy(project.toPath(), database.toPath());
		}
	}

	/** Zips the project (built as build does) into ToPDA/<name>.KZP, a package for the start to install. */
	static void pack(File project, String name, String... extraSql) throws Exception {
		File folder = RuntimeEnvironment.getApplication().getFilesDir();
		File database = new File(folder, "package.KDB");
		build(project, database, extraSql);
		new File(folder, "ToPDA").mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "ToPDA/" + name + ".KZP")));
		zip.putNextEntry(new ZipEntry(name + ".KDB"));
		zip.write(Files.readAllBytes(database.toPath()));
		zip.close();
		database.delete();
	}

	// The Activities started and not finished, the first one at the bottom
	static final java.util.ArrayDeque<Activity> stack = new java.util.ArrayDeque<Activity>();

	/**
	 * Starts the Activities asked for and hands the result of each one that finishes to the one
	 * under it, until nothing is asked for, and returns the top one.
	 */
	static Activity runActivities(Activity top) {
		stack.clear();
		stack.push(top);
		return settle();
	}

	// The request code that each Activity of the stack was started with
	static final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<Activity, Integer>();

	static Activity settle() {
		shadowOf(Looper.getMainLooper()).idle();
		for (int waits = 0; ; ) {
			Activity top = stack.peek();
			ShadowActivity.IntentForResult next;
			if (top.isFinishing() && stack.size() > 1) {
				stack.pop();
				// By the request code it was started with: every form is started by the same Intent.
				shadowOf(stack.peek()).callOnActivityResult(requestCodes.remove(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
			} else if ((next = shadowOf(top).peekNextStartedActivityForResult()) != null && next.intent.getComponent() != null) {
				// Another app's Activity (no component) is left for the test to answer.
				shadowOf(top).getNextStartedActivityForResult();
				try {
					Activity started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup().get();
					requestCodes.put(started, next.requestCode);
					stack.push(started);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			} else if (top instanceof CSincronizarDlg && !ReflectionHelpers.<Boolean>getField(top, "failed") && waits++ < 1500) {
				// Its worker thread installs the project while the host runs the main looper.
				LockSupport.parkNanos(20000000);
			} else {
				return top;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Runs the host until the scripts' worker threads are idle and the top form's scripts have
	 * ended (for up to 30 s), and returns the top Activity.
	 */
	static Activity settleScripts() throws InterruptedException {
		Activity top = settle();
		for (int i = 0; i < 1500 && (((ThreadPoolExecutor) CDadosCarregados.threadPool).getActiveCount() > 0
				|| top instanceof CMyFormDlg && ReflectionHelpers.<Boolean>getField(top, "cancelRequested")); i++) {
			Thread.sleep(20);
			top = settle();
		}
		return top;
	}

	static void printControls(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + " id=" + view.getId() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printControls(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}

	static void writePng(View screen, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
