/*
 * Records voice clips to Speex files in a folder on external storage, uploads each finished clip
 * by multipart POST and hands the server's reply to a SpeechListner, and plays either the last
 * recording or a clip fetched by URL. Recording is started and stopped from the main thread, while
 * a two-thread scheduled executor runs the recorder, a timer that force-stops recording after
 * maxTimer seconds, the upload and downloads. The recording flag, recorder and timer task are
 * changed under mutex because the timer and doStopRecordingAction can race to stop the same
 * recording. Clips are cached by their last URL path segment so replays skip the network.
 */
package com.jalnezo.lib.speech;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.pelletia.nanive.crossplatform.RuntimeData;

import com.jalnezo.lib.speech.recorder.SpeexPlayer;
import com.jalnezo.lib.speech.recorder.SpeexRecorder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SpeechManager {

	/**
	 * Created lazily with two threads by the first recording or download and reused afterwards.
	 */
	private ScheduledThreadPoolExecutor executor;
	/**
	 * Set when recording starts and cleared after one upload notification or a too-short
	 * recording, so each recording reports at most once.
	 */
	private SpeechListner listener;

	private String filePath;
	private String reacrdFileName;
	private String reacrdFullPathFileName;
	private MyHandler handler;

	private boolean isPlaying;
	private boolean isRecording;
	/**
	 * Start time in milliseconds; it becomes the clip's file name and the base for the two-second
	 * minimum check.
	 */
	private long doStartTime;
	private MaxTimeStopRecordTask maxTask;

	private static final String H_98GAME_VOICE_PATH = "/.98game/voice/";

	/**
	 * Message code sent from the timer task to MyHandler so the timeout toast is shown on the
	 * handler's thread.
	 */
	private static final int RECORD_TIME_OUT = 9521;
	
	private static final String RequestURL = "http://voice.upload-host.example/upload/post.php";
	
	private int readTimeOut = 10000; // 读取等待时间
	private int connectTimeout = 10000; // 超时时间
	private static final String CHARSET = "UTF-8"; // 设置编码

	private final Object mutex = new Object();
	SpeexRecorder recorderInstance = null;
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	/**
	 * Generated once per class load, so every upload in the process shares the same multipart
	 * boundary.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识
																			// 随机生成
	SpeexPlayer splayer = null;
	
	/**
	 * Seconds before MaxTimeStopRecordTask stops recording; the timeout toast text states 30
	 * seconds separately.
	 */
	private long maxTimer = 30;

	/**
	 * Throws when the caller is not on the main Looper thread; MyHandler is created right after
	 * this check and binds to that Looper, and the stop path shows a toast directly.
	 */
	private void checkThread() throws Exception {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Throwable t = new Throwable(
					"Warning: A WebView method was called on thread '"
							+ Thread.currentThread().getName()
							+ "'. "
							+ "All WebView methods must be called on the UI thread. "
							+ "Future versions of WebView may not support use on other threads.");
			throw new Exception(t);
		}
	}

	public void doStartRecordingAction(SpeechListner listener) throws Exception {
		// Starts while already recording are ignored, and the listener is replaced only when a new
		// recording begins.
		if (!isRecording) {
			this.listener = listener;
			checkThread();
			handler = new MyHandler();
			if (filePath == null) {
				File path = Environment.getExternalStorageDirectory();
				filePath = path.getAbsolutePath() + H_98GAME_VOICE_PATH;
				File file = new File(filePath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			doStartTime =  System.currentTimeMillis();
			// Names each clip after its start time, so a start at 12345 ms writes 12345.spx; the
			// same name is sent in the upload form.
			reacrdFileName = doStartTime + ".spx";
			reacrdFullPathFileName = filePath + reacrdFileName;

			synchronized (mutex) {
				if (executor == null) {
					executor = new ScheduledThreadPoolExecutor(2);
				}

				recorderInstance = new SpeexRecorder(reacrdFullPathFileName);

				// A timer left from an earlier recording is disarmed through its flag as well as
				// removed, so even if it still fires it cannot stop this new recording.
				if (maxTask != null) {
					maxTask.isCandDoTask = false;
					executor.remove(maxTask);
					maxTask = null;
				}

				maxTask = new MaxTimeStopRecordTask();
				// The recorder and its timeout are set up together under mutex so the timer cannot
				// observe a half-set state.
				executor.execute(recorderInstance);
				recorderInstance.setRecording(true);
				isRecording = true;
				executor.schedule(maxTask, maxTimer, TimeUnit.SECONDS);
			}

		}
	}

	/**
	 * 停止录音
	 * @throws Exception
	 */
	public void doStopRecordingAction() throws Exception {
		if (isRecording) {
			Log.d("cccc", "doStopRecordingAction");
			checkThread();
			synchronized (mutex) {
				// Rechecked under the lock because the timer task may have stopped and uploaded
				// this recording between the outer check and here.
				if (!isRecording) {
					return;
				}

				recorderInstance.setRecording(false);
				isRecording = false;
				executor.remove(recorderInstance);

				if (maxTask != null) {
					maxTask.isCandDoTask = false;
					executor.remove(maxTask);
					maxTask = null;
				}
			}
			long lastTime = System.currentTimeMillis();
			// Anything under 2000 ms is discarded: the listener is cleared and no upload is
			// scheduled, though the file stays on disk.
			if (lastTime - doStartTime<2000 ) {
				Toast.makeText(
						RuntimeData.getInstance().getAppContext(),
						"语音录制时间不能少于2秒，请重新录制！", Toast.LENGTH_SHORT)
						.show();
				listener = null;
			} else {
				// The upload runs 500 ms later on the executor, after the recorder has been told
				// to stop.
				executor.schedule(new UploadSpeexSoundTask(), 500,
						TimeUnit.MILLISECONDS);
				Log.d("cccc", "doStopRecordingAction222222222");
			}

		}
	}

	/**
	 * 播放网络的语音
	 * @param fileurl
	 * @throws Exception
	 */
	public void doStartPlayingAction(String fileurl) throws Exception {
		if (!isPlaying) {
			if(isRecording){
				return;
			}
			Log.d("cccc", "doStartPlayingAction");
			if (filePath == null) {
				File path = Environment.getExternalStorageDirectory();
				filePath = path.getAbsolutePath() + H_98GAME_VOICE_PATH;
				File file = new File(filePath);
				if (!file.exists()) {
					file.mkdirs();
				}
			}
			// The cache key is the last URL segment, matching the copy the upload task saves under
			// the server's returned name.
			String fileName = formatUrlGetFilename(fileurl);
			String fullPath = filePath + fileName;
			File file = new File(fullPath);
			// A cached file plays at once on the calling thread; otherwise the clip is downloaded
			// on the executor, which plays it when the download completes.
			if (file.exists()) {
				synchronized (mutex) {
					splayer = new SpeexPlayer(fullPath);
					splayer.startPlay();
				}
			} else {
				synchronized (mutex) {
					if (executor == null) {
						executor = new ScheduledThreadPoolExecutor(2);
					}
				}
				executor.execute(new DownloadSpeexSoundTask(fileurl));
			}
		}
	}

	/**
	 * 播放刚录制的语音
	 * @throws Exception
	 */
	public void doStartPlayingAction() throws Exception {
		// Replays the most recent recording only when one has been started before and its file
		// exists.
		if (!isPlaying && !isRecording) {
			if (reacrdFullPathFileName != null) {
				File file = new File(reacrdFullPathFileName);
				if (file.exists()) {
					synchronized (mutex) {
						splayer = new SpeexPlayer(reacrdFullPathFileName);
						splayer.startPlay();
					}
				}
			}
		}
	}

	/**
	 * Bound to the Looper of the thread that called doStartRecordingAction, which checkThread
	 * requires to be the main thread, so the timer thread can trigger a toast.
	 */
	@SuppressLint("HandlerLeak")
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORD_TIME_OUT:
				Toast.makeText(
						RuntimeData.getInstance().getAppContext(),
						"语音录制时间不能超过30秒，正在上传，请稍后 ... "
						, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;

			}
		}
	};

	private class MaxTimeStopRecordTask implements Runnable {

		/**
		 * Cleared when the recording it guards is stopped or replaced, turning a late run into a
		 * no-op.
		 */
		public boolean isCandDoTask = true;

		public void run() {
			synchronized (mutex) {
				// Performs the same stop as doStopRecordingAction but skips the two-second minimum
				// and uploads after 50 ms; recordingActionTimeOut is called on the executor
				// thread.
				if (isRecording && isCandDoTask) {
					recorderInstance.setRecording(false);
					isRecording = false;
					executor.remove(recorderInstance);
					handler.sendEmptyMessage(RECORD_TIME_OUT);

					if (listener!=null) {
						listener.recordingActionTimeOut();
					}
					executor.schedule(new UploadSpeexSoundTask(), 50,
							TimeUnit.MILLISECONDS);
				}
			}
		}

	}

	private class UploadSpeexSoundTask implements Runnable {

		public void run() {

			// The path is read when the task runs, not when it was scheduled.
			if (reacrdFullPathFileName != null) {
				File file = new File(reacrdFullPathFileName);
				if (file.exists()) {
					HttpURLConnection conn = null;
					try {
						URL url = new URL(RequestURL);
						conn = (HttpURLConnection) url
								.openConnection();
						conn.setReadTimeout(readTimeOut);
						conn.setConnectTimeout(connectTimeout);
						conn.setDoInput(true);
						conn.setDoOutput(true);
						conn.setUseCaches(false);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Charset", CHARSET);
						conn.setRequestProperty("connection", "keep-alive");
						conn.setRequestProperty("user-agent",
								"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
						conn.setRequestProperty("Content-Type", CONTENT_TYPE
								+ ";boundary=" + BOUNDARY);

						DataOutputStream dos = new DataOutputStream(
								conn.getOutputStream());
						StringBuffer sb = new StringBuffer();

						// The body has a plain form field ufile carrying the file name, then a
						// file part also named ufile with the Speex bytes, then the closing
						// boundary.
						String key = "ufile";
						String value = reacrdFileName;

						sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
						sb.append("Content-Disposition: form-data; name=\"")
								.append(key).append("\"").append(LINE_END)
								.append(LINE_END);
						sb.append(value).append(LINE_END);

						dos.write(sb.toString().getBytes());

						StringBuffer sb1 = new StringBuffer();

						sb1.append(PREFIX).append(BOUNDARY).append(LINE_END);
						sb1.append("Content-Disposition:form-data; name=\"ufile\"; filename=\""
								+ reacrdFileName + "\"" + LINE_END);
						sb1.append("Content-Type:spx" + LINE_END);
						sb1.append(LINE_END);
						dos.write(sb1.toString().getBytes());

						InputStream is = new FileInputStream(file);
						byte[] bytes = new byte[1024];

						int len = 0;
						try {
							int fileavailable = is.available();
							Log.i("CCCC", "fileavailable=====" + fileavailable);
							while ((len = is.read(bytes)) != -1) {
								dos.write(bytes, 0, len);
							}
						} finally {
							is.close();
						}
						// CRLF ends the file part before the final boundary, whose trailing --
						// closes the multipart body.
						dos.write(LINE_END.getBytes());
						byte[] end_data = (PREFIX + BOUNDARY + PREFIX
								+ LINE_END).getBytes();
						dos.write(end_data);
						dos.flush();

						int res = conn.getResponseCode();
						// Any status other than 200 ends the task with no listener callback.
						if (res == 200) {
							InputStream input = conn.getInputStream();
							StringBuffer sb11 = new StringBuffer();
							int ss;
							// Each response byte becomes one char, so the reply is read as
							// single-byte text and treated as the stored clip's URL.
							while ((ss = input.read()) != -1) {
								sb11.append((char) ss);
							}
							String result = sb11.toString();
							Log.d("cccc", result);
							if (result != null) {
								// Hands the reply to the listener, then copies the recording into
								// the voice folder under the reply's last path segment so
								// doStartPlayingAction finds it locally for that URL.
								sendUserSpeakPacket(result);
								String fileName = formatUrlGetFilename(result);
								File ofile = new File(filePath, fileName);
								FileOutputStream fdos = new FileOutputStream(
										ofile);
								InputStream is1 = new FileInputStream(file);
								while ((len = is1.read(bytes)) != -1) {
									fdos.write(bytes, 0, len);
								}
								is1.close();
								fdos.flush();
								fdos.close();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
			}
		}
	}

	private class DownloadSpeexSoundTask implements Runnable {

		private String downloadURL;

		public DownloadSpeexSoundTask(String downloadURL) {
			this.downloadURL = downloadURL;
		}

		public void run() {
			InputStream in = null;
			try {
				URL realUrl = new URL(downloadURL);
				// 打开和URL之间的连接
				HttpURLConnection connection = (HttpURLConnection) realUrl
						.openConnection();
				// 设置通用的请求属性
				connection.setRequestProperty("accept", "*/*");
				connection.setRequestProperty("connection", "Keep-Alive");
				connection.setRequestProperty("user-agent",
						"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
				// 建立实际的连接
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

					in = connection.getInputStream();

					File path = Environment.getExternalStorageDirectory();
					// Rebuilds the folder path from external storage; this local shadows the outer
					// filePath field.
					String filePath = path.getAbsolutePath()
							+ H_98GAME_VOICE_PATH;
					String fileName = formatUrlGetFilename(downloadURL);
					File file = new File(filePath, fileName);
					FileOutputStream dos = new FileOutputStream(file);
					// A partly written file is deleted when copying throws, so the cache check in
					// doStartPlayingAction does not see a clip cut short by a read error.
					boolean done = false;
					try {
						byte[] bytes = new byte[1024];
						int len = 0;
						while ((len = in.read(bytes)) != -1) {
							dos.write(bytes, 0, len);
						}
						dos.flush();
						done = true;
					} finally {
						dos.close();
						if (!done) {
							file.delete();
						}
					}
					if (file.exists()) {
						
						splayer = new SpeexPlayer(filePath + fileName);
						splayer.startPlay();
					}
				}

			} catch (Exception e) {
				System.out.println("发送GET请求出现异常！" + e);
				e.printStackTrace();
			}
			// 使用finally块来关闭输入流
			finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	// 发送语音包给其他用户
	private void sendUserSpeakPacket(String msg) {
		// Notifies once, then clears the listener so later upload results for it are dropped.
		if (this.listener!=null) {
			this.listener.speakchatUploadSuccess(msg);
			this.listener = null;
		}

	}

	// 获取发送之前的文件名
	private String formatUrlGetFilename(String fromUrl) {

		// Splits on '/' and returns the last piece; split drops trailing empty pieces, so
		// x/y/z.spx gives z.spx, x/y/ gives y, and null or a string with no slash gives an empty
		// string.
		if (fromUrl != null) {
			String tempStrings[] = fromUrl.split("/");
			int lenString = tempStrings.length;
			if (lenString > 1) {
				return tempStrings[tempStrings.length - 1];
			}
		}

		return "";
	}

}
