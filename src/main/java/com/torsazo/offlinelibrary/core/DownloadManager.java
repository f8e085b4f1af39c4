/*
 * Runs offline downloads of either an HLS playlist with its segments or a single mp4 file, each on
 * a background thread, and turns the outcomes into database updates and broadcast Intents. An HLS
 * job runs in stages: downloadM3u8File fetches the initial playlist, the handler parses it on
 * DOWNLOAD_M3U8FILE_OVER, and then it either fetches again or calls downSegs, which starts a
 * thread that downloads segments in order from segStep and breakPoint. All state is static and
 * shared: currentDownloadInfo is the one active job, and download_pause and download_delete are
 * polled by the segment loop. getInstance must run first, because it sets the context and
 * AccessDownload that the handler uses.
 */
package com.torsazo.offlinelibrary.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinecachelibrary.entity.SegInfo;

import java.io.File;

public class DownloadManager {
	private static final String TAG = "DownloadManager";

	/**
	 * Lets getInstance build a single instance; its constructor fills the static context and
	 * accessDownload.
	 */
	static DownloadManager downloadManager;
	private static Context context;
	private static AccessDownload accessDownload;

	/**
	 * One thread of each kind is tracked, and starting a new one interrupts the previous one
	 * before replacing the reference.
	 */
	private static DownloadM3U8FileThread downloadM3u8Thread;
	private static DownloadMp4FileThread downloadMp4Thread;
	private static DownloadSegThread downloadSegThread;

	/**
	 * Intent extra keys; the int under extra_progress is 100 on completion, the stored percent on
	 * pause or error, and the raw arg1 of a progress message on refresh.
	 */
	public static final String extra_loadinfo = "loadinfo";
	public static final String extra_progress = "progress";

	public static final String ACTION_DOWNLOAD_REFRESH = "com.torsazo.offlinecache.progressrefresh";

	public static final String ACTION_DOWNLOAD_COMPLETE = "com.torsazo.offlinecache.complete";
	public static final String ACTION_DOWNLOAD_PAUSE = "com.torsazo.offlinecache.pause";
	public static final String ACTION_DOWNLOAD_ERROR = "com.torsazo.offlinecache.error";
	public static final String ACTION_DOWNLOAD_ERROR_RETURY = "com.torsazo.offlinecache.errorRetury";	//出错重试
	public static final String ACTION_DOWNLOAD_PARSE_ERROR = "com.torsazo.offlinecache.parseError";

	/**
	 * Message codes that downloadHandler switches on.
	 */
	public static final int DOWNLOAD_PROGRESS = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_PAUSE = 3;
	public static final int DOWNLOAD_ERROR = 4;

	public static final int DOWNLOAD_MP4_COMPLETE = 5;
	public static final int DOWNLOAD_MP4_ERROR = 6;
	public static final int DOWNLOAD_MP4_PROGRESS = 7;

	public static final int DOWNLOAD_M3U8FILE_OVER = 8; 
	/**
	 * Codes 9, 10, 11, 13 and 14 also serve as result values of DownloadUtils.downloadVideo and
	 * downloadMp4Data; the handler has no case for them.
	 */
	public static final int DOWNLOAD_SEG_OK = 9;
	public static final int DOWNLOAD_SEG_FAIL = 10;
	public static final int DOWNLOAD_SEG_STOP = 11; 
	public static final int DOWNLOAD_PARSESEG_ERROR =12; 	//解析片失败

	public static final int DOWNLOAD_SEG_SOCKETTIMEOUT = 13;
	public static final int DOWNLOAD_SEG_PAUSE = 14;

	/**
	 * These hold the last percent broadcast for mp4 and segment jobs and are seeded from the
	 * stored progress when a job starts, so a percent is reported only when it rises.
	 */
	public static int mp4LastPercent = 0;
	private static int lastPercent = 0;


	/**
	 * The handler reads this for progress, pause and error messages, and every terminal message
	 * sets it to null.
	 */
	public static DownloadInfo currentDownloadInfo;

	/**
	 * Synchronized lazy creation; the context passed on any later call is ignored.
	 */
	public static synchronized DownloadManager getInstance(Context context) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(context);
		}
		return downloadManager;
	}

	private DownloadManager(Context paramContext) {
		context = paramContext;
		accessDownload = new AccessDownload(context);
	}

	/**
	 * Makes downloadInfo the current job and seeds mp4LastPercent from its stored progress, then
	 * replaces any running mp4 thread.
	 */
	public void downloadMp4File(DownloadInfo downloadInfo) {
		if (downloadInfo != null) {
			currentDownloadInfo = downloadInfo;
			mp4LastPercent = currentDownloadInfo.progress;
		}
		if (downloadMp4Thread != null) {
			downloadMp4Thread.interrupt(); 
			downloadMp4Thread = null;
		}
		downloadMp4Thread = new DownloadMp4FileThread(downloadInfo);
		downloadMp4Thread.start();
	}

	/**
	 * The handler calls this again after a true parse result; currentDownloadInfo is then reused
	 * and lastPercent is reset to its progress.
	 */
	public static void downloadM3u8File(DownloadInfo downloadInfo) {
		if (downloadInfo != null) {
			currentDownloadInfo = downloadInfo;
			lastPercent = currentDownloadInfo.progress;
		}
		if (downloadM3u8Thread != null) { 
			downloadM3u8Thread.interrupt();
			downloadM3u8Thread = null;
		}
		downloadM3u8Thread = new DownloadM3U8FileThread(downloadInfo); 
		downloadM3u8Thread.start();
	}

	/**
	 * Runs on the handler thread after the playlist fetch: it reloads the saved info, parses the
	 * segment list into segInfos, restores the resume position, saves the info file and starts a
	 * fresh segment thread.
	 */
	public static void downSegs() {
		readLocalInfoFile(currentDownloadInfo);
		DownloadInfo tempDownloadInfo =currentDownloadInfo;
		parseM3u8FileSegs();
		currentDownloadInfo.breakPoint = tempDownloadInfo.breakPoint;
		currentDownloadInfo.segStep = tempDownloadInfo.segStep;
		currentDownloadInfo.segCount =tempDownloadInfo.segCount;
		// A saved segCount of zero is replaced by the parsed list size, so the progress percent
		// has a nonzero divisor whenever segments exist.
		if (tempDownloadInfo.segCount == 0) {
			if (currentDownloadInfo.segInfos != null) {
				currentDownloadInfo.segCount = currentDownloadInfo.segInfos.size();
			}
		}
		// Pushes the saved byte offset into the segment at segStep so that segment resumes
		// mid-file. For example, breakPoint 4096 and segStep 7 set segInfos.get(7).breakPoint to
		// 4096; the checks skip this when the list is null or no longer than segStep.
		if (currentDownloadInfo.breakPoint != 0 &&
				currentDownloadInfo.segInfos != null &&
				currentDownloadInfo.segInfos.size() > currentDownloadInfo.segStep &&
				currentDownloadInfo.segInfos.get(currentDownloadInfo.segStep) != null) {
			currentDownloadInfo.segInfos.get(currentDownloadInfo.segStep).breakPoint = currentDownloadInfo.breakPoint;
		}

		// Saves the restored position before the thread starts.
		DownloadUtils.updateDownloadInfoFile(currentDownloadInfo);

		if (downloadSegThread != null) {
			downloadSegThread.interrupt();
			downloadSegThread = null;
		}
		downloadSegThread = new DownloadSegThread(currentDownloadInfo);
		downloadSegThread.start();

	}

	private static  void readLocalInfoFile(DownloadInfo downloadInfo) {
		DownloadUtils.readLocalInfoData(downloadInfo);
	}

	private static void updateLocalFile(DownloadInfo downloadInfo) {
		DownloadUtils.updateDownloadInfoFile(downloadInfo);
	}

	private static void parseM3u8FileSegs() {
		FileParserUtils.parseM3u8Segs(currentDownloadInfo);
	}
	private static void createLocalM3u8File(DownloadInfo downloadInfo) {
		DownloadUtils.createLocalM3U8File(downloadInfo);
	}

	/**
	 * The segment loop polls these flags before each attempt, and progress messages are ignored
	 * while download_pause is set; nothing in this class sets either one back to false.
	 */
	public static boolean download_pause = false;
	public static boolean download_delete = false;

	/**
	 * Raises the pause flag and interrupts all three threads; the segment loop sees the flag on
	 * its next attempt, saves breakPoint and posts DOWNLOAD_PAUSE.
	 */
	public static void stop() {
		download_pause = true;
		if (downloadSegThread != null) {
			downloadSegThread.interrupt();
			downloadSegThread = null;
		}
		if (downloadM3u8Thread != null) {
			downloadM3u8Thread.interrupt();
			downloadM3u8Thread = null;
		}
		if (downloadMp4Thread != null) {
			downloadMp4Thread.interrupt();
			downloadMp4Thread = null;
		}
		Log.e("DownloadManager", "downloadManager stop");
	}

	/**
	 * Like stop, but it raises download_delete, which makes the segment loop leave its attempt
	 * loop without saving the position.
	 */
	public static void  deleteDownloadingFile() {
		download_delete = true;
		if (downloadSegThread != null) {
			downloadSegThread.interrupt();  
			downloadSegThread = null;
		}
		if (downloadM3u8Thread != null) {
			downloadM3u8Thread.interrupt();
			downloadM3u8Thread = null;
		}  
		if (downloadMp4Thread != null) {
			downloadMp4Thread.interrupt();
			downloadMp4Thread = null;
		}
		Log.e("DownloadManager", "downloadManager delelte");
	}

	/**
	 * On true the handler fetches the playlist again; on false it moves on to segments.
	 */
	public static boolean parseM3u8(DownloadInfo downloadInfo) {
		boolean result = FileParserUtils.parseM3u8(downloadInfo);
		return result;
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that initialises
	 * this class, and every case below runs there, one at a time.
	 */
	public static Handler downloadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DOWNLOAD_PROGRESS:
				int p = msg.arg1;
				int seg = msg.arg2;
				if (context != null && !download_pause) {
					int percent = 0;
					// Percent is the finished segments plus arg1 over arg2 of the current segment,
					// all divided by segCount. For example, segStep 3, segCount 10, arg1 50 and
					// arg2 200 give 30 + 2.5, which is cast to 32. An arg2 of -1 counts whole
					// segments only, and if the computation throws, percent stays 0 and nothing is
					// sent.
					try {
						if (seg == -1) {
							percent = (int)(currentDownloadInfo.segStep * 100.0/currentDownloadInfo.segCount);
						}else {
							percent = (int)(currentDownloadInfo.segStep * 100.0/currentDownloadInfo.segCount +
									p * 100.0/(currentDownloadInfo.segCount * (double) seg));
						}
					} catch (Exception e) {
					}
					// Only rises below 100 are stored and broadcast; 100 comes only from the
					// completion messages.
					if (percent > lastPercent && percent < 100) {
						lastPercent = percent;
						currentDownloadInfo.progress = percent;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_REFRESH);
						intent.putExtra(extra_progress, p);
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				}
				break;
			case DOWNLOAD_COMPLETE:
				Log.e(TAG, "DOWNLOAD_COMPLETE");
				// Takes the job from msg.obj, marks it downloaded at 100, and points fileLocation
				// at the local playlist before saving and broadcasting.
				DownloadInfo downInfo = (DownloadInfo) msg.obj;
				downInfo.state = DownloadInfoState.DOWNLOADED;
				int programId = downInfo.programId;
				int subProgramId = downInfo.subProgramId;
				StringBuilder FileDir = new StringBuilder();
				FileDir.append(programId).append("_").append(subProgramId);
				String m3u8File = FileDir.toString();
				// Playback URL points at a local server; the folder is programId and subProgramId
				// joined with "_".
				String locationurl = "http://localhost:38348/TVFan/cache" + File.separator
						+ m3u8File + File.separator + "localgame.m3u8";
				downInfo.fileLocation = locationurl;
				downInfo.progress = 100;
				if (accessDownload != null) {
					accessDownload.updateDownloadInfoStateAndProgress(downInfo);
				}
				if (context != null) {
					Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
					intent.putExtra(extra_progress, 100);
					intent.putExtra(extra_loadinfo, downInfo);
					context.sendBroadcast(intent);
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_PAUSE:
				if (context != null) {
					if (currentDownloadInfo != null) {
						// A pause keeps the progress and stores state PAUSE.
						currentDownloadInfo.state = DownloadInfoState.PAUSE;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_PAUSE);
						intent.putExtra(extra_progress, currentDownloadInfo.progress);
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_ERROR:
				if (context != null) {
					if (currentDownloadInfo != null) {
						// A download failure is stored as WAITTING rather than ERROR, while the
						// broadcast still uses the error action.
						currentDownloadInfo.state = DownloadInfoState.WAITTING;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
						intent.putExtra(extra_progress, currentDownloadInfo.progress);
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_M3U8FILE_OVER:
				Log.e(TAG, "DOWNLOAD_M3U8FILE_OVER");
				// A true result clears isDownloadedInitM3u8 and saves it, so the restarted fetch
				// thread downloads the playlist again instead of reusing the saved one.
				boolean parseDone = parseM3u8(currentDownloadInfo);
				if (parseDone) {
					currentDownloadInfo.isDownloadedInitM3u8 = false;
					updateLocalFile(currentDownloadInfo);
					downloadM3u8File(currentDownloadInfo);
				}else {
					downSegs();
				}
				break;
			case DOWNLOAD_PARSESEG_ERROR:
				Log.e(TAG, "DOWNLOAD_PARSESEG_ERROR");
				if (context != null) {
					if (currentDownloadInfo != null) {
						// Sent when the segment list is empty, this is the only case stored as
						// ERROR.
						currentDownloadInfo.state = DownloadInfoState.ERROR;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
						intent.putExtra(extra_progress, currentDownloadInfo.progress);
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_MP4_COMPLETE:
				// Like DOWNLOAD_COMPLETE, this message carries its job in msg.obj, since an earlier
				// terminal message may have cleared currentDownloadInfo.
				DownloadInfo mp4Info = (DownloadInfo) msg.obj;
				// Only progress is set here; DownloadMp4FileThread has already set the state and
				// fileLocation and saved them.
				mp4Info.progress = 100;
				if (context != null) {	
					accessDownload.updateDownloadInfoStateAndProgress(mp4Info);
					Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETE);
					intent.putExtra(extra_progress, 100);
					intent.putExtra(extra_loadinfo, mp4Info);
					context.sendBroadcast(intent);
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_MP4_ERROR:
				if (context != null) {
					if (currentDownloadInfo != null) {
						// Stored as WAITTING and broadcast as an error, like DOWNLOAD_ERROR.
						currentDownloadInfo.state = DownloadInfoState.WAITTING;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
						intent.putExtra(extra_progress, currentDownloadInfo.progress);
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				}
				currentDownloadInfo = null;
				break;
			case DOWNLOAD_MP4_PROGRESS:
				int progress = msg.arg1;
				int fileLength = msg.arg2;
				if (context != null && !download_pause) {
					// arg1 is the amount done and arg2 the total; for example, 3,000,000 of
					// 12,000,000 gives 25.
					int percent = (int)(progress * 100.0/fileLength);	
					if (percent > mp4LastPercent && percent < 100) {	
						mp4LastPercent = percent;
						currentDownloadInfo.progress = percent;
						accessDownload.updateDownloadInfoStateAndProgress(currentDownloadInfo);
						Intent intent = new Intent(ACTION_DOWNLOAD_REFRESH);
						// The extra here is the raw amount done, not the percent.
						intent.putExtra(extra_progress, progress);	
						intent.putExtra(extra_loadinfo, currentDownloadInfo);
						context.sendBroadcast(intent);
					}
				} 
				break;
			default:
				break;
			}
		};  
	};

	/**
	 * Downloads segments in list order from segStep, retrying each one until it succeeds, a flag
	 * stops it, or the retries run out, and it keeps segStep and breakPoint saved so a later
	 * downSegs resumes at the same place.
	 */
	private static class DownloadSegThread extends Thread {
		private DownloadInfo downloadInfo;
		public DownloadSegThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}
		@Override
		public void run() {
			// A null list posts nothing; an empty list runs no iterations and reaches the
			// parse-error message below.
			if (downloadInfo.segInfos != null) {
				String firDir = DownloadUtils.getFileDir(downloadInfo);
				int size = downloadInfo.segInfos.size();
				int startIndex = downloadInfo.segStep;
				boolean downComplete = false;
				for (int i = startIndex; i < size; i++) {
					SegInfo segInfo = downloadInfo.segInfos.get(i);
					segInfo.fileDir = firDir;
					segInfo.index = i;
					// segStep is set before the attempt, so a pause or failure saves the index of
					// the unfinished segment.
					downloadInfo.segStep = i;
					boolean forBreak = false; 
					int num = 0; 
					// Each pass checks delete, then pause, then makes one download attempt.
					while (true) { 
						if (download_delete) {
							forBreak = true;
							break;
						}
						// A raised pause flag is handled like a DOWNLOAD_SEG_PAUSE result: the
						// segment's offset is saved as the job's breakPoint and DOWNLOAD_PAUSE is
						// posted.
						if (download_pause) { 
							Log.e(TAG, "DOWNLOAD_SEG_PAUSE");
							forBreak = true;
							downloadInfo.breakPoint = (int)segInfo.breakPoint;
							DownloadUtils.updateDownloadInfoFile(downloadInfo);
							downComplete = false;
							downloadHandler.sendEmptyMessage(DOWNLOAD_PAUSE);
							break;
						}

						int ret = DownloadUtils.downloadVideo(segInfo, downloadHandler);
						if (ret == DOWNLOAD_SEG_OK) {
							Log.e(TAG, "segInfo " + segInfo.index + "  complete");
							// A finished segment clears both offsets so the next segment starts at
							// byte zero.
							downloadInfo.breakPoint = 0;
							segInfo.breakPoint = 0;
							DownloadUtils.updateDownloadInfoFile(downloadInfo);
							downComplete = true;
							break; 
						}
						// STOP saves the offset but posts no message.
						if (ret == DOWNLOAD_SEG_STOP) {
							forBreak = true;
							downloadInfo.breakPoint = (int)segInfo.breakPoint;
							updateLocalFile(downloadInfo);
							downComplete = false;
							break;
						}
						// Timeouts do not increment num, so they retry without limit.
						if (ret == DOWNLOAD_SEG_SOCKETTIMEOUT) {
							Log.e(TAG, "sockettimeout");
							continue;
						}
						if (ret == DOWNLOAD_SEG_PAUSE) {
							Log.e(TAG, "DOWNLOAD_SEG_PAUSE");
							forBreak = true;
							downloadInfo.breakPoint = (int)segInfo.breakPoint;
							DownloadUtils.updateDownloadInfoFile(downloadInfo);
							downComplete = false;
							downloadHandler.sendEmptyMessage(DOWNLOAD_PAUSE);
							break;
						}
						// num climbs from 0 to 3 on failures, so a segment gets four attempts, not
						// counting timeouts, before DOWNLOAD_ERROR is posted.
						if (num < 3) {
							num ++;
							continue;
						}
						Log.e(TAG, "retry three times ");
						forBreak = true;
						downloadInfo.breakPoint = (int)segInfo.breakPoint;
						DownloadUtils.updateDownloadInfoFile(downloadInfo);
						downComplete = false;
						Message msg = new Message();
						msg.what = DOWNLOAD_ERROR;
						msg.obj = downloadInfo;
						downloadHandler.sendMessage(msg);
						break;
					}
					if (forBreak) {
						Log.e(TAG, " for loop break");
						break;
					}
				}
				// Completion requires the latest attempt to have succeeded at the last index; the
				// local playlist is written before DOWNLOAD_COMPLETE is posted with the job.
				if (downComplete && downloadInfo.segStep == size - 1) {
					Log.e(TAG, "downComplete");
					createLocalM3u8File(downloadInfo);
					Message msg = new Message();
					msg.what = DOWNLOAD_COMPLETE;
					msg.obj = downloadInfo;
					downloadHandler.sendMessage(msg);
				}
				// An empty parsed list is reported as a parse failure.
				if (size == 0) {
					Message msg = new Message();
					msg.what = DOWNLOAD_PARSESEG_ERROR;
					msg.obj = downloadInfo;
					downloadHandler.sendMessage(msg);
				}
			}

		}
	}

	private static class DownloadM3U8FileThread extends Thread {
		private DownloadInfo downloadInfo;
		public DownloadM3U8FileThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}
		@Override
		public void run() {
			// Loads the saved info first, so the reuse check sees the stored flag and fetch time.
			DownloadUtils.readLocalInfoData(downloadInfo);
			boolean result = false;
			long nowTime = System.currentTimeMillis();
			// an init m3u8 file fetched within the last two hours is reused
			if (downloadInfo.isDownloadedInitM3u8 && (nowTime - downloadInfo.initUrlDownloadTime < 1000 * 60 * 60 * 2)) {
				Log.e(TAG, "init m3u8 file has downloaded");
				result = true;
			}else {
				result = DownloadUtils.downInitData(downloadInfo);
				if (result) {
					// The flag and timestamp are saved at once, so a restart inside the window
					// skips the fetch.
					downloadInfo.isDownloadedInitM3u8 = true;
					downloadInfo.initUrlDownloadTime = System.currentTimeMillis(); 
					DownloadUtils.updateDownloadInfoFile(downloadInfo);
				}
			}
			if (result) {
				downloadHandler.sendEmptyMessage(DOWNLOAD_M3U8FILE_OVER);
			}else {
				downloadHandler.sendEmptyMessage(DOWNLOAD_ERROR);
			}
		} 
	}

	/**
	 * Downloads one mp4 file in a single call that is given the handler; on success it marks the
	 * job downloaded, sets a local URL, saves it to the database and info file, and posts
	 * DOWNLOAD_MP4_COMPLETE with the job.
	 */
	private static class DownloadMp4FileThread extends Thread {
		private DownloadInfo downloadInfo;
		public DownloadMp4FileThread(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
		}
		@Override
		public void run() {
			DownloadUtils.readLocalInfoData(downloadInfo);
			int downloadMp4Result = DownloadUtils.downloadMp4Data(downloadInfo, downloadHandler);
			if (downloadMp4Result == DOWNLOAD_SEG_OK) {
				downloadInfo.state = DownloadInfoState.DOWNLOADED;
				int programId = downloadInfo.programId;
				int subProgramId = downloadInfo.subProgramId;
				StringBuilder FileDir = new StringBuilder();
				FileDir.append(programId).append("_").append(subProgramId);
				String m3u8File = FileDir.toString();
				// Uses the same local server folder as the HLS case, but ends in the media file
				// instead of the playlist.
				String locationurl = "http://localhost:38348/TVFan/cache" + File.separator
						+ m3u8File + File.separator + "game.flv";
				downloadInfo.fileLocation = locationurl;
				if (accessDownload != null) {
					accessDownload.updateDownloadInfoStateAndProgress(downloadInfo);
				}
				DownloadUtils.updateDownloadInfoFile(downloadInfo);
				downloadHandler.obtainMessage(DOWNLOAD_MP4_COMPLETE, downloadInfo).sendToTarget();
			}else if (downloadMp4Result == DOWNLOAD_SEG_FAIL) {
				DownloadUtils.updateDownloadInfoFile(downloadInfo);
				downloadHandler.sendEmptyMessage(DOWNLOAD_MP4_ERROR);
			}
		}
	}

	/**
	 * Clears the static context and database access; handler cases that check context then skip
	 * their work, and getInstance keeps returning this instance without setting them again.
	 */
	public void exit() {
		context = null;
		accessDownload = null;
	}



}
