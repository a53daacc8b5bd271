/*
 * Receives push messages and routes each one by whether CDadosCarregados.currentForm is set. With
 * a form open, the sender and bundle are handed over through static CDadosCarregados fields, and a
 * local "GCM_Message_Received" broadcast signals their arrival. With no form, the message goes
 * into a local database file in the app's files directory, one row per MessageID holding the
 * sender, the Base64 of the marshalled bundle, and a date and time. Static helpers list, load,
 * delete and clear those rows, building the file name from CDadosCarregados.appDataPath.
 * showNotification separately builds a system notification from a nested "notification" bundle.
 */
package com.milerel.kclientlibv40;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.JOINRF.CODQTD.KClientDlg;
import com.JOINRF.CODQTD.R;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		if(CDadosCarregados.currentForm != null) {
			// CDadosCarregados.lastError serves as the handoff slot: while it is non-null an
			// earlier message is still pending. This thread therefore polls every 250 ms and
			// overwrites the slot only after it has been cleared.
			while (CDadosCarregados.lastError != null) {
				CUtil.sleepMillis(250); // wait a litle bit
			}

			CDadosCarregados.lastError = from;
			CDadosCarregados.savedState = data;
			// ready is raised only after both the sender and the bundle are stored.
			CDadosCarregados.ready = true;

			// The Intent carries no payload; the message travels only through the static fields
			// set above.
			LocalBroadcastManager.getInstance(CDadosCarregados.currentForm).sendBroadcast(new Intent("GCM_Message_Received"));

		} else {
			// With no form open, the message is persisted so that loadLostMessage and
			// listLostMessageIds can retrieve it later.
			MyGcmListenerService.storeLostMessage(getApplicationContext(), from, data);
		}
	}

	// Doubles single quotes so the value can be embedded in a quoted SQL literal
	private static String escapeSql(String value) {
		// Example: O'Neil becomes O''Neil, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	public static void storeLostMessage(Context applicationContext, String from, Bundle data) {
		// Sets the shared path that the other helpers build their file name from, so they can find
		// the file only once this or other code has set it.
		CDadosCarregados.appDataPath = applicationContext.getFilesDir().getPath();
		String fileName = CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\LostPushNotifications." + "K" + "DB");

		DatabaseConnection databaseConnection = new DatabaseConnection();
		if(databaseConnection.open(fileName, "", 1000, false, false)) {
			DbCursor dbCursor = new DbCursor(databaseConnection);
			// The result is not checked, so the insert below runs whatever the outcome, including
			// when the table already exists.
			dbCursor.execute("Create Table LostMessages(MessageID TEXT, Sender TEXT, Content TEXT, Date TEXT, Time TEXT)");

			String messageID = data.getString("tag");
			if(messageID == null) messageID = "";
			// A missing or empty "tag" falls back to the current uptime in milliseconds; for
			// example, 123456 becomes "123456".
			if(messageID.equals("")) messageID = CUtil.LongToString(CUtil.uptimeMillis());

			StringHolder theDate = new StringHolder("");
			StringHolder theTime = new StringHolder("");
			CUtil.getNow(theDate, theTime);

			// Save complete bundle data as a marshalled byte-array encoded in a string...
			Parcel bundleParcel = Parcel.obtain();
			data.writeToParcel(bundleParcel, 0);
			// Base64 output contains no single quote, so it can sit inside the literal without
			// escaping.
			String parcelBuffer = Base64.encodeToString(bundleParcel.marshall(), Base64.DEFAULT);
			bundleParcel.recycle();

			// Deleting before inserting keeps at most one row per MessageID, so a repeated tag
			// replaces the earlier copy.
			dbCursor.execute("Delete From LostMessages Where MessageID='" + escapeSql(messageID) + "'");
			dbCursor.execute("Insert Into LostMessages(MessageID, Sender, Content, Date, Time) Values('" + escapeSql(messageID) + "', '" + escapeSql(from) + "', '" + parcelBuffer + "', '" + theDate.value + "', '" + theTime.value + "')");

			dbCursor.freeTable();
			databaseConnection.close();
		}
	}

	/**
	 * Does nothing unless data holds a nested "notification" bundle. Missing fields keep the
	 * defaults: the launcher icon and an empty title and text. An icon name is looked up as a
	 * drawable in this package and used only when the lookup returns a positive ID. Any "sound"
	 * value selects the default notification sound, and any "click_action" value makes a tap open
	 * KClientDlg and dismiss the notification.
	 */
	public static void showNotification(Context context, String from, Bundle data){
		Bundle notificationBundle = null;
		if(data != null) {
			notificationBundle = data.getBundle("notification");
			if (notificationBundle != null) {
				Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder notificationBuilder = (new NotificationCompat.Builder(context)).setSmallIcon(R.drawable.ic_launcher_k).setContentTitle("").setContentText("");
				String str = notificationBundle.getString("title");
				if(str != null) notificationBuilder.setContentTitle(str);
				str = notificationBundle.getString("body");
				if(str != null) notificationBuilder.setContentText(str);
				str = notificationBundle.getString("icon");
				if(str != null) {
					try {
						int smallIcon = context.getResources().getIdentifier(str, "drawable", context.getPackageName());
						if(smallIcon > 0)
							notificationBuilder.setSmallIcon(smallIcon);
					} catch(Exception e) {}
				}
				str = notificationBundle.getString("sound");
				if(str != null) notificationBuilder.setSound(defaultSoundUri);
				str = notificationBundle.getString("click_action");
				if(str != null) {
					try {
						notificationBuilder.setAutoCancel(true);
						PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, KClientDlg.class), 0);
						notificationBuilder.setContentIntent(clickIntent);
					} catch(Exception e) {}
				}
				NotificationManager notificationManager = ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE));
				int id = 0;
				// The ID is always 0, so a new notification with the same tag replaces the one
				// already shown.
				notificationManager.notify(notificationBundle.getString("tag"), id, notificationBuilder.build());
			}
		}
	}

	/**
	 * Does nothing when the file is absent or cannot be opened.
	 */
	public static void clearLostMessages() {
		String fileName = CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\LostPushNotifications." + "K" + "DB");
		if(CUtil.fileExists(fileName)){
			DatabaseConnection databaseConnection = new DatabaseConnection();
			if(databaseConnection.open(fileName, "", 1000, false, false)) {
				DbCursor dbCursor = new DbCursor(databaseConnection);
				dbCursor.execute("Delete From LostMessages");
				dbCursor.freeTable();
				databaseConnection.close();
			}
		}
	}

	public static void deleteLostMessage(String messageID) {
		String fileName = CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\LostPushNotifications." + "K" + "DB");
		if(CUtil.fileExists(fileName)){
			DatabaseConnection databaseConnection = new DatabaseConnection();
			if(databaseConnection.open(fileName, "", 1000, false, false)) {
				DbCursor dbCursor = new DbCursor(databaseConnection);
				// An empty ID removes the oldest row, the one with the lowest RowID.
				if(messageID.length() == 0) {
					if(dbCursor.execute("Select RowID From LostMessages Order By RowID Limit 1")) {
						dbCursor.moveToFirst();
						if(!dbCursor.isAtEnd())
							dbCursor.execute("Delete From LostMessages Where RowID=" + dbCursor.getString(0));
					}
				} else {
					dbCursor.execute("Delete From LostMessages Where MessageID='" + escapeSql(messageID) + "'");
				}
				dbCursor.freeTable();
				databaseConnection.close();
			}
		}
	}

	/**
	 * Returns null when the file is missing, opening or the query fails, or no row matches; an
	 * empty ID selects the oldest row. Otherwise it fills the three holders and returns the stored
	 * bundle. An empty or undecodable Content yields an empty Bundle, because decode errors are
	 * swallowed.
	 */
	public static Bundle loadLostMessage(String messageID, StringHolder from, StringHolder inDate, StringHolder inTime) {
		String fileName = CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\LostPushNotifications." + "K" + "DB");
		if(CUtil.fileExists(fileName)){
			DatabaseConnection databaseConnection = new DatabaseConnection();
			if(databaseConnection.open(fileName, "", 1000, false, false)) {
				DbCursor dbCursor = new DbCursor(databaseConnection);
				if(messageID.length() == 0) {
					if (!dbCursor.execute("Select MessageID, Sender, Content, Date, Time From LostMessages Order By RowID Limit 1")) {
						databaseConnection.close();
						return null;
					}
				} else {
					if(!dbCursor.execute("Select MessageID, Sender, Content, Date, Time From LostMessages Where MessageID='" + escapeSql(messageID) + "'")) {
						databaseConnection.close();
						return null;
					}
				}
				dbCursor.moveToFirst();
				if(dbCursor.isAtEnd()) { databaseConnection.close(); dbCursor.freeTable(); return null; }
				from.value = dbCursor.getString(1);
				inDate.value = dbCursor.getString(3);
				inTime.value = dbCursor.getString(4);

				Bundle bundle = new Bundle();
				try {
					String dataBuffer = dbCursor.getString(2);
					if(!dataBuffer.equals("")) {
						byte[] parcelBuffer = Base64.decode(dataBuffer, Base64.DEFAULT);
						if (parcelBuffer != null && parcelBuffer.length > 0) {
							Parcel bundleParcel = Parcel.obtain();
							bundleParcel.unmarshall(parcelBuffer, 0, parcelBuffer.length);
							// unmarshall leaves the read position at the end of the data, so it is
							// reset before readFromParcel.
							bundleParcel.setDataPosition(0);
							bundle.readFromParcel(bundleParcel);
							bundleParcel.recycle();
						}
					}
				} catch(Exception e) {}

				dbCursor.freeTable();
				databaseConnection.close();
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Joins the IDs in RowID order, with the delimiter only between entries, and returns how many
	 * there were; for example, IDs a and b with "," give "a,b" and 2. The holder stays empty and 0
	 * is returned when the file is absent, cannot be opened, or the query fails.
	 */
	public static int listLostMessageIds(StringHolder lostMessageIds, String delimiter) {
		lostMessageIds.value = "";
		String fileName = CUtil.toForwardSlashes(CDadosCarregados.appDataPath + "\\LostPushNotifications." + "K" + "DB");
		if(CUtil.fileExists(fileName)){
			DatabaseConnection databaseConnection = new DatabaseConnection();
			if(databaseConnection.open(fileName, "", 1000, false, false)) {
				int returnCode = 0;
				DbCursor dbCursor = new DbCursor(databaseConnection);
				if(!dbCursor.execute("Select MessageID From LostMessages Order By RowID")) {
					databaseConnection.close();
					return returnCode;
				}
				dbCursor.moveToFirst();
				while(!dbCursor.isAtEnd()) {
					if(returnCode > 0)
						lostMessageIds.value += delimiter;
					lostMessageIds.value += dbCursor.getString(0);
					returnCode++;
					dbCursor.moveNext();
				}
				dbCursor.freeTable();
				databaseConnection.close();
				return returnCode;
			}
		}
		return 0;
	}

}
