/*
 * Downloads one item's URL into its target file on its own thread, making up to three attempts and
 * resuming from bytes already on disk when a Range request gets a 206 reply. The item's status
 * field carries all the state: the loop writes it and also polls it between chunks, so a status of
 * 3 ends the transfer. When the loop ends for any reason, the DownloadManager's complete callback
 * receives the item once.
 */
package com.galtenor.lbsdk.base;

import android.content.Context;

import com.galtenor.lbsdk.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程
 */
class DownloadThread extends Thread {
    public final static String TAG = "DownloadThread";
    private DownloadManager listener;
    private DownloadItem task;
    private Context context;

    DownloadThread(DownloadManager listener, DownloadItem task, Context context) {
        super("DownloadThread" + task.id);
        this.listener = listener;
        this.task = task;
        this.context = context;
    }

    @Override public void run() {
        // 状态: 2 下载中, 3 已停止, 4 已完成, 5 失败
        while (++task.attempts <= 3 && task.status != 4) {
            BufferedInputStream input = null;
            RandomAccessFile output = null;
            Logger.debug(TAG, "url=" + task.url + ", save=" + task.path + ", retry=" + task.attempts);
            try {
                if (task.status == 3) {
                    break;
                }
                task.status = 2;
                URL url = new URL(task.url);
                HttpURLConnection connection = NetworkUtil.openConnection2(url, context);
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(60 * 1000);
                connection.setReadTimeout(60 * 1000);
                // Identity encoding keeps the reported content length equal to the bytes written
                // to disk, which the length comparisons below rely on.
                connection.setRequestProperty("Accept-Encoding", "identity");
                File target = new File(task.path);
                target.getParentFile().mkdirs();

                long total = 0;
                if (target.exists()) {
                    // On a retry the partial file is deleted first, so length() then gives 0 and
                    // the range starts at byte 0.
                    if (task.attempts > 1) { target.delete(); }
                    total = target.length();
                    connection.setRequestProperty("Range", "bytes=" + total + "-");
                    int code = connection.getResponseCode();
                    // Without a 206 the range was ignored, so a fresh connection without Range is
                    // opened to read the full length.
                    if (code != 206) {
                        connection.disconnect();
                        connection = NetworkUtil.openConnection2(url, context);
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        // 如果已经下载完了，就不需要在下载了
                        if (total == connection.getContentLength() && task.isValid()) {
                            task.status = 4;
                            connection.disconnect();
                            break;
                        } else{
                            target.delete();
                            total = 0;
                        }
                    }
                }
                if (task.status != 4) {
                    // A 206 length covers only the remainder, so 1000 bytes saved plus 3000 sent
                    // gives 4000.
                    long fileLength = total + connection.getContentLength();
                    input = new BufferedInputStream(connection.getInputStream());
                    output = new RandomAccessFile(target, "rw");
                    // Seeking to the offset appends the new bytes after the kept ones.
                    output.seek(total);
                    byte[] buffer = new byte[4096];
                    int read = 0;
                    int percent = 0;
                    long progress = total;
                    while ((read = input.read(buffer)) != -1) {
                        if (task.status == 3) {
                            break;
                        }
                        progress += read;
                        output.write(buffer, 0, read);
                        int currentPercent = (int) ((float) progress / fileLength * 100f);
                        if (currentPercent != percent) {
                            percent = currentPercent;
                        }
                    }
                    // An unstopped item that fails isValid is marked 5, so the loop retries it; a
                    // stopped item keeps 3.
                    if (task.status != 3 && !task.isValid()) {
                        task.status = 5;
                    } else {
                        if (task.status != 3) {
                            task.status = 4;
                        }
                    }
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.debug(TAG, "url=" + task.url);
                if (task.status != 3) {
                    task.status = 5;
                }
                e.printStackTrace();
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Runs after the loop whatever the outcome; the manager reads the result from the item's
        // status.
        listener.complete(task);
    }
}
