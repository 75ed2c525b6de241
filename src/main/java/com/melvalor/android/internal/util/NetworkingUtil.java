/*
 * Helpers for the HTTP layer. They convert between epoch millis and GMT HTTP date strings, read a
 * response body into a byte array, and append sorted query parameters to a Uri. They also classify
 * a request exception as a host or network problem and open a URL through an ACTION_VIEW intent.
 * The methods share only the static date formatter. Failures are logged through Logger and
 * returned as null, NONE or false, except that byteArrayFromInputStream passes I/O errors to its
 * caller.
 */
package com.melvalor.android.internal.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.melvalor.android.LogLevel;
import com.melvalor.android.internal.Constants;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class NetworkingUtil {
  private static final String TAG = "NetworkingUtil";

  /**
   * One formatter is built once in the static block and shared by both date methods. The fixed
   * locale keeps day and month names independent of the device's settings, and the GMT zone fixes
   * the offset used for formatting.
   */
  private static final SimpleDateFormat httpDateFormatter;
  static {
    httpDateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Constants.LOCALE_POSIX);
    httpDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  @Nullable
  public static String httpDateStringFromMillis(@NonNull Long millisSinceEpoch) {
    // A null Long is guarded despite the annotation, because unboxing it for new Date would throw.
    if (millisSinceEpoch == null) {
      return null;
    }
    return httpDateFormatter.format(new Date(millisSinceEpoch));
  }

  @Nullable
  public static Long millisFromHttpDateString(@NonNull String httpDateString) {
    if (!StringUtil.isValid(httpDateString)) {
      return null;
    }
    Long millisSinceEpoch;
    // Any parse failure, including text that doesn't match the pattern, becomes null with a
    // warning instead of an exception.
    try {
      Date httpDate = httpDateFormatter.parse(httpDateString);
      millisSinceEpoch = httpDate.getTime();
    } catch (Exception e) {
      millisSinceEpoch = null;
      Logger.log(LogLevel.WARN, TAG, e, "Error parsing httpDateString");
    }
    return millisSinceEpoch;
  }

  @NonNull
  public static byte[] byteArrayFromInputStream(@Nullable InputStream inputStream, int contentLength) throws IOException {
    if (inputStream == null) {
      return new byte[0];
    }
    byte[] result;
    // A known length is read into an exact-size array. The loop is needed because read may return
    // fewer bytes than asked. A stream that ends early throws EOFException rather than returning a
    // short array.
    if (contentLength > 0) {
      result = new byte[contentLength];
      int totalBytesRead = 0;
      while (totalBytesRead < contentLength) {
        int bytesRead = inputStream.read(result, totalBytesRead, contentLength - totalBytesRead);
        if (bytesRead < 0) {
          throw new EOFException("less bytes than reported contentLength");
        }
        totalBytesRead += bytesRead;
      }
    } else {
      // A length of 0 or less is treated as unknown, and the stream is drained in 8 KB chunks
      // until read returns -1.
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int length;
      while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
        byteStream.write(buffer, 0, length);
      }
      byteStream.flush();
      result = byteStream.toByteArray();
    }
    return result;
  }

  @Nullable
  public static Uri addQueryParams(@NonNull Map<String, String> queryParams, @NonNull Uri toURL) {
    if (queryParams == null || queryParams.isEmpty() || toURL == null) {
      return toURL;
    }
    // The keys are copied so invalid ones can be removed while iterating the map's own key set.
    ArrayList<String> keys = new ArrayList<>(queryParams.keySet());

    Uri.Builder uriBuilder = toURL.buildUpon();
    for (String key : queryParams.keySet()) {
      if (!StringUtil.isValid(key)) {
        Logger.log(LogLevel.WARN, TAG, null, "Ignoring URL param key, is empty or null");
        keys.remove(key);
      }
    }
    // Sorting gives a fixed parameter order whatever the map's iteration order; for example, {b=2,
    // a=1} appends a=1 then b=2. String.valueOf lets a null key compare as the text "null" instead
    // of throwing.
    Collections.sort(keys, new Comparator<String>() {
      @Override public int compare(String o1, String o2) {
        return String.valueOf(o1).compareTo(String.valueOf(o2));
      }
    });
    for (String key : keys) {
      String value = queryParams.get(key);
      // Keys with an invalid value are skipped one by one, so that key never appears in the URL.
      if (!StringUtil.isValid(value)) {
        Logger.log(LogLevel.WARN, TAG, null, "Ignoring URL param value, is empty or null: ", value);
        continue;
      }
      uriBuilder.appendQueryParameter(key, value);
    }
    Uri newURL;
    try {
      newURL = uriBuilder.build();
    } catch (Exception e) {
      Logger.log(LogLevel.WARN, TAG, e, "Error building URL: ", uriBuilder.toString());
      newURL = null;
    }
    return newURL;
  }

  @Retention(RetentionPolicy.SOURCE)
  public @interface ConnectivityProblem {
    int NONE = 0;
    int NETWORK = 1;
    int HOST = 2;
    int AUTH = 3;
  }

  /**
   * Only the exception and its direct cause are examined. Timeouts and unknown hosts are tested
   * before the broader SocketException, so they give HOST. A ConnectException, being a
   * SocketException, gives NETWORK. Anything else gives NONE, and AUTH is never returned here.
   */
  public static int connectivityProblemForError(Exception error) {
    if (error instanceof SocketTimeoutException || error.getCause() instanceof SocketTimeoutException) {
      Logger.log(LogLevel.WARN, TAG, null, "Could not send request. Could not contact Melvalor: ", error.toString());
      return ConnectivityProblem.HOST;
    }
    if (error instanceof UnknownHostException || error.getCause() instanceof UnknownHostException) {
      Logger.log(LogLevel.WARN, TAG, null, "Could not send request. Could not contact Melvalor: ", error.toString());
      return ConnectivityProblem.HOST;
    }
    if (error instanceof SocketException || error.getCause() instanceof SocketException) {
      Logger.log(LogLevel.WARN, TAG, null, "Could not send request. General network connectivity problem: ", error.toString());
      return ConnectivityProblem.NETWORK;
    }
    return ConnectivityProblem.NONE;
  }

  public static boolean openURLFromString(@NonNull Context context, @NonNull String urlString) {
    if (!StringUtil.isValid(urlString)) {
      return false;
    }
    try {
      Uri uri = Uri.parse(urlString);
      // A string with no scheme gets http set as its scheme before the intent is built.
      if (!StringUtil.isValid(uri.getScheme())) {
        uri = uri.buildUpon().scheme("http").build();
      }
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // Launch into a new task, allowing multiple tasks.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      // Checking resolution first avoids ActivityNotFoundException when no app handles the URI.
      // Any other failure falls to the catch and returns false.
      if (intent.resolveActivity(context.getPackageManager()) != null) {
        context.startActivity(intent);
        Logger.log(LogLevel.INFO, TAG, null, "Started Activity for url: ", urlString);
        return true;
      } else {
        Logger.log(LogLevel.WARN, TAG, null, "Could not resolve Activity for url: ", urlString);
        return false;
      }
    } catch (Exception e) {
      Logger.log(LogLevel.WARN, TAG, e, "Could not start Activity for url: ", urlString);
      return false;
    }
  }
}
