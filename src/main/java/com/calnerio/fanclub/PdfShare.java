/*
 * Shares a PDF bundled under the assets' www folder by putting a copy in the public Downloads
 * collection and offering it through the share chooser. run first asks find for an existing
 * Downloads entry with the same display name, so the copy is written only once. Otherwise it
 * inserts a new entry and streams the asset into it. A failure anywhere, including a failed copy,
 * ends in a short error toast.
 */
package com.calnerio.fanclub;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

public class PdfShare implements Runnable {
  final MainActivity act; final String asset; final String name;
  PdfShare(MainActivity a, String asset, String name) { act = a; this.asset = asset; this.name = name; }
  public void run() {
    try {
      // MediaStore.Downloads and RELATIVE_PATH need API 29; on older versions nothing happens, not
      // even the toast.
      if (Build.VERSION.SDK_INT < 29) return;
      Uri uri = find();
      if (uri == null) {
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
        cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
        cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/");
        uri = act.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
        try (InputStream in = act.getAssets().open("www/" + asset);
             OutputStream out = act.getContentResolver().openOutputStream(uri)) {
          byte[] buf = new byte[65536]; int n;
          while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
          // A partial copy would be found and shared again next time.
          if (uri != null) act.getContentResolver().delete(uri, null, null);
          throw e;
        }
      }
      Intent s = new Intent(Intent.ACTION_SEND);
      s.setType("application/pdf");
      s.putExtra(Intent.EXTRA_STREAM, uri);
      // The grant lets the receiving app read the MediaStore URI.
      s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      act.startActivity(Intent.createChooser(s, "Share the PDF"));
    } catch (Exception e) {
      Toast.makeText(act, "Could not share the PDF", Toast.LENGTH_SHORT).show();
    }
  }
  // find an existing PDF by display name in the Downloads collection
  Uri find() {
    Cursor c = null;
    try {
      c = act.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
              new String[] { MediaStore.Downloads._ID }, MediaStore.Downloads.DISPLAY_NAME + "=?",
              new String[] { name }, null);
      // Only the first matching row is used; no row, or any query error, yields null, so run
      // writes a fresh copy.
      if (c != null && c.moveToFirst()) {
        long id = c.getLong(0);
        return Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, String.valueOf(id));
      }
    } catch (Exception e) {
    } finally { if (c != null) c.close(); }
    return null;
  }
}
