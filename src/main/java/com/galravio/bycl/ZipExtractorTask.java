/*
 * Unpacks every entry of a zip archive into an output folder on a background thread, then reports
 * on the main thread through the callback. doInBackground returns true once all entries are
 * written, or false on any IOException, such as a missing or non-zip input; onPostExecute turns
 * that into onSuccess or onError.
 */
package com.galravio.bycl;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 后台解压 zip 文件，结束后在主线程回调
 */
public class ZipExtractorTask extends AsyncTask<Void, Void, Boolean> {
    private final File mInput;
    private final File mOutput;
    private final boolean mReplaceAll;
    private final CallBack mCallBack;

    public ZipExtractorTask(String in, String out, Context context, boolean replaceAll, CallBack callBack) {
        mInput = new File(in);
        mOutput = new File(out);
        mReplaceAll = replaceAll;
        mCallBack = callBack;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try (ZipFile zip = new ZipFile(mInput)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Entry names resolve under mOutput as given: the entry page/index.html becomes
                // mOutput/page/index.html.
                File file = new File(mOutput, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Unless mReplaceAll is set, an existing file is kept, and the skip still counts
                // toward success.
                if (file.exists() && !mReplaceAll) {
                    continue;
                }
                // Parents are created here because a file entry can come before its directory
                // entry, or have none at all.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    // Copies in 8 KB chunks; n is the byte count of each read, so a short last
                    // read writes only that many bytes.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success) {
            mCallBack.onSuccess();
        } else {
            mCallBack.onError();
        }
    }
}
