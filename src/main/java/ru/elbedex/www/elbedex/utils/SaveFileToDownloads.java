/*
 * Queues a file from a URL for download by the system DownloadManager into the public Downloads
 * folder, naming it after the link's last path segment. save checks write permission first, then
 * builds the request. isInsideDownloads resolves the name against the canonical Downloads path, so
 * a segment that would leave that folder is refused through the same error toast as other security
 * errors.
 */
package ru.elbedex.www.elbedex.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import ru.elbedex.www.elbedex.AppPermissions;
import ru.elbedex.www.elbedex.R;

public class SaveFileToDownloads {

	/**
	 * Returns without a message if write permission is missing. A SecurityException shows the
	 * error toast.
	 */
	public static void save(Activity activity, String download_link) {
		// Проверка/получение разрешения на запись файлов на SD Card
		if (!AppPermissions.getWritePermissions(activity)) {
			return;
		}

		DownloadManager downloadManager;
		try {
			downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);

			final Uri uri = Uri.parse(download_link);
			final DownloadManager.Request request = new DownloadManager.Request(uri);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

			// Имя файла - последний сегмент ссылки
			String filename = uri.getLastPathSegment();
			if (!isInsideDownloads(filename)) {
				throw new SecurityException("Download path outside of " + Environment.DIRECTORY_DOWNLOADS);
			}

			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
			downloadManager.enqueue(request);
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(activity, activity.getString(R.string.alert_error_text), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

	}

	private static boolean isInsideDownloads(String filename) {
		try {
			File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			// Appending the separator demands a real child: "report.pdf" passes, while "../x"
			// resolves to the parent folder and fails, as does a name resolving to Downloads
			// itself.
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
