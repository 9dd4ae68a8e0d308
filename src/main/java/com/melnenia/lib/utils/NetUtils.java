package com.melnenia.lib.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.melnenia.lib.exception.ConnectException;
import com.melnenia.lib.exception.ReaderException;
import com.melnenia.lib.logic.BuildSetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP-обмен с сервером. Адрес строится из BuildSetting; схему и хост (с портом) можно заменить
 * системным свойством "melnenia.gateway", например "http://127.0.0.1:8080".
 */
public class NetUtils {

    public static final String GATEWAY_PROPERTY = "melnenia.gateway";

    public static Uri.Builder createUrlPath(Context context, String method) {
        Uri.Builder builder = new Uri.Builder();
        String gateway = System.getProperty(GATEWAY_PROPERTY);
        if (!TextUtils.isEmpty(gateway)) {
            Uri uri = Uri.parse(gateway);
            builder.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority());
        } else {
            builder.scheme(BuildSetting.getScheme(context)).encodedAuthority(BuildSetting.getAuthority(context));
        }
        return builder.encodedPath(BuildSetting.getPath(context) + method);
    }

    /**
     * Параметры со значением null в строку запроса не попадают.
     */
    public static Uri createGetUrl(Context context, String method, Map<String, String> params) {
        Uri.Builder builder = createUrlPath(context, method);
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getValue() != null) builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    public static String get(String url) throws ReaderException, ConnectException {
        return send(url, "GET", null, Consts.TIME_OUT);
    }

    public static String post(String url, String json, int timeOut) throws ReaderException, ConnectException {
        return send(url, "POST", json, timeOut);
    }

    /**
     * Сбой соединения или отправки дает ConnectException, сбой чтения ответа - ReaderException.
     * Тело ответа с кодом HTTP-ошибки возвращается как есть, если оно не пустое.
     */
    private static String send(String url, String verb, String body, int timeOut) throws ReaderException, ConnectException {
        HttpURLConnection conn = null;
        int status;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeOut);
            conn.setReadTimeout(timeOut);
            conn.setRequestMethod(verb);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(data.length);
                OutputStream os = conn.getOutputStream();
                os.write(data);
                os.close();
            }
            status = conn.getResponseCode();
        } catch (IOException e) {
            if (conn != null) conn.disconnect();
            throw new ConnectException();
        }
        try {
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) throw new ReaderException();
            String res = ConvertUtils.convertStreamToString(is);
            if (status >= 400 && TextUtils.isEmpty(res)) throw new ReaderException();
            return res;
        } catch (ReaderException e) {
            throw e;
        } catch (IOException e) {
            throw new ReaderException();
        } finally {
            conn.disconnect();
        }
    }
}
