/*
 * Stores JSON text as files in a "melvalor" folder under the app's private storage, located
 * through the application context from DependencyManager. The load methods read the whole file as
 * UTF-8 and pass the string to JSONUtil for an object or array. The save method creates the folder
 * if needed and overwrites the file, and deleteFilename removes it. Failures are logged and turned
 * into null or a plain return, so callers see a missing file and an unreadable one alike.
 */
package com.melvalor.android.internal.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.Constants;
import com.melvalor.android.internal.DependencyManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class Persistence {
  private static final String TAG = "Persistence";


  @Nullable
  public static JSONObject loadJSONFromFile(@NonNull String filename) {
    String jsonString = loadJSONStringFromFile(filename);
    if (jsonString == null) {
      return null;
    }
    return JSONUtil.jsonObjectFromString(jsonString);
  }
  @Nullable
  public static JSONArray loadJSONArrayFromFile(@NonNull String filename) {
    String jsonString = loadJSONStringFromFile(filename);
    if (jsonString == null) {
      return null;
    }
    return JSONUtil.jsonArrayFromString(jsonString);
  }
  /**
   * Returns null for an invalid name, no context, a missing file, a read error or an empty file.
   */
  @Nullable
  private static String loadJSONStringFromFile(@NonNull String filename) {
    if (!StringUtil.isValid(filename)) {
      return null;
    }
    String filesDir = getFilesDir();
    if (!StringUtil.isValid(filesDir)) {
      return null;
    }
    String filePath = getFilePath(filesDir, filename);
    String jsonString;
    FileInputStream fis = null;
    FileLock fl = null;
    try {
      File file = new File(filePath);
      fis = new FileInputStream(file);
      // The file length is the expected byte count. A length of 0 makes byteArrayFromInputStream
      // read to the end of the stream instead.
      byte[] jsonBytes = NetworkingUtil.byteArrayFromInputStream(fis, (int)file.length());
      if (jsonBytes.length > 0) {
        jsonString = new String(jsonBytes, Constants.CHARSET_UTF_8);
      } else {
        jsonString = null;
      }
    } catch (FileNotFoundException e) {
      // Returning here means a missing file is logged only at debug level and skips the error log
      // below.
      Logger.log(LogLevel.DEBUG, TAG, null, "File not found: ", filePath);
      return null;
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR, TAG, e, "Error reading file: ", filePath);
      jsonString = null;
    } finally {
      SafetyUtil.closeSafely(fis, true);
      try {
        if (fl != null) {
          fl.release();
        }
      } catch (Exception e) {
        Logger.log(LogLevel.WARN, TAG, e, "Error releasing file lock");
      }
    }
    if (!StringUtil.isValid(jsonString)) {
      Logger.log(LogLevel.ERROR, TAG, null, "Resulting JSON string is null or empty: ", filePath);
      return null;
    }
    return jsonString;
  }

  public static void saveRawJSONToFile(@NonNull String filename, @NonNull String rawJSON) {
    // Empty content is never written, so an existing file keeps its old contents.
    if (!StringUtil.isValid(filename) || !StringUtil.isValid(rawJSON)) {
      return;
    }
    String filesDir = getFilesDir();
    if (!StringUtil.isValid(filesDir)) {
      return;
    }
    File filesFolder = new File(filesDir);
    // mkdir creates only the final "melvalor" folder beneath the Context-provided directory.
    if (!filesFolder.exists() && !filesFolder.mkdir()) {
      Logger.log(LogLevel.ERROR, TAG, null, "Unable to create files dir: ", filesDir);
      return;
    }
    String filePath = getFilePath(filesDir, filename);

    FileOutputStream fos = null;
    FileLock fl = null;
    try {
      // FileOutputStream truncates an existing file, so each save replaces the whole file.
      fos = new FileOutputStream(filePath);
      fos.write(rawJSON.getBytes(Constants.CHARSET_UTF_8));
      fos.flush();
      FileDescriptor fd = fos.getFD();
      // Syncing after flush asks the OS to push the bytes to the storage device before close,
      // making loss after a crash right after saving less likely.
      fd.sync();
    } catch (FileNotFoundException e) {
      Logger.log(LogLevel.ERROR, TAG, e, "Couldn't find files dir: ", filePath);
    } catch (Exception e) {
      Logger.log(LogLevel.ERROR, TAG, e, "Error writing to file: ", filePath);
    } finally {
      SafetyUtil.closeSafely(fos, true);
      try {
        if (fl != null) {
          fl.release();
        }
      } catch (Exception e) {
        Logger.log(LogLevel.WARN, TAG, e, "Error releasing file lock");
      }
    }
  }

  @Nullable
  private static String getFilesDir() {
    Context appContext = DependencyManager.getAppContext();
    if (appContext == null) {
      Logger.log(LogLevel.WARN, TAG, null, "Unable to read or write config, Application not provided to Melvalor.initialize()");
      return null;
    }
    String filesDir;
    // From Lollipop on, the no-backup directory keeps these files out of automatic backups. Older
    // versions use the ordinary files directory.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      filesDir = appContext.getNoBackupFilesDir().getPath() + File.separator + "melvalor";
    } else {
      filesDir = appContext.getFilesDir().getPath() + File.separator + "melvalor";
    }
    return filesDir;
  }
  @NonNull
  private static String getFilePath(@NonNull String filesDir, @NonNull String filename) {
    // Example: filesDir ".../files/melvalor" and filename "config.json" give
    // ".../files/melvalor/config.json".
    return filesDir + File.separator + filename;
  }

  public static void deleteFilename(@NonNull String filename) {
    String filesDir = getFilesDir();
    if (filesDir == null) {
      return;
    }
    String filePath = getFilePath(filesDir, filename);
    File file = new File(filePath);
    // A file that doesn't exist is left alone without a log; only a failed delete is reported.
    if (file.exists()) {
      if (!file.delete()) {
        Logger.log(LogLevel.ERROR, TAG, null, "Error removing file ", filePath);
      }
    }
  }
}
