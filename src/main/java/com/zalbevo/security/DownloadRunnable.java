/*
 * Copies the body of a URL into a file when run, usually on a worker thread. The bytes go to a
 * temporary file in the target's directory, which is renamed onto storageFile at the end. Any
 * exception deletes both files and prints the trace, so callers learn the outcome only from
 * whether storageFile exists.
 */
package com.zalbevo.security;

import com.zalbevo.utils.Loger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DownloadRunnable implements Runnable {

    private File storageFile;

    private String downUrl;

    public DownloadRunnable(String downUrl, File storageFile) {
        this.downUrl = downUrl;
        this.storageFile = storageFile;
    }

    @Override
    public void run() {
        File tmpFile = null;
        Loger.d("down from " + downUrl + " to file " + storageFile + " start");
        try (InputStream is = new URL(downUrl).openStream()) {
            // Downloads into a temp file of its own beside the target, so storageFile only appears
            // once the whole body is written, and downloads running at once don't share a file.
            tmpFile = File.createTempFile("tmp", null, storageFile.getParentFile());
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // read gives -1 at end of stream and may fill less than the buffer, so only count
                // bytes are written.
                while ((count = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, count);
                    fos.flush();
                }
            }
            // renameTo reports failure by returning false, so it is turned into an exception to
            // reach the cleanup below.
            if (!tmpFile.renameTo(storageFile)) {
                throw new IOException("rename " + tmpFile + " failed");
            }
            Loger.d("down from " + downUrl + " to file " + storageFile + " success");
        } catch (Exception e) {
            if (storageFile != null) {
                // Also removes any file already at storageFile, so a failed download leaves no
                // file at the target.
                storageFile.delete();
            }
            if (tmpFile != null) {
                tmpFile.delete();
            }
            e.printStackTrace();
        }
    }
}
