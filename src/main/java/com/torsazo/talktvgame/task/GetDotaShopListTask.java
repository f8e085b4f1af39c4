/*
 * Loads the shop list, each shop with its heroes, for one type id and replaces the caller's list
 * with it. doInBackground asks the network when CommonUtils reports a connection, falls back to
 * the disk cache, and parses whichever text it ends up with. parse collects every shop into a
 * separate list and swaps it into data after the reply has been read. A reply with a failing code
 * or a JSONException therefore leaves data as it was.
 */
package com.torsazo.talktvgame.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.HeroData;
import com.torsazo.talktvgame.entity.HerosAttributeData;
import com.torsazo.talktvgame.net.NetConnectionListener;
import com.torsazo.talktvgame.net.NetUtil;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.DiskCacheUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies that parse are cached on disk under method + "_" + columId. The cache is read when
 * there is no network or the reply is empty.
 */
public class GetDotaShopListTask extends BaseTask<ArrayList<HerosAttributeData>> {
	
	/**
	 * Filled from params[0] by each doInBackground call and read only inside that method.
	 */
	private Context context;
	
	public GetDotaShopListTask(
			NetConnectionListener connListener, String method) {
		super(connListener, method);
	}

	@Override
	public String generateRequest(Object... data) {
		JSONObject holder = new JSONObject();
		try {
			holder.put("method", method);
			holder.put("version", "2.6.0");
			holder.put("client", Constants.SOURCE_ANDROID);
			// data[0] is the columId from doInBackground. It is put in uncast, so its own type
			// decides how it is written to the JSON.
			holder.put("type", data[0]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return holder.toString();
	}

	@Override
	public String parse(ArrayList<HerosAttributeData> data, String json) {
		Log.e("View", json);
		String ret = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			int code = jsonObj.optInt("code", -1);
			if (code == 0) {
				// Shops are collected here, not in data, so data changes only after the loop has
				// run over the whole reply.
				ArrayList<HerosAttributeData> datas = new ArrayList<HerosAttributeData>();
				JSONObject content = jsonObj.optJSONObject("content");
				JSONArray shops = content.optJSONArray("shop");
				if(shops != null){
					for(int i = 0; i < shops.length(); i++){
						JSONObject shop = shops.optJSONObject(i);
						HerosAttributeData attributeData = new HerosAttributeData();
						attributeData.id = shop.optInt("id");
						attributeData.name = shop.optString("name");
						attributeData.icon = shop.optString("icon");
						JSONArray jheros = shop.optJSONArray("hero");
						if(jheros != null){
							ArrayList<HeroData> heros = new ArrayList<HeroData>();
							for(int j = 0; j< jheros.length(); j++){
								JSONObject jhero = jheros.optJSONObject(j);
								HeroData hero = new HeroData();
								hero.id = jhero.optInt("id");
								hero.name = jhero.optString("name");
								hero.picIcon = jhero.optString("picIcon");
								heros.add(hero);
							}
							// A shop without a "hero" array keeps the default value of heros.
							attributeData.heros = heros;
						}
						datas.add(attributeData);
					}
				}
				// data is replaced rather than added to, so running the task twice with the same
				// list leaves one copy of the shops.
				data.clear();
				data.addAll(datas);
			} else {
				ret = jsonObj.optString("msg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ret = "parseErr";
		}
		return ret;
	}

	@Override
	protected Integer doInBackground(Object... params) {
		int ret;
		context = (Context) params[0];
		// params must be Context, Integer columId, then the list. columId also forms the cache
		// key, e.g. columId 3 gives the key method + "_3".
		int columId = (Integer) params[1];
		ArrayList<HerosAttributeData> object = (ArrayList<HerosAttributeData>) params[2];
		
		String req = generateRequest(columId);
		// A null request ends with code 0 before any network or cache access.
		if (req == null) {
            return 0;
		}
		
		String apiRet;
		String jsonStr = null;
		
        boolean isNetworkAvailable = CommonUtils.isNetworkConnected(context);
        if (isNetworkAvailable) {
            jsonStr = NetUtil.execute(context, req, null);
        }
        
        // 无网络或请求失败时读取缓存
        if (!isNetworkAvailable || TextUtils.isEmpty(jsonStr)) {
            jsonStr = DiskCacheUtil.load(context, method + "_"
                    + String.valueOf(columId));
        }

        // 3 means neither the network nor the cache gave any text, e.g. offline with nothing saved
        // for this key.
        if (TextUtils.isEmpty(jsonStr)) {
            ret = 3;
        } else {
            apiRet = parse(object, jsonStr);
            // Only a reply that parsed is cached. If the network was up but the reply was empty,
            // the cached copy just loaded is written back.
            if (isNetworkAvailable && apiRet == null) {
                DiskCacheUtil.save(context, method + "_" + String.valueOf(columId),
                        jsonStr);
            }
            // Cached text is parsed like a live reply, so an offline run that finds a readable
            // cached copy still ends with 2.
            if (apiRet == null) {
                ret = 2;
            } else if ("parseErr".equals(apiRet)) {
                ret = 1;
            } else {
                errMsg = apiRet;
                ret = 4;
            }
        }
		return ret;
	}

}
