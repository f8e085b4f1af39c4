package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the app's own JSON server, which cannot be had. Not the real server: a small
 * replacement written from the app's tasks. It answers HTTP POSTs of the request JSON on /api with
 * {code, msg, content}, keeps its state in memory (seeded from stubs/server/data.json) and changes
 * it on create/join/quit/delete requests, so that later answers show the change.
 * Start it by itself with: java standin.StandInServer PORT
 */
public class StandInServer implements HttpHandler {

	public static final String DATA = "stubs/server/data.json";

	private HttpServer server;
	private JSONObject data;

	/** An answer with a code other than 0: the app shows its msg. */
	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("stand-in server on port " + args[0]);
	}

	public static StandInServer start(int port) throws IOException {
		StandInServer s = new StandInServer();
		try {
			s.data = new JSONObject(new String(read(new FileInputStream(DATA)), "UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.server.createContext("/", s);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	public void handle(HttpExchange ex) throws IOException {
		byte[] body;
		try {
			body = answer(new String(read(ex.getRequestBody()), "UTF-8")).getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			ex.sendResponseHeaders(200, body.length);
		} catch (JSONException e) {
			body = "not json".getBytes("UTF-8");
			ex.sendResponseHeaders(400, body.length);
		}
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** One request JSON in, its answer out. */
	public synchronized String answer(String request) throws JSONException {
		JSONObject req = new JSONObject(request);
		JSONObject reply = new JSONObject();
		try {
			JSONObject content = call(req.optString("method"), req);
			reply.put("code", 0).put("msg", "");
			if (content != null) {
				reply.put("content", content);
			}
		} catch (Refusal r) {
			reply.put("code", r.code).put("msg", r.getMessage());
		}
		return reply.toString();
	}

	JSONObject call(String m, JSONObject req) throws JSONException, Refusal {
		if ("findStage".equals(m)) {
			return new JSONObject().put("stage", data.getJSONArray("stages"));
		} else if ("joinToKnow".equals(m)) {
			JSONArray msg = new JSONArray();
			JSONArray rules = data.getJSONArray("rules");
			for (int i = 0; i < rules.length(); i++) {
				msg.put(new JSONObject().put("content", rules.getString(i)));
			}
			return new JSONObject().put("msg", msg);
		} else if ("joinTeam".equals(m)) {
			JSONObject player = player(req.optInt("playerId"));
			JSONObject team = team(req.optInt("teamId"));
			if (player.optInt("teamId") != 0) {
				throw new Refusal(2, "已有战队");
			}
			message(leader(team), 1, player, team, player.optString("nickName") + "申请加入战队");
			return null;
		} else if ("invitePlayer".equals(m)) {
			JSONObject team = team(req.optInt("teamId"));
			if (team.optInt("createBy") != req.optInt("playerId")) {
				throw new Refusal(2, "只有队长可以邀请");
			}
			JSONObject other = player(req.optInt("otherPlayerId"));
			message(other, 2, other, team, team.optString("name") + "邀请你加入战队");
			return null;
		} else if ("agreeJoinTeam".equals(m)) {
			JSONObject message = find(data.getJSONArray("messages"), req.optInt("id"), "消息不存在");
			message.put("approve", req.optInt("status"));
			if (req.optInt("status") == 1) {
				JSONObject player = player(message.optInt("playerId"));
				if (player.optInt("teamId") != 0) {
					throw new Refusal(2, "已有战队");
				}
				player.put("teamId", team(message.optInt("teamId")).optInt("id"));
			}
			return null;
		} else if ("quitTeam".equals(m)) {
			JSONObject team = team(req.optInt("teamId"));
			JSONObject player = player(req.optInt("playerId"));
			if (player.optInt("teamId") != team.optInt("id")) {
				throw new Refusal(2, "不是该战队队员");
			}
			boolean kick = req.has("teamLeaderId");
			if (kick && team.optInt("createBy") != req.optInt("teamLeaderId")) {
				throw new Refusal(2, "只有队长可以删除队员");
			}
			player.put("teamId", 0);
			if (kick) {
				message(player, 5, player, team, "你已被移出" + team.optString("name"));
			} else {
				message(leader(team), 3, player, team, player.optString("nickName") + "退出了战队");
			}
			return null;
		} else if ("disbandTeam".equals(m)) {
			JSONObject team = team(req.optInt("teamId"));
			if (team.optInt("createBy") != req.optInt("playerId")) {
				throw new Refusal(2, "只有队长可以解散战队");
			}
			JSONArray players = data.getJSONArray("players");
			for (int i = 0; i < players.length(); i++) {
				JSONObject p = players.getJSONObject(i);
				if (p.optInt("teamId") == team.optInt("id")) {
					p.put("teamId", 0);
					message(p, 4, p, team, team.optString("name") + "已解散");
				}
			}
			remove(data.getJSONArray("teams"), team.optInt("id"));
			return null;
		} else if ("deleteMessage".equals(m)) {
			int count = 0;
			for (String id : req.optString("messageIds").split(",")) {
				if (id.trim().length() > 0
						&& remove(data.getJSONArray("messages"), Integer.parseInt(id.trim()))) {
					count++;
				}
			}
			return new JSONObject().put("count", count);
		} else if ("uploadPushInfo".equals(m)) {
			data.getJSONArray("pushes").put(req);
			return null;
		} else if ("playVideo".equals(m)) {
			JSONObject plays = data.getJSONObject("plays");
			String id = String.valueOf(req.optLong("programId"));
			plays.put(id, plays.optInt(id) + 1);
			return null;
		}
		throw new Refusal(1, "unknown method " + m);
	}

	JSONObject player(int id) throws JSONException, Refusal {
		return find(data.getJSONArray("players"), id, "队员不存在");
	}

	JSONObject team(int id) throws JSONException, Refusal {
		return find(data.getJSONArray("teams"), id, "战队不存在");
	}

	JSONObject leader(JSONObject team) throws JSONException, Refusal {
		return player(team.optInt("createBy"));
	}

	/** A message to the user of player {@code to}, about {@code player} and {@code team}. */
	void message(JSONObject to, int type, JSONObject player, JSONObject team, String content)
			throws JSONException {
		boolean aboutPlayer = type == 1 || type == 3;
		JSONArray messages = data.getJSONArray("messages");
		messages.put(new JSONObject().put("id", nextId(messages)).put("type", type)
				.put("approve", type == 1 || type == 2 ? -1 : 1).put("content", content)
				.put("toUserId", to.optInt("userId")).put("playerId", player.optInt("id"))
				.put("teamId", team.optInt("id")).put("matchId", team.optInt("matchId"))
				.put("goodAt", player.optString("goodAt"))
				.put("matchStage", stageName(aboutPlayer ? player.optInt("matchStageId")
						: team.optInt("matchStageId")))
				.put("name", aboutPlayer ? player.optString("nickName") : team.optString("name"))
				.put("icon", aboutPlayer ? player.optString("picIcon") : team.optString("picIcon"))
				.put("messageTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
	}

	String stageName(int id) throws JSONException {
		JSONArray stages = data.getJSONArray("stages");
		for (int i = 0; i < stages.length(); i++) {
			if (stages.getJSONObject(i).optInt("id") == id) {
				return stages.getJSONObject(i).optString("value");
			}
		}
		return "";
	}

	static JSONObject find(JSONArray array, int id, String missing) throws JSONException, Refusal {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optInt("id") == id) {
				return array.getJSONObject(i);
			}
		}
		throw new Refusal(2, missing);
	}

	static boolean remove(JSONArray array, int id) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optInt("id") == id) {
				array.remove(i);
				return true;
			}
		}
		return false;
	}

	static int nextId(JSONArray array) throws JSONException {
		int max = 0;
		for (int i = 0; i < array.length(); i++) {
			max = Math.max(max, array.getJSONObject(i).optInt("id"));
		}
		return max + 1;
	}
}
