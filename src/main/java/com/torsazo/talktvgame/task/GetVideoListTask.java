/*
 * Fetches one page of a program's episode list from the server, fills a caller-supplied
 * ProgramData with program details and episodes, and tags episodes that have local download
 * records with a cache state. doInBackground unpacks its arguments, stores the Context and
 * ProgramData in fields, builds the JSON request with generateRequest, sends it through
 * NetUtil.execute and passes the reply to parse. parse builds the episodes and calls process,
 * which reads those two fields, so parse only works after doInBackground has set them. The string
 * parse returns becomes the integer result code.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;

import com.torsazo.offlinecachelibrary.entity.DownloadInfoState;
import com.torsazo.offlinelibrary.dao.AccessDownload;
import com.torsazo.offlinelibrary.entity.DownloadInfo;
import com.torsazo.talktvgame.entity.CacheInfo;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.NetPlayData;
import com.torsazo.talktvgame.entity.ProgramData;
import com.torsazo.talktvgame.entity.ProgramEpisode;
import com.torsazo.talktvgame.entity.ProgramVideoData;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVideoListTask extends BaseTask<ProgramData> {

	/**
	 * Set by doInBackground and read by process to open the download database; it stays null until
	 * doInBackground runs.
	 */
	private Context context;
	/**
	 * The ProgramData being filled: doInBackground sets it, parse fills it, and process uses its
	 * programId to look up download records.
	 */
	private ProgramData program;

	public GetVideoListTask(NetConnectionListener listener, String method,
			boolean isLoadMore) {
		super(listener, method, isLoadMore);
	}

	@Override
	public String generateRequest(Object... args) {
		JSONObject request = new JSONObject();
		try {
			request.put("method", method);
			request.put("version", "2.3.0");
			request.put("client", Constants.SOURCE_ANDROID);
			request.put("jsession", UserInfo.getCurretnUser().jsession);
			// Arguments must be boxed in this order: Long programId, Long labelId, Integer first,
			// Integer count. Passing an Integer where a Long is cast throws ClassCastException.
			long programId = (Long) args[0];
			long labelId =  (Long) args[1];
			int first = (Integer) args[2];
			int count = (Integer) args[3];

			request.put("programId", programId);
			// A labelId of 0 means no label filter, so the key is left out; in the same way a
			// userId of 0 leaves userId out below.
			if (labelId != 0) {
				request.put("labelId", labelId);
			}
			request.put("first", first);
			request.put("count", count);

			if (0 != UserInfo.getCurretnUser().userId) {
				request.put("userId", UserInfo.getCurretnUser().userId);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A null request makes doInBackground return code 0 without any network call.
			return null;
		}
		return request.toString();
	}

	@Override
	public String parse(ProgramData data, String json) {
		String errMsg = "parseErr";
		try {
			JSONObject rootObj = new JSONObject(json);
			// Starts at 1, so a reply with none of the three code keys counts as a failure. It
			// then returns optString("msg"), which is empty if msg is absent, and doInBackground
			// reports code 4.
			int errCode = 1;
			if (rootObj.has("code")) {
				errCode = rootObj.optInt("code");
			} else if (rootObj.has("errcode")) {
				errCode = rootObj.optInt("errcode");
			} else if (rootObj.has("errorCode")) {
				errCode = rootObj.optInt("errorCode");
			}
			// The session token is refreshed from any reply that carries one, before the error
			// code is checked, so failed calls update it too.
			if(rootObj.has("jsession")){
				UserInfo.getCurretnUser().jsession = rootObj.optString("jsession");
			}
			if (errCode == 0) {
				JSONObject content = rootObj.optJSONObject("content");
				// optInt gives 0 when isChased is missing, so only an explicit 1 sets true.
				if (content.optInt("isChased") == 1) {
					data.isChased = true;
				} else {
					data.isChased = false;
				}
				JSONObject program = content.optJSONObject("program");
				if (program != null) {
					data.name = program.optString("pname");
					data.topicId = program.optLong("topicId");
					data.pic = program.optString("picV");
					data.picH = program.optString("picH");
					data.shortIntro = program.optString("intro");
				}
				// When videoList is absent, data.videoData keeps whatever it held before.
				if (content.has("videoList")) {
					JSONArray array = content.optJSONArray("videoList");
					int count = array.length();
					ProgramVideoData vdata = null;
					ArrayList<ProgramEpisode> jishuDatas = new ArrayList<ProgramEpisode>();
					for (int i = 0; i < count; i++) {
						JSONObject temp = array.optJSONObject(i);
						ProgramEpisode jishuData = new ProgramEpisode();
						jishuData.id = temp.optInt("id");
						jishuData.name = temp.optString("name");
						if (temp.has("play")) {
							JSONArray playListJSON = temp
									.optJSONArray("play");
							int size = playListJSON.length();
							// An episode with an empty play array gets no play list assigned here.
							if (size != 0) {
								ArrayList<NetPlayData> netPlayDatas = new ArrayList<NetPlayData>();
								for (int j = 0; j < size; j++) {
									NetPlayData netPlayData = new NetPlayData();
									JSONObject playItem = playListJSON
											.optJSONObject(j);
									netPlayData.name = playItem
											.optString("name");
									netPlayData.pic = playItem.optString("pic");
									netPlayData.url = playItem.optString("url");
									netPlayData.videoPathN = playItem
											.optString("video");
									netPlayData.videoPathH = playItem
											.optString("videoPathHigh");
									netPlayData.videoPathS = playItem
											.optString("videoPathSuper");
									// Each play entry gets type 2 and the episode's name as its
									// title.
									netPlayData.playType = 2;
									netPlayData.title = jishuData.name;
									netPlayDatas.add(netPlayData);
								}
								jishuData.netPlayDatas = netPlayDatas;
							}
						}

						jishuDatas.add(jishuData);
					}
					// Runs before the list is wrapped, so the cache states are already set on the
					// episodes that go into videoData.
					process(jishuDatas);
					//检测缓存状态
					data.videoData = new ArrayList<ProgramVideoData>();
					// All episodes of the page go into a single ProgramVideoData inside a new
					// videoData list, which replaces the earlier one.
					vdata = new ProgramVideoData();
					vdata.jishus = jishuDatas;
					data.videoData.add(vdata);
				}
				// null signals success; a JSONException thrown anywhere above skips this line and
				// leaves "parseErr".
				errMsg = null;
			} else {
				errMsg = rootObj.optString("msg");
			}
		} catch (JSONException e) {
		}

		return errMsg;
	}
	
	// Marks episodes that have a local download record with their cache state
	private void process(ArrayList<ProgramEpisode> episodeList) {
		// Download records are queried by the programId stored on the program field, not by the
		// programId argument sent in the request.
		AccessDownload access = AccessDownload.getInstance(context);
		List<DownloadInfo> downloads = access.queryProgramSubByProgramId(program.programId);
		// With no episodes, the download records are not scanned at all.
		if(episodeList.size() > 0) {
			for(DownloadInfo info : downloads) {
				int start = 0;
				int end = episodeList.size() - 1;
				int index = -1;
				CacheInfo cacheInfo = new CacheInfo();
				// DOWNLOADED maps to cache state 2 and every other listed state to cache state 0.
				// Other states leave the episode untouched. If two records match one episode, the
				// later record's CacheInfo replaces the earlier one.
				switch (info.state) {
				case DownloadInfoState.WAITTING:
				case DownloadInfoState.DOWNLOADING:
				case DownloadInfoState.PAUSE:
				case DownloadInfoState.ERROR:
				case DownloadInfoState.PARSE_ERROR:
					// Example: a PAUSE record whose subProgramId is 12 marks the episode with id
					// 12 as state 0; if no episode has id 12, the record is skipped.
					index = findEpisodeIndex(episodeList, info.subProgramId, start, end);
					cacheInfo.state = 0;
					if (index >= 0) {
						episodeList.get(index).cacheInfo = cacheInfo;
					}
					break;
				case DownloadInfoState.DOWNLOADED:
					index = findEpisodeIndex(episodeList, info.subProgramId, start, end);
					cacheInfo.state = 2;
					if (index >= 0) {
						episodeList.get(index).cacheInfo = cacheInfo;
					}
					break;
				default:
					break;
				}
			}
		}
		
	}
	
	// Linear scan by episode id; returns -1 when not found
	private int findEpisodeIndex(ArrayList<ProgramEpisode> list, int subId, int start, int end) {
		// Returns the first match, so with duplicate ids only the earliest episode can be found.
		int index = -1;
		int length = list.size();
		for(int i=0; i<length; i++) {
			int id = list.get(i).id;
			if(id == subId) {
				return i;
			}
		}
		return index;
	}

	@Override
	protected Integer doInBackground(Object... args) {
		int code;
		// Arguments: [0] Context, [1] ProgramData to fill, [2] Long programId, [3] Long labelId,
		// [4] Integer first, [5] Integer count.
		context = (Context) args[0];
		long programId = (Long) args[2];
		program = (ProgramData) args[1];
		long labelId = (Long) args[3];
		int first = (Integer) args[4];
		int count = (Integer) args[5];
		String requestData = generateRequest(programId,labelId,first,count);
		if (null != requestData) {
			String returnValue = NetUtil.execute(context, requestData, null);
			// Result codes: 0 request could not be built, 3 no reply, 2 success, 1 reply could not
			// be parsed, 4 server error whose message is kept in errMsg.
			if (null == returnValue) {
				code = 3;
			} else {
				String errMsg = parse(program, returnValue);
				if (null == errMsg) {
					// 解析返回值为null时，default
					code = 2;
				} else if ("parseErr".equals(errMsg)) {
					code = 1;
				} else {
					code = 4;
					this.errMsg = errMsg;
				}
			}
		} else {
			code = 0;
		}
		return code;
	}
}
