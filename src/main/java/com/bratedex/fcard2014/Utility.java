/*
 * Static helpers that move bytes between streams, files, assets and HTTP URLs, plus JSON and MD5
 * conversions. Every copy goes through copyStream, which closes both streams when done. Most
 * wrappers turn an IOException into a logged false or null instead of throwing. Stream2File
 * creates missing parent folders, so callers can write nested paths directly.
 */
package com.bratedex.fcard2014;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * file, json and download helpers of the asset manager
 */
public class Utility {

    static final String tag = "utility";

    /**
     * Copies until read returns 0 or -1, then closes both streams, so callers hand over streams
     * they will not reuse.
     */
    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();
    }

    static boolean Stream2File(InputStream in, String path) {
        // Missing folders are created first; writing client-build/img/card.png creates
        // client-build/img if it is absent.
        File parent = new File(path).getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        try {
            copyStream(in, new FileOutputStream(path));
            return true;
        } catch (IOException e) {
            Z.ERROR(tag, "write %1$s failed: %2$s", path, e);
            return false;
        }
    }

    /**
     * Any status other than 200 becomes an IOException holding the code and URL. The 404 sent for
     * a missing file therefore makes downloadFile return false and UrlFile2String return null. On
     * 200 the caller owns the returned stream.
     */
    static InputStream openUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + url);
        }
        return conn.getInputStream();
    }

    public static boolean downloadFile(String url, String path) {
        try {
            return Stream2File(openUrl(url), path);
        } catch (IOException e) {
            Z.ERROR(tag, "download %1$s failed: %2$s", url, e);
            return false;
        }
    }

    /**
     * The whole body is decoded as UTF-8. A network or HTTP failure gives null, while an empty 200
     * body gives an empty string.
     */
    public static String UrlFile2String(String url) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(openUrl(url), out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            Z.ERROR(tag, "load %1$s failed: %2$s", url, e);
            return null;
        }
    }

    /**
     * A missing asset is logged and returns false; no target file is written.
     */
    public static boolean CopyAssetFile(Context ctx, String assetPath, String path) {
        try {
            return Stream2File(ctx.getAssets().open(assetPath), path);
        } catch (IOException e) {
            Z.ERROR(tag, "asset %1$s not found", assetPath);
            return false;
        }
    }

    /**
     * Reads the whole file into memory, returning null when it cannot be opened or read.
     */
    public static byte[] File2ByteArray(String path) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(new FileInputStream(path), out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String File2String(String path) {
        byte[] data = File2ByteArray(path);
        // Decodes with the platform default charset, unlike UrlFile2String's fixed UTF-8;
        // String2File also encodes with the default charset.
        return data == null ? null : new String(data);
    }

    public static boolean String2File(String str, String path) {
        return Stream2File(new ByteArrayInputStream(str.getBytes()), path);
    }

    /** never null: an empty object when the file is missing or not JSON */
    public static JSONObject JsonFile2JSONObject(String path) {
        String str = File2String(path);
        if (str != null) {
            try {
                return new JSONObject(str);
            } catch (JSONException e) {
                Z.ERROR(tag, "%1$s is not JSON", path);
            }
        }
        return new JSONObject();
    }

    public static boolean JSONObject2File(JSONObject jo, String path) {
        return String2File(jo.toString(), path);
    }

    /** hex MD5 of a file, null when it can't be read */
    public static String fileMD5(String path) {
        byte[] data = File2ByteArray(path);
        if (data == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // %02x on a Byte gives two lowercase digits even for negative values (-1 becomes
                // ff). The 16-byte digest therefore yields 32 characters, matching the tests' md5
                // helper.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Depth-first: children are removed before their folder, because File.delete fails on a
     * non-empty folder. listFiles is null for a plain file or a missing path, which ends the
     * recursion. Delete results are not checked.
     */
    public static void deleteFile(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        f.delete();
    }
}
