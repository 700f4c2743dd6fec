/*
 * Keeps the client's files in a folder under the app files directory and brings them in line with
 * a server. checkAndInitialize copies the bundled assets there when needed, recording each file's
 * MD5 in _assetMd5, sets version and fetches the remote config. loadRemoteVersion then drives
 * syncServerFiles, which downloads every file whose server MD5 differs or whose copy is missing. A
 * second, URL-keyed cache stores files fetched from under VersionManager.restURL, with their
 * expiry times kept in _cachedFileMeta. One instance is built when the class loads, and its field
 * initializers read FateCard.context, which must be set by then.
 */
package com.bratedex.fcard2014;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * to manage the assets
 * <p/>
 * Directory structure:
 * client-build->
 * 1> file_list.json: MD5 checksum for each file;
 * 2> version.txt: version string;
 * N> ....: all other files;
 */
public class FCAssetManager {

    /**
     * Created eagerly at class initialization, and sharedInstance hands out this one object.
     */
    static final FCAssetManager mgr = new FCAssetManager();

    /**
     * Maps each relative path to the MD5 hex of its local copy; it is checked against the server
     * list and re-saved to md5FilePath.
     */
    JSONObject _assetMd5 = null;
    /**
     * Maps each relative path to an expiry time in epoch milliseconds for URL-cached files, and is
     * persisted to clientCacheMetaFile.
     */
    JSONObject _cachedFileMeta = null;
    /**
     * True only when this run copied the bundled assets, in which case syncServerFiles skips
     * re-hashing the local files.
     */
    boolean _assetCopied = false;


    final String assetPath = "client-build/";

    final String cacheDir = FateCard.context.getFilesDir().getAbsolutePath() + "/";


    final String cachePath = cacheDir + assetPath;

    final String md5FileName = "file_list.json";
    final String md5FilePath = cachePath + md5FileName;

    final String versionFileName = "version.txt";
    public String versionFilePath = cachePath + versionFileName;
    public String version = null;

    final String clientCacheMetaFile = cachePath + "client_cache_meta.json";

    final String tmpPath = FateCard.context.getCacheDir().getAbsolutePath() + "/";
    final String tmpConfigPath = cachePath + "config.txt";

    /**
     * Fourteen days: 1000 * 3600 * 24 * 14 = 1,209,600,000 ms, which still fits in an int.
     */
    final int EXPIRE_TIME_INMS = 1000 * 3600 * 24 * 14;

    /**
     * 80 * 1024 * 1024 = 83,886,080 bytes must be free before copying.
     */
    final int MIN_SPACE = 80 * 1024 * 1024; //80M

    /**
     * Preference key that is set to true only after every bundled file has been copied.
     */
    final String strAssetCopyFinished = "AssetInitCopyFinished";
    final String tag = "asset";


    /**
     * Loads the saved MD5 list and the cache metadata, then purges expired URL-cached files before
     * first use.
     */
    FCAssetManager() {
        _assetMd5 = Utility.JsonFile2JSONObject(md5FilePath);
        _cachedFileMeta = Utility.JsonFile2JSONObject(clientCacheMetaFile);

        Z.INFO(tag, "cachePath:%1$s", cachePath);
        Z.INFO(tag, "md5FilePath:%1$s", md5FilePath);
        Z.INFO(tag, "versionFilePath:%1$s", versionFilePath);
        Z.INFO(tag, "clientCacheMetaFile:%1$s", clientCacheMetaFile);
        Z.INFO(tag, "_assetMd5 size:%1$s", _assetMd5.length());
        Z.INFO(tag, "_cachedFileMeta size:%1$s", (_cachedFileMeta == null) ? 0 : _cachedFileMeta.length());


        cleanOutOfDateCaches();
    }


    void showFileList(File dir) {
        if (!dir.isFile() && dir.isDirectory()) {
            File[] fs = dir.listFiles();
            for (int i = 0; i < fs.length; i++) {
                showFileList(fs[i]);
            }


        }
    }


    public static FCAssetManager sharedInstance() {
        return mgr;
    }

    void clearCacheData() {
        File dir = new File(this.cachePath);
        Utility.deleteFile(dir);
    }


    /**
     * A missing or empty version.txt falls back to "0.0.0", so the later comparison in
     * syncServerFiles does not get null from here.
     */
    void loadVersion() {
        version = Utility.File2String(versionFilePath);
        if (version == null || version.isEmpty()) {
            version = "0.0.0";
            Z.ERROR(tag, "get local version failed");
        }
    }

    String pathForResource(String resourcepath) {
        return cachePath + resourcepath;
    }



    /**
     * Possible cases
     * 1. First run of the APK
     * 2. App upgraded
     * <p/>
     * Steps to be executed.
     * >> Copy all bundled asset files to the cache directory
     * >> Load remote config file
     *
     * @param cb to update loading progress to UI
     */
    boolean checkAndInitialize(Loading cb) {
        // Returns true only when the remote config was downloaded and handed to
        // cb.startRemoteConfigLoad, and false on low space or a network failure.
        boolean res = false;

        boolean assetInitCopyFinished = FateCard.preferences.getBoolean(strAssetCopyFinished, false);
        Z.INFO(tag, "assetInitCopyFinished=%1$b", assetInitCopyFinished);

        boolean needCopy = false;

        // The copy is redone whenever the folder is missing or the finish flag is false. Because
        // the flag is committed only after the whole copy, an interrupted copy is started over.
        File cachedir = new File(cachePath);
        if (!cachedir.exists()) {
            needCopy = true;

            Z.INFO(tag, "MKDIR: " + cachePath);
        } else if (!assetInitCopyFinished) {
            needCopy = true;
        }

        if (needCopy) {
            Long avail = FateCard.context.getFilesDir().getUsableSpace();
            if (avail < MIN_SPACE) {
                Z.ERROR(tag, "space left %1$d < %2$d", avail, MIN_SPACE);
                cb.sendAlertMsg(Loading.ALERT_NO_ENOUGH_SPACE);
                return false;
            } else {
                // mkdir is enough here because the parent is the app files directory; nested
                // folders are made per file during the copy.
                cachedir.mkdir();
                copyAssetsToCache(cb);
                _assetCopied = true;
            }
        } else {
            _assetCopied = false;
        }

        // Reads version after any copy, so it reflects the bundled version.txt that was just
        // written.
        loadVersion();
        cb.sendProgressMsg(Loading.PROGRESS_ASSET_COPY_FINISHED, "");
        cb.sendProgressMsg(Loading.PROGRESS_LOADING_REMOTE_CONFIG, "Loading config");
        String remoteConfigURLFormat = "%1$s/get_app_base_info_json.php?version=%2$s";
        // The config request passes the app's versionName, not the asset version loaded above.
        String remoteConfigURL = String.format(remoteConfigURLFormat, VersionManager.remoteConfigServerURL, FateCard.versionName);
        Z.INFO(tag, "Loading remote config URL %1$s", remoteConfigURL);
        boolean result = Utility.downloadFile(remoteConfigURL, tmpConfigPath);
        if (!result) {
            cb.sendAlertMsg(Loading.ALERT_NET_ERROR);
        } else {
            JSONObject config = Utility.JsonFile2JSONObject(tmpConfigPath);
            cb.startRemoteConfigLoad(config);
            res = true;
        }
        return res;
    }


    /**
     * Copies version.txt and file_list.json first, then every path listed in the bundled file
     * list, hashing each copy into _assetMd5 in memory. The bundled list itself stays on disk as
     * md5FilePath. Progress is idx / fileNum, so the 3rd of 120 files reports 0.025.
     */
    boolean copyAssetsToCache(Loading cb) {

        Utility.CopyAssetFile(FateCard.context, Constants.CLIENT_BUILD_DIR + versionFileName, versionFilePath);
        Utility.CopyAssetFile(FateCard.context, Constants.CLIENT_BUILD_DIR + md5FileName, md5FilePath);

        JSONObject fileMD5s = Utility.JsonFile2JSONObject(md5FilePath);

        final int fileNum = fileMD5s.length();

        int idx = 0;

        Iterator<String> it = fileMD5s.keys();

        while (it.hasNext()) {
            String path = it.next();
            idx++;

            String dstPath = cachePath + path;
            File dst = new File(dstPath);
            File parent = dst.getParentFile();
            // Paths may contain folders, so the parent chain is created before copying.
            if (!parent.exists()) {
                parent.mkdirs();
            }

            cb.onAssetLoadingEvent(Loading.PROGRESS_ASSET_COPY, (float) idx / fileNum,
                    String.format("Loading files: %1$d/%2$d", idx, fileNum));

            Utility.CopyAssetFile(FateCard.context, Constants.CLIENT_BUILD_DIR + path, dstPath);

            String md5Hex = Utility.fileMD5(dstPath);

            try {
                _assetMd5.put(path, md5Hex);
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

        // Set only after the loop, so checkAndInitialize repeats the copy if it was cut short.
        FateCard.preferencesEditor.putBoolean(strAssetCopyFinished, true);

        FateCard.preferencesEditor.commit();


        return true;
    }


    /**
     * Requires this.version to be set by loadVersion first. If the versions match, ignoring case,
     * the method ends at once; otherwise the server's file list is fetched and each file is
     * downloaded, hash-checked and recorded.
     */
    void syncServerFiles(Loading cb, String version) {

        if (this.version.equalsIgnoreCase(version)) {
            cb.sendProgressMsg(Loading.PROGRESS_REMOTE_ASSET_FETCHFINISHED, "");
            return;
        }

        boolean result = false;


        // The server list goes to the temp directory, so the local list at md5FilePath is
        // untouched until the sync records its results.
        final String tmpMD5FilePath = tmpPath + "file_list.json";

        String fileListServerURL = VersionManager.restURL + "file_list.json";
        result = Utility.downloadFile(fileListServerURL, tmpMD5FilePath);
        if (!result) {
            cb.sendAlertMsg(Loading.ALERT_NET_ERROR);
            return;
        }


        final JSONObject serverMd5s = Utility.JsonFile2JSONObject(tmpMD5FilePath);
        final LinkedList<String> updateFileList = new LinkedList<String>();

        // Freshly copied assets were just hashed, so only older local files are re-verified.
        if (!this._assetCopied) {
            verifyLocalAssetMD5(cb);
        }

        cb.sendProgressMsg(Loading.PROGRESS_REMOTE_ASSET_FETCHSTART, "Start Downloading...");

        Z.INFO(tag, "server and local md5 list has %1$d : %2$d entries!",
                serverMd5s.length(),
                _assetMd5.length());

        //1. to collection all update file items and generate download items array.
        //Find out all files need to be updated.
        Iterator<String> it = serverMd5s.keys();
        while (it.hasNext()) {
            String path = it.next();
            String md5Server = null;
            try {
                md5Server = serverMd5s.getString(path);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // A path is queued when it has no local entry, when its local and server MD5 differ (a
            // null server MD5 never matches), or when the hashes match but the file is gone.
            if (!_assetMd5.has(path)) {
                updateFileList.add(path);
                continue;
            }

            String md5Local = null;
            try {
                md5Local = _assetMd5.getString(path);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (md5Local != null && md5Local.equalsIgnoreCase(md5Server)) {
                //the MD5 matches, but the file may be missing from the cache
                File f = new File(cachePath + path);
                if (!f.exists()) {
                    updateFileList.add(path);
                }
            } else {
                updateFileList.add(path);
            }
        } //while


        //2. start to download all needed files
        int downloadNum = updateFileList.size();
        int downloadCounter = 0;

        Z.INFO(tag, "%1$d files need to be downloaded!", downloadNum);
        for (String relPath : updateFileList) {
            downloadCounter++;
            cb.onAssetLoadingEvent(Loading.PROGRESS_REMOTE_ASSET_FETCHING, (float) downloadCounter / downloadNum,
                    String.format("Downloading files: %1$d/%2$d", downloadCounter, downloadNum));

            String dstPath = cachePath + relPath;

            Z.INFO(tag, "%1$d/%2$d downloading: %3$s", downloadCounter, downloadNum, relPath);

            String downloadURL = VersionManager.restURL + relPath;

            // On a failed download the hashes gathered so far are saved and the version file is
            // left as it is. The next run therefore compares versions again and fetches only what
            // still differs.
            result = Utility.downloadFile(downloadURL, dstPath);
            if (!result) {
                Utility.JSONObject2File(_assetMd5, md5FilePath);
                cb.sendAlertMsg(Loading.ALERT_NET_ERROR);

                return;
            }

            String calMD5 = Utility.fileMD5(dstPath);
            try {
                String newMD5 = serverMd5s.getString(relPath);
                // A hash mismatch stops the sync without writing either the list or the version.
                if (!calMD5.equalsIgnoreCase(newMD5)) {
                    Z.ERROR(tag, "MD5 From server should be the same as local calculation!");
                    cb.sendAlertMsg(Loading.ALERT_NET_ERROR);
                    return;
                } else {
                    _assetMd5.put(relPath, calMD5);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }//for


        //3. final save
        Utility.JSONObject2File(_assetMd5, md5FilePath);
        result = Utility.String2File(version, versionFilePath);
        if (!result) {
            Z.ERROR(tag, "error when writing new version file to %1$s", versionFilePath);
        }


        cb.sendProgressMsg(Loading.PROGRESS_REMOTE_ASSET_FETCHFINISHED, "");
    }

    /**
     * Rebuilds _assetMd5 from only the entries whose file hashes to the recorded MD5; entries
     * whose computed hash is null or different are dropped. Since jo can only lose entries, a
     * changed count means some were dropped, and only then is the list replaced and saved. Dropped
     * paths then count as missing in syncServerFiles and get downloaded again.
     */
    void verifyLocalAssetMD5(Loading cb) {

        cb.sendProgressMsg(Loading.PROGRESS_VERIFY_START, "");
        JSONObject jo = new JSONObject();
        int originalCount = _assetMd5.length();


        int checkIdx = 0;
        Iterator<String> keys = _assetMd5.keys();
        try {
            while (keys.hasNext()) {
                checkIdx++;
                String path = keys.next();
                String md5 = _assetMd5.getString(path);
                String calMD5 = Utility.fileMD5(cachePath + path);
                if (calMD5 != null && calMD5.equalsIgnoreCase(md5)) {
                    jo.put(path, md5);
                }
                cb.onAssetLoadingEvent(Loading.PROGRESS_VERIFYING, (float) checkIdx / originalCount,
                        String.format("Verifying files: %1$d/%2$d", checkIdx, originalCount));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int newCount = jo.length();

        Z.DEBUG(tag, "Original filelist: %1$d => New filelist: %2$d", originalCount, newCount);

        if (originalCount != newCount) {
            _assetMd5 = jo;
            Utility.JSONObject2File(_assetMd5, md5FilePath);
        }

        cb.sendProgressMsg(Loading.PROGRESS_VERIFY_FINISHED, "");

        return;
    }

    void loadRemoteVersion(Loading cb) {
        // A null result from fetching version.txt is treated as a network error.
        String remoteVersion = Utility.UrlFile2String(VersionManager.restURL + "version.txt");
        if (remoteVersion == null) {
            cb.sendAlertMsg(Loading.ALERT_NET_ERROR);
        } else {
            syncServerFiles(cb, remoteVersion);
        }
        return;
    }


    /**
     * True when the URL lies under restURL and its file is not yet in the cache folder.
     */
    boolean isRemoteResRequired(String url) {
        String relativeString = getLocalCachePathForUrl(url);

        return !relativeString.isEmpty() && !isResourceExist(relativeString);
    }

    boolean isResourceExist(String relativePath) {
        boolean res = true;
        File f = new File(cachePath + relativePath);
        if (!f.exists()) {
            Z.DEBUG(tag, "%1$s does not exist in asset manager.", relativePath);
            res = false;
        }
        return res;
    }

    boolean isUrlShouldBeCached(String url) {
        boolean res = true;

        // This is a substring test, not a prefix test.
        if (!url.contains(VersionManager.restURL)) {
            Z.DEBUG(tag, "SKIP resource, %1$s IS NOT THE RESOURCE UNDER %2$s", url, VersionManager.restURL);
            res = false;
        }

        return res;
    }

    String getLocalCachePathForUrl(String url) {
        if (!isUrlShouldBeCached(url))
            return "";
        else {
            // Strips restURL's length from the front, so restURL + "img/a.png" gives "img/a.png".
            // The empty string above means the URL is not cacheable.
            return url.substring(VersionManager.restURL.length());
        }
    }


    /**
     * Returns the file bytes only when the path has a metadata entry, and null otherwise. Reading
     * pushes the entry's expiry 14 days past now, in memory only; the change reaches disk when
     * makeCacheForUrl or cleanOutOfDateCaches next saves the metadata.
     */
    byte[] getLocalCacheDataForUrl(String url) {
        byte[] buf = null;

        String localPath = getLocalCachePathForUrl(url);

        if (!localPath.isEmpty()) {
            if (_cachedFileMeta.has(localPath)) {
                String fullPath = cachePath + localPath;
                buf = Utility.File2ByteArray(fullPath);
                //update the expiration time
                try {
                    _cachedFileMeta.put(localPath, System.currentTimeMillis() + EXPIRE_TIME_INMS);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return buf;
    }

    void makeCacheForUrl(String url) {
        String localPath = getLocalCachePathForUrl(url);

        try {
            // An entry whose expiry is still in the future means the file is fresh, so no download
            // happens.
            if (_cachedFileMeta.has(localPath)) {
                long expireDate = _cachedFileMeta.getLong(localPath);
                if (expireDate > System.currentTimeMillis()) {
                    return;
                }
            }

            String localAbsPath = cachePath + localPath;
            // Only a successful download sets a new expiry and saves the metadata.
            if (Utility.downloadFile(url, localAbsPath)) {
                _cachedFileMeta.put(localPath, System.currentTimeMillis() + EXPIRE_TIME_INMS);
                Utility.JSONObject2File(_cachedFileMeta, clientCacheMetaFile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes files whose expiry is at or before now, along with entries whose expiry cannot be
     * read, then saves the metadata.
     */
    void cleanOutOfDateCaches() {
        if (_cachedFileMeta == null || _cachedFileMeta.length() == 0)
            return;

        LinkedList<String> expireFiles = new LinkedList<String>();

        long now = System.currentTimeMillis();

        Iterator<String> it = _cachedFileMeta.keys();
        while (it.hasNext()) {
            String localPath = it.next();
            try {
                long expireDate = _cachedFileMeta.getLong(localPath);
                if (expireDate > now) {
                    continue;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // expired or unreadable entries are removed
            File f = new File(cachePath + localPath);
            if (f.exists()) {
                f.delete();
            }
            // Keys are collected here and removed after the loop, so the iterator over the keys is
            // not disturbed.
            expireFiles.add(localPath);
        }

        for (String key : expireFiles) {
            _cachedFileMeta.remove(key);
        }

        Utility.JSONObject2File(_cachedFileMeta, clientCacheMetaFile);
    }

}
