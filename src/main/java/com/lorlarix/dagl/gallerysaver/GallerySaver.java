/*
 * Cordova plugin that copies app-local files into shared storage and hands files to the system
 * share sheet. JavaScript calls arrive in execute, which dispatches by action name. Image and
 * document saves go to MediaStore on API 29 and later, or to a public folder after a
 * storage-permission check on older releases. Folder saves go through a document tree the user
 * picks, and shares go through a FileProvider URI. Every path string is resolved by toFile and
 * every byte transfer uses copy; slow writes run on Cordova's thread pool, and the folder and
 * permission flows keep their callback in fields until the matching result arrives.
 */
package com.lorlarix.dagl.gallerysaver;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GallerySaver extends CordovaPlugin {

    /**
     * Request codes that let onRequestPermissionResult and onActivityResult ignore results meant
     * for other requests.
     */
    private static final int PERM_REQ = 1001;
    private static final int PICK_FOLDER_REQ = 1002;
    /**
     * Callback of a save waiting on the storage-permission dialog; it holds only one, so a second
     * request before the result replaces the first, and it is cleared once answered.
     */
    private CallbackContext pendingCb = null;
    /**
     * Set together with folderItems when the folder picker opens and cleared together in
     * onActivityResult; a non-null value means a folder save is in progress and blocks another
     * one.
     */
    private CallbackContext folderCb = null;
    private JSONArray folderItems = null;

    /**
     * Returns true for every handled action even when it reports an error through cb; only an
     * unknown action returns false, which Cordova reports to JavaScript as an invalid action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext cb) {
        if ("getVersionName".equals(action)) {
            try {
                String versionName = cordova.getContext().getPackageManager()
                        .getPackageInfo(cordova.getContext().getPackageName(), 0).versionName;
                // versionName can be null in the package info, so an empty string is sent instead.
                cb.success(versionName != null ? versionName : "");
            } catch (Exception e) {
                cb.error("版本获取失败");
            }
            return true;
        }
        if ("saveToGallery".equals(action)) {
            String filePath;
            String displayName;
            String mimeType;
            try {
                // Path and display name are required and throw JSONException when missing; the
                // MIME type is optional and defaults to JPEG.
                filePath = args.getString(0);
                displayName = args.getString(1);
                mimeType = args.optString(2, "image/jpeg");
            } catch (JSONException e) {
                cb.error("参数错误：" + e.getMessage() + " | args=" + args.toString());
                return true;
            }
            // API 29 added MediaStore RELATIVE_PATH and scoped storage, so newer devices insert
            // into Pictures/DAGL with no permission, while older ones need WRITE_EXTERNAL_STORAGE
            // and write the file directly.
            if (Build.VERSION.SDK_INT >= 29) {
                saveViaMediaStore(filePath, displayName, mimeType, cb, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/DAGL");
            } else {
                requestOrSavePublic(filePath, displayName, mimeType, cb, Environment.DIRECTORY_PICTURES);
            }
            return true;
        }
        if ("saveDocument".equals(action)) {
            String filePath;
            String displayName;
            String mimeType;
            try {
                filePath = args.getString(0);
                displayName = args.getString(1);
                // Documents default to text/plain and go to the Downloads collection, otherwise
                // following the same version split as images.
                mimeType = args.optString(2, "text/plain");
            } catch (JSONException e) {
                cb.error("参数错误：" + e.getMessage() + " | args=" + args.toString());
                return true;
            }
            if (Build.VERSION.SDK_INT >= 29) {
                saveViaMediaStore(filePath, displayName, mimeType, cb, MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS + "/DAGL");
            } else {
                requestOrSavePublic(filePath, displayName, mimeType, cb, Environment.DIRECTORY_DOWNLOADS);
            }
            return true;
        }
        if ("saveToFolder".equals(action)) {
            // Only one folder save may run, because the picker result is matched back through the
            // single folderCb field.
            if (this.folderCb != null) {
                cb.error("已有保存任务进行中");
                return true;
            }
            try {
                // The items array is kept until the picker returns; each entry is an object read
                // in onActivityResult through its name, mime, path and data keys.
                this.folderItems = args.getJSONArray(0);
                this.folderCb = cb;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // Passing this plugin routes the picker result to onActivityResult with
                // PICK_FOLDER_REQ; the JavaScript callback stays pending until then.
                cordova.startActivityForResult(this, intent, PICK_FOLDER_REQ);
                return true;
            } catch (JSONException e) {
                cb.error("参数错误");
                return true;
            }
        }

        // —— 系统分享面板 ——
        if ("shareImages".equals(action)) {
            try {
                JSONArray paths = args.getJSONArray(0);
                ArrayList<android.net.Uri> uris = new ArrayList<>();
                File cacheDir = cordova.getContext().getCacheDir();

                for (int i = 0; i < paths.length(); i++) {
                    // Empty entries are skipped rather than failing the whole share.
                    String p = paths.optString(i, "");
                    if (p.isEmpty()) continue;

                    File src = toFile(p);
                    // When the path does not resolve to an existing file it is retried as a name
                    // relative to the cache directory.
                    if (src == null || !src.exists()) {
                        src = new File(cacheDir, p);
                    }
                    if (src == null || !src.exists()) continue;

                    // 统一转成 JPEG
                    File jpg = convertToJpeg(src, cacheDir);
                    if (jpg == null || !jpg.exists()) continue;

                    // The authority must match a FileProvider declared in the app manifest,
                    // otherwise getUriForFile throws and the catch below reports the error.
                    android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                            cordova.getContext(),
                            cordova.getContext().getPackageName() + ".cdv.core.file.provider",
                            jpg
                    );
                    uris.add(uri);
                }

                if (uris.isEmpty()) {
                    cb.error("无可用图片或图片格式不支持");
                    return true;
                }

                android.content.Intent share;

                // One image uses ACTION_SEND with a single stream extra; two or more use
                // ACTION_SEND_MULTIPLE with a list.
                if (uris.size() == 1) {
                    share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                    share.putExtra(android.content.Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    share = new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    share.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
                }

                share.setType("image/*");
                share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The URIs are also placed in ClipData because Android applies the grant flags to
                // ClipData URIs; without it the receiving app may be refused access.
                if (uris.size() == 1) {
                    android.content.ClipData clip =
                            android.content.ClipData.newUri(cordova.getContext().getContentResolver(), "image", uris.get(0));
                    share.setClipData(clip);
                } else {
                    // 多张图片：把全部 URI 放进同一个 ClipData
                    android.content.ClipData.Item first = new android.content.ClipData.Item(uris.get(0));
                    android.content.ClipData clip = new android.content.ClipData(null, new String[]{"image/*"}, first);

                    // 把剩余的 URI 逐条加进去
                    for (int i = 1; i < uris.size(); i++) {
                        clip.addItem(new android.content.ClipData.Item(uris.get(i)));
                    }

                    share.setClipData(clip);
                }

                // 弹系统分享面板
                cordova.getActivity().startActivity(android.content.Intent.createChooser(share, "分享图片"));
                cb.success("ok");
            } catch (Exception e) {
                String msg = e.getMessage();
                cb.error("参数错误：" + e.getClass().getSimpleName() + ":" + (msg == null ? "" : msg) + " | args=" + args.toString());
            }
            return true;
        }

        if ("shareFile".equals(action)) {
            try {
                // All three arguments use optString, so a missing path is caught by the empty
                // check below instead of an exception.
                String filePath = args.optString(0, "");
                String mimeType = args.optString(1, "*/*");
                String title = args.optString(2, "分享文件");
                if (filePath.isEmpty()) {
                    cb.error("参数错误：缺少文件路径");
                    return true;
                }

                File src = toFile(filePath);
                if (src == null || !src.exists()) {
                    src = new File(cordova.getContext().getCacheDir(), filePath);
                }
                if (src == null || !src.exists()) {
                    cb.error("文件不存在：" + filePath);
                    return true;
                }

                // The source is copied into cache/share under its own name, so the shared URI
                // always points inside the cache directory; an earlier copy with the same name is
                // overwritten.
                File shareDir = new File(cordova.getContext().getCacheDir(), "share");
                if (!shareDir.exists() && !shareDir.mkdirs()) {
                    cb.error("创建分享目录失败");
                    return true;
                }
                File shareFile = new File(shareDir, src.getName());
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(shareFile)) {
                    copy(in, out);
                }

                android.net.Uri shareUri = androidx.core.content.FileProvider.getUriForFile(
                        cordova.getContext(),
                        cordova.getContext().getPackageName() + ".cdv.core.file.provider",
                        shareFile
                );

                android.content.Intent share = new android.content.Intent(android.content.Intent.ACTION_SEND);
                // An empty MIME type falls back to the wildcard so the chooser still lists apps.
                share.setType(mimeType == null || mimeType.isEmpty() ? "*/*" : mimeType);
                share.putExtra(android.content.Intent.EXTRA_STREAM, shareUri);
                share.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // As with images, the ClipData carries the read grant to the receiving app.
                share.setClipData(android.content.ClipData.newUri(cordova.getContext().getContentResolver(), "file", shareUri));

                cordova.getActivity().startActivity(android.content.Intent.createChooser(share, title));
                cb.success("ok");
            } catch (Exception e) {
                String msg = e.getMessage();
                cb.error("参数错误：" + e.getClass().getSimpleName() + ":" + (msg == null ? "" : msg) + " | args=" + args.toString());
            }
            return true;
        }

        return false;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes belong to other callers; a null folderCb means no folder
        // save is waiting, so the result is dropped.
        if (requestCode != PICK_FOLDER_REQ) return;
        CallbackContext cb = this.folderCb;
        if (cb == null) return;
        // Both fields are cleared before any work so a new saveToFolder can start while this one
        // is still writing on the worker thread.
        this.folderCb = null;
        JSONArray items = this.folderItems;
        this.folderItems = null;

        // A cancelled picker or missing tree URI falls through to the CANCELLED error at the end.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            Uri tree = intent.getData();
            try {
                // The persistable grant keeps access to the tree across restarts; its failure is
                // ignored because the writes below only need the temporary grant from this result.
                cordova.getContext().getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception ignored) {}

            // Writing runs on the thread pool so document-provider calls do not block the UI
            // thread.
            cordova.getThreadPool().execute(() -> {
                try {
                    DocumentFile dir = DocumentFile.fromTreeUri(cordova.getContext(), tree);
                    if (dir == null || !dir.canWrite()) {
                        cb.error("所选文件夹不可写，请改选 Download 或新建文件夹");
                        return;
                    }
                    int saved = 0;
                    // The counter is advanced before the default name is built, so the first item
                    // without a name becomes img_1.jpg rather than img_0.jpg.
                    for (int i = 0; i < items.length(); ) {
                        JSONObject item = items.getJSONObject(i);
                        i++;
                        String name = item.optString("name", "img_" + i + ".jpg");
                        String mime = item.optString("mime", "image/jpeg");
                        // dot > 0 keeps a leading dot in the stem: .nomedia gets stem .nomedia and
                        // no extension, while photo.jpg splits into photo and .jpg.
                        int dot = name.lastIndexOf('.');
                        String stem;
                        String ext;
                        if (dot > 0) {
                            stem = name.substring(0, dot);
                            ext = name.substring(dot);
                        } else {
                            stem = name;
                            ext = "";
                        }

                        // 重名时追加 (1)、(2)…
                        DocumentFile existing = dir.findFile(name);
                        int n = 1;
                        while (existing != null) {
                            name = stem + "(" + n + ")" + ext;
                            existing = dir.findFile(name);
                            n++;
                        }

                        String path = item.optString("path", "");
                        if (path.isEmpty()) {
                            // 没有路径时使用 data URL 中的 Base64 内容
                            String data = item.optString("data", "");
                            // The text before the first comma is the data URL header; only the
                            // part after it is Base64-decoded, and an entry without a comma is
                            // skipped.
                            int comma = data.indexOf(',');
                            if (comma < 0) continue;
                            byte[] bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                            // A null result from createFile skips the item without counting it.
                            DocumentFile target = dir.createFile(mime, name);
                            if (target == null) continue;
                            try (OutputStream out = cordova.getContext().getContentResolver().openOutputStream(target.getUri())) {
                                out.write(bytes);
                            }
                            saved++;
                        } else {
                            File src = toFile(path);
                            // Entries whose path does not resolve to an existing file are skipped
                            // and not counted.
                            if (src == null || !src.exists()) continue;
                            DocumentFile target = dir.createFile(mime, name);
                            if (target == null) continue;
                            try (InputStream in = new FileInputStream(src);
                                 OutputStream out = cordova.getContext().getContentResolver().openOutputStream(target.getUri())) {
                                copy(in, out);
                            }
                            saved++;
                        }
                    }
                    // Zero written files is reported as an error even when every item was merely
                    // skipped; an exception mid-loop also ends in an error, leaving files already
                    // written in the folder.
                    if (saved == 0) {
                        cb.error("所选文件夹写入失败");
                        return;
                    }
                    // The success value is the number of files written, which can be less than the
                    // number of items.
                    cb.success(saved);
                } catch (Exception e) {
                    String msg = e.getMessage();
                    cb.error(msg == null ? "保存失败" : msg);
                }
            });
            return;
        }
        // Reached when the user backs out of the picker or no tree URI came back.
        cb.error("CANCELLED");
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Only the request made in requestOrSavePublic is answered here.
        if (requestCode == PERM_REQ && pendingCb != null) {
            CallbackContext cb = pendingCb;
            pendingCb = null;
            // Either way JavaScript gets an error: after a grant, RETRY_AFTER_GRANT tells it to
            // call the save again, because nothing was saved during the request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cb.error("RETRY_AFTER_GRANT");
            } else {
                cb.error("PERMISSION_DENIED");
            }
        }
    }

    /**
     * Used only below API 29; with the permission held the copy starts at once, otherwise cb waits
     * in pendingCb for onRequestPermissionResult.
     */
    private void requestOrSavePublic(String filePath, String displayName, String mimeType, CallbackContext cb, String baseDir) {
        if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveToPublicDir(filePath, displayName, mimeType, cb, baseDir);
        } else {
            pendingCb = cb;
            cordova.requestPermission(this, PERM_REQ, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Inserts a MediaStore row with name, MIME type and relative path, then streams the source
     * into the returned content URI and reports that URI string on success.
     */
    private void saveViaMediaStore(String filePath, String displayName, String mimeType, CallbackContext cb, Uri collection, String relativePath) {
        cordova.getThreadPool().execute(() -> {
            Uri itemUri = null;
            try {
                File src = toFile(filePath);
                if (src == null || !src.exists()) {
                    cb.error("源文件不存在");
                    return;
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                // An empty or null MIME type falls back to image/jpeg for both the image and
                // download collections.
                values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType == null || mimeType.isEmpty()) ? "image/jpeg" : mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                // insert returns null when the provider refuses the row, which is reported before
                // any bytes are copied.
                itemUri = cordova.getContext().getContentResolver().insert(collection, values);
                if (itemUri == null) {
                    cb.error("相册写入失败");
                    return;
                }
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = cordova.getContext().getContentResolver().openOutputStream(itemUri)) {
                    copy(in, out);
                }
                cb.success(itemUri.toString());
            } catch (Exception e) {
                // A failure after insert deletes the row so no empty or partial entry stays in the
                // collection.
                if (itemUri != null) cordova.getContext().getContentResolver().delete(itemUri, null, null);
                String msg = e.getMessage();
                cb.error(msg == null ? "相册写入异常" : msg);
            }
        });
    }

    /**
     * Copies into the DAGL folder under the public baseDir, creating it when needed, then asks the
     * media scanner to index the new file.
     */
    private void saveToPublicDir(String filePath, String displayName, String mimeType, CallbackContext cb, String baseDir) {
        cordova.getThreadPool().execute(() -> {
            try {
                File src = toFile(filePath);
                if (src == null || !src.exists()) {
                    cb.error("源文件不存在");
                    return;
                }
                File dir = new File(Environment.getExternalStoragePublicDirectory(baseDir), "DAGL");
                if (!dir.exists() && !dir.mkdirs()) {
                    cb.error("创建目录失败");
                    return;
                }
                File dst = new File(dir, displayName);
                // The canonical check rejects names that leave the DAGL folder: ../x.jpg resolves
                // to the parent and an empty name to the folder itself, and neither starts with
                // the folder path plus a separator.
                if (!dst.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    cb.error("文件名无效");
                    return;
                }
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = new FileOutputStream(dst)) {
                    copy(in, out);
                }
                // The scanner broadcast lets gallery apps see the file; the reported result is a
                // file URI, not a content URI.
                Uri uri = Uri.fromFile(dst);
                cordova.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                cb.success(uri.toString());
            } catch (Exception e) {
                String msg = e.getMessage();
                cb.error(msg == null ? "相册写入异常" : msg);
            }
        });
    }

    private File toFile(String p) {
        if (p == null) return null;
        String resolvedPath = p;

        if (p.startsWith("cdvfile://")) {
            try {
                String cdvPath = android.net.Uri.parse(p).getPath(); // /cache/... 或 /files/... 或 /external-files/...
                if (cdvPath != null && cdvPath.startsWith("/cache/")) {
                    resolvedPath = new File(cordova.getContext().getCacheDir(), cdvPath.substring("/cache/".length())).getAbsolutePath();
                } else if (cdvPath != null && cdvPath.startsWith("/files/")) {
                    resolvedPath = new File(cordova.getContext().getFilesDir(), cdvPath.substring("/files/".length())).getAbsolutePath();
                } else if (cdvPath != null && cdvPath.startsWith("/external-files/")) {
                    resolvedPath = new File(cordova.getContext().getExternalFilesDir(null), cdvPath.substring("/external-files/".length())).getAbsolutePath();
                } else if (cdvPath != null) {
                    resolvedPath = cdvPath;
                }
            } catch (Exception ignored) {}
        }

        if (resolvedPath.startsWith("https://") || resolvedPath.startsWith("http://")) {
            try {
                // Example: a path /_cdvfile_files/img/a.jpg gives type files and rel img/a.jpg, so
                // the result is img/a.jpg in the files directory; without a slash rel is empty and
                // the base directory itself is returned.
                String httpPath = android.net.Uri.parse(resolvedPath).getPath(); // /_cdvfile_xxx/xxx.jpg
                if (httpPath != null && httpPath.startsWith("/_cdvfile_")) {
                    String remainder = httpPath.substring("/_cdvfile_".length());
                    int slash = remainder.indexOf('/');
                    String type = slash > 0 ? remainder.substring(0, slash) : remainder;
                    String rel = slash > 0 ? java.net.URLDecoder.decode(remainder.substring(slash + 1), "UTF-8") : "";

                    File base = null;
                    if (type.equals("cache")) {
                        base = cordova.getContext().getCacheDir();
                    } else if (type.equals("files-external")) {
                        base = cordova.getContext().getExternalFilesDir(null);
                    } else if (type.equals("files")) {
                        base = cordova.getContext().getFilesDir();
                    } else if (type.equals("external")) {
                        // Any other type leaves base null and falls through to the generic URI
                        // handling below.
                        base = Environment.getExternalStorageDirectory();
                    }

                    if (base != null) {
                        return new File(base, rel);
                    }
                }
            } catch (Exception ignored) {}
        }

        try {
            android.net.Uri u = android.net.Uri.parse(resolvedPath);
            String path = u.getPath();
            if (path != null) return new File(path);
        } catch (Exception ignored) {}

        if (resolvedPath.startsWith("file://")) {
            return new File(resolvedPath.substring("file://".length()));
        }
        return new File(resolvedPath);
    }

    /**
     * Decodes the image at a reduced size and writes it as a quality-92 JPEG in outDir, returning
     * null when the file is not a decodable image or any step throws.
     */
    private File convertToJpeg(File src, File outDir) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first decode reads only the dimensions, so non-images are rejected without
            // allocating pixel memory.
            BitmapFactory.decodeFile(src.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            int maxSide = 2048;
            int scale = 1;
            int max = Math.max(bounds.outWidth, bounds.outHeight);
            // inSampleSize doubles until the longer side fits 2048: for 5000x3000, 5000/2 = 2500
            // is still too big and 5000/4 = 1250 fits, so the bitmap decodes at about 1250x750.
            while (max / scale > maxSide) {
                scale *= 2;
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = scale;

            Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), opt);
            if (bmp == null) return null;

            // Characters other than ASCII letters, digits, underscore, dot and hyphen become
            // underscores, and the timestamp keeps repeated shares of one file apart; my photo.png
            // becomes share_<millis>_my_photo.png.jpg.
            String base = src.getName().replaceAll("[^\\w.-]", "_");
            File out = new File(outDir, "share_" + System.currentTimeMillis() + "_" + base + ".jpg");

            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            } finally {
                // The bitmap is recycled in finally so its memory is released even if compression
                // throws.
                bmp.recycle();
            }
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Streams in 8 KiB chunks until read reports no more data; neither stream is closed here,
     * since every caller wraps them in try-with-resources.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8 * 1024];
        int len;
        while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
    }
}
