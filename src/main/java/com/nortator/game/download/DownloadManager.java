/*
 * Downloads a URL to a local file on executor threads, writing first to savePath plus ".tmp"
 * through a RandomAccessFile and renaming it once the stream ends. A DownloadTask carries its own
 * progress: receivedLength survives between runs, so submitting the same task again after a pause
 * or error seeks to that offset and asks the server for the rest with a RANGE header. Other
 * threads steer a running task only through the volatile state, which the read loop polls between
 * 10240-byte reads. The lazily created singleton owns a fixed download pool and a single
 * background thread until shutdown discards both along with the instance.
 */
package com.nortator.game.download;

import android.text.TextUtils;

import com.nortator.core.util.AndroidFileUtil;
import com.nortator.game.client.RuntimeData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Computed once at class load as twice the processor count, e.g. 8 download threads on a
     * four-core device.
     */
    private static final int DEFAULT_WORKTHREAD_COUNT = 2 * Runtime.getRuntime().availableProcessors();
    /**
     * Size in bytes of the read buffer, so each loop pass writes at most 10240 bytes to the file.
     */
    public static final int DOWNLOAD_FILE_SIZE = 10 * 1024;
    
    public static final int STATE_EXCEPTION = -1;
    public static final int STATE_START = 1;
    public static final int STATE_WAITING = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_FINISH = 5;
    public static final int STATE_CANCEL = 6;
    
    /**
     * Called directly from run on the executor thread running the task: once at start, on each
     * rise of the whole percent, and once at the end.
     */
    public static interface DownloadListener {
        void downloadStateNotify(DownloadTask task, int state, int downloadPercent);
    }
    
    public static class DownloadTask implements Runnable {
        public int downloadID;
        public String url;
        public String savePath;
        private String tmpPath;
        public DownloadListener downloadListener;
        private long receivedLength;
        private long fileSize;
        /**
         * Written by pause and cancel from other threads and read by the download loop, which
         * stops at its next check after a change.
         */
        protected volatile int state;
        
        public DownloadTask(String url, String savePath, DownloadListener downloadListener) {
            this.url = url;
            this.savePath = savePath;
            this.tmpPath = this.savePath + ".tmp"; // 先保存并以 .tmp 为后缀，下载结束再改名
            this.downloadListener = downloadListener;
        }
        
        public long getReceivedLength() {
            return receivedLength;
        }
        
        public long getFileSize() {
            return fileSize;
        }
        
        public void cancel() {
            state = STATE_CANCEL;
        }
        
        public void pause() {
            state = STATE_PAUSE;
        }
        
        /**
         * Whole-number percent by integer division, e.g. 5120 of 20480 bytes gives 25; it stays 0
         * while fileSize is not positive.
         */
        public int getDownloadPercent() {
            int percent = 0;
            if (fileSize > 0) {
                percent = (int) (receivedLength * 100 / fileSize);
            }
            return percent;
        }
        
        protected boolean isCancel() {
            return state == STATE_CANCEL;
        }
        
        protected boolean isPause() {
            return state == STATE_PAUSE;
        }
        
        public boolean isFinish() {
            return state == STATE_FINISH;
        }
        
        @Override
        public void run() {
            RuntimeData.log(TAG, "start download task: url=%s, at %d", url, receivedLength);
            
            // Replaces any earlier state, so running a paused or failed task again starts a new
            // attempt from receivedLength.
            state = STATE_DOWNLOADING;
            int percent = getDownloadPercent();
            if (downloadListener != null) {
                downloadListener.downloadStateNotify(this, state, percent);
            }
            
            // Opening with "rw" below does not truncate, so a fresh start must remove stale bytes
            // that would otherwise trail the new data.
            if (receivedLength == 0) {
                // 首次下载，先删除可能残留的临时文件
                detelteTempFile();
            }
            
            // RandomAccessFile 支持断点续传
            RandomAccessFile output = getSaveFile();
            
            HttpURLConnection urlConn = null;
            InputStream input = null;
            try {
                // A null file means the path was empty or could not be opened; throwing sends it
                // to the catch, which sets the error state.
                if (output == null) {
                    throw new FileNotFoundException(tmpPath);
                }
                URL url = new URL(this.url);
                urlConn = (HttpURLConnection) url.openConnection();
                
                if (receivedLength > 0) {
                    // 断点续传
                    // The file position and the RANGE header must both start at
                    // receivedLength, or resumed bytes land at the wrong offset.
                    output.seek(receivedLength);
                    urlConn.setRequestProperty("RANGE", "bytes=" + receivedLength + "-");
                }
                
                input = urlConn.getInputStream();
                byte[] buffer = new byte[DOWNLOAD_FILE_SIZE];
                long length = urlConn.getContentLength();
                // For a ranged request the content length counts only the remaining bytes, so
                // adding receivedLength gives the full size, e.g. 4000 held plus 6000 sent is
                // 10000.
                fileSize = receivedLength + length;
                // Each pass checks pause and cancel before reading; read returning -1 is the only
                // path to STATE_FINISH, which also sets the final percent to 100.
                while (!isPause() && !isCancel()) {
                    int numread = input.read(buffer);
                    if (numread == -1) {
                        percent = 100;
                        state = STATE_FINISH;
                        break;
                    }
                    output.write(buffer, 0, numread);
                    receivedLength += numread;
                    
                    int nowPercent = getDownloadPercent();
                    // Notifying only when the whole percent rises keeps progress callbacks to
                    // about one per percent rather than one per buffer.
                    if (nowPercent > percent) {
                        percent = nowPercent;
                        if (downloadListener != null) {
                            downloadListener.downloadStateNotify(this, state, nowPercent);
                        }
                    }
                    if (isPause() || isCancel()) {
                        break;
                    }
                }
                
                RuntimeData.log(TAG, "end download task: url=%s, at %d", this.url, receivedLength);
            } catch (Exception e) {
                // Any failure, including the missing file thrown above, ends here; receivedLength
                // keeps the bytes already written, which a later run resumes from.
                state = STATE_EXCEPTION;
                RuntimeData.log(TAG, "download task error: url=%s, at %d", url, receivedLength);
                RuntimeData.log(e);
            } finally {
                // Close errors are ignored so the cancel cleanup and the final notification still
                // run.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ie) {
                }
                
                // 假如取消，删除临时文件
                if (isCancel()) {
                    // Only cancel deletes the partial file; pause and error keep it for a resumed
                    // run.
                    detelteTempFile();
                }
            }
            
            // The rename is attempted only after a completed read; in other states the data stays
            // under the .tmp name or, after cancel, is gone.
            if (state == STATE_FINISH) {
                // 改名
                File tmp = new File(tmpPath);
                File dest = new File(savePath);
                tmp.renameTo(dest);
            }
            
            if (downloadListener != null) {
                // The closing callback carries the end state, such as FINISH, PAUSE, CANCEL or
                // EXCEPTION, with the last percent reached.
                downloadListener.downloadStateNotify(this, state, percent);
            }
        }
        
        /**
         * 返回下载数据保存的文件，打开失败时返回 null
         */
        private RandomAccessFile getSaveFile() {
            // Creates missing parent directories. If opening fails, the run ends in the error
            // state without downloading.
            RandomAccessFile output = null;
            if (!TextUtils.isEmpty(tmpPath)) {
                File file = new File(tmpPath);
                
                AndroidFileUtil.createDirectoryIfNotExists(file.getParent());
                
                try {
                    // "rw" creates the file when missing and keeps existing content, which lets a
                    // resumed run seek past bytes already on disk.
                    output = new RandomAccessFile(file, "rw");
                } catch (FileNotFoundException e) {
                }
            }
            return output;
        }
        
        /**
         * 把临时文件删除
         */
        private void detelteTempFile() {
            if (!TextUtils.isEmpty(tmpPath)) {
                File tmp = new File(tmpPath);
                // A missing file is not an error here; the result of delete is not checked.
                tmp.delete();
            }
        }
    }
    
    /**
     * Built lazily by getInstance and reset by shutdown, so the next getInstance after a shutdown
     * creates fresh executors.
     */
    private static DownloadManager instance = null;
    // 下载线程池
    private ExecutorService threadPool;
    // 后台处理线程池
    private ExecutorService backgroundPool;
    
    private DownloadManager() {
        threadPool = Executors.newFixedThreadPool(DEFAULT_WORKTHREAD_COUNT);
        
        // One thread, so background tasks run one after another in submission order.
        backgroundPool = Executors.newSingleThreadExecutor();
    }
    
    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        
        return instance;
    }
    
    /**
     * 添加下载任务
     */
    public void addDownloadTask(DownloadTask task) {
        // After shutdown the pool is null, so the task is dropped without running and its listener
        // is never called.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.execute(task);
        }
    }
    
    public void addBackgroundTask(DownloadTask task) {
        if (backgroundPool != null && !backgroundPool.isShutdown()) {
            backgroundPool.execute(task);
        }
    }
    
    public void shutdown() {
        if (backgroundPool != null) {
            // Executor shutdown rejects new work but lets queued and running tasks finish; nulling
            // the fields makes later add calls on this instance do nothing.
            backgroundPool.shutdown();
            backgroundPool = null;
        }
        
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
        instance = null;
    }
}
