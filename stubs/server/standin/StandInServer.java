package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's own JSON server, which cannot be had. Not the real server: a small
 * replacement written from the app's tasks. It answers HTTP POSTs of the request JSON with
 * {code, msg, content}, keeps its state in memory (seeded from stubs/server/data.json) and changes
 * it on create/join/quit/delete requests, so that later answers show the change. GET /files/...
 * serves the pictures and videos the data points at (stubs/server/files), and GET /upload/...
 * the pictures the app sent. "{base}" in the data stands for this server's own address.
 * Start it by itself with: java standin.StandInServer PORT
 */
public class StandInServer implements HttpHandler {

	public static final String HOME = "stubs/server/";

	private HttpServer server;
	private JSONObject data;
	private Map<String, byte[]> uploads = new HashMap<String, byte[]>();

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
			s.data = new JSONObject(new String(read(new FileInputStream(HOME + "data.json")),
					"UTF-8"));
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
		String base = "http://" + ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if ("GET".equals(ex.getRequestMethod())) {
			File file = new File(HOME + path);
			body = path.startsWith("/upload/") ? uploads.get(path) : null;
			if (path.startsWith("/files/") && !path.contains("..") && file.isFile()) {
				body = read(new FileInputStream(file));
				if (path.endsWith(".ts")) {
					pause(100); // a segment takes its time, as over a real network
				}
			}
			if (body == null) {
				status = 404;
				body = new byte[0];
			} else {
				String range = ex.getRequestHeaders().getFirst("Range");
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
				if (from > 0 && from <= body.length) {
					ex.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (body.length - 1) + "/" + body.length);
					byte[] rest = new byte[body.length - from];
					System.arraycopy(body, from, rest, 0, rest.length);
					body = rest;
					status = 206;
				}
				if (path.endsWith(".m3u8")) {
					body = new String(body, "UTF-8").replace("{base}", base).getBytes("UTF-8");
				}
			}
		} else {
			try {
				body = answer(new String(read(ex.getRequestBody()), "UTF-8"))
						.replace("{base}", base).getBytes("UTF-8");
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			} catch (JSONException e) {
				status = 400;
				body = new byte[0];
			}
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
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
		String key = req.optString("name");
		int first = req.optInt("first");
		int count = req.optInt("count");
		JSONObject content = new JSONObject();
		// videos and the home page
		if ("recommendDetail".equals(m)) {
			JSONArray columns = new JSONArray();
			for (JSONObject column : list("columns")) {
				if (column.optBoolean("home", true)) {
					columns.put(new JSONObject(column.toString()).put("program", items(column)));
				}
			}
			return content.put("focus", data.getJSONArray("focus")).put("column", columns);
		} else if ("columnProgramList".equals(m)) {
			JSONArray programs = new JSONArray();
			for (JSONObject item : objects(items(find(data.getJSONArray("columns"), "id",
					req.optLong("columnId"), "栏目不存在")))) {
				if (item.getInt("pcount") == 0) {
					programs.put(item);
				}
			}
			return content.put("program", programs);
		} else if ("programVideoList".equals(m)) {
			JSONObject p = find(data.getJSONArray("programs"), "programId",
					req.optLong("programId"), "节目不存在");
			JSONArray episodes = page(p.getJSONArray("episodes"), first, count);
			return content.put("isChased", 0).put("videoList", episodes).put("program",
					new JSONObject().put("pname", p.optString("pname"))
							.put("topicId", p.optLong("topicId")).put("picV", p.optString("picV"))
							.put("picH", p.optString("picH")).put("intro", p.optString("intro")));
		} else if ("playVideo".equals(m)) {
			JSONObject plays = data.getJSONObject("plays");
			String id = String.valueOf(req.optLong("programId"));
			plays.put(id, plays.optInt(id) + 1);
			return null;
		} else if ("hotSearch".equals(m)) {
			JSONArray keywords = new JSONArray();
			for (int i = 0; i < data.getJSONArray("keywords").length(); i++) {
				keywords.put(new JSONObject().put("name", data.getJSONArray("keywords").get(i)));
			}
			return content.put("keyword", keywords);
		} else if ("programSearch".equals(m)) {
			key = req.optString("keyword");
			JSONArray programs = new JSONArray();
			JSONArray subs = new JSONArray();
			for (JSONObject p : list("programs")) {
				if (p.optString("pname").contains(key)) {
					programs.put(new JSONObject().put("programId", p.getLong("programId"))
							.put("name", p.optString("pname")).put("pic", p.optString("picV")));
				}
				for (int i = 0; i < p.getJSONArray("episodes").length(); i++) {
					JSONObject e = p.getJSONArray("episodes").getJSONObject(i);
					JSONObject play = e.getJSONArray("play").getJSONObject(0);
					if (e.optString("name").contains(key)) {
						subs.put(new JSONObject().put("id", e.getInt("id"))
								.put("name", e.optString("name"))
								.put("programId", p.getLong("programId"))
								.put("programName", p.optString("pname"))
								.put("url", play.optString("url"))
								.put("video", play.optString("video")));
					}
				}
			}
			return content.put("program", page(programs, first, count)).put("sub",
					page(subs, first, count));
		} else if ("recommendAppList".equals(m)) {
			return content.put("app", page(data.getJSONArray("apps"), first, count));
		} else if ("getNpcList".equals(m)) {
			return content.put("shop", data.getJSONArray("npcShops"));
		} else if ("getDotaShopList".equals(m)) {
			JSONArray shops = data.getJSONObject("heroShops").optJSONArray(req.optString("type"));
			return content.put("shop", shops == null ? new JSONArray() : shops);
		} else if ("shakeInfoList".equals(m)) {
			return content.put("shake", page(data.getJSONArray("shakes"), first, count));
		} else if ("inputWinInfo".equals(m)) {
			find(data.getJSONArray("wins"), "id", req.optInt("winId"), "中奖信息不存在");
			if (req.optString("name").length() == 0 || req.optString("contact").length() == 0) {
				throw new Refusal(2, "请填写姓名和联系方式");
			}
			data.getJSONArray("prizeContacts").put(req);
			return null;
		} else if ("leagueList".equals(m)) {
			JSONArray leagues = new JSONArray();
			for (JSONObject league : list("leagues")) {
				if (league.optInt("gameType") == req.optInt("gameType")) {
					JSONObject l = new JSONObject(league.toString());
					l.remove("teams");
					leagues.put(l);
				}
			}
			return content.put("match", page(leagues, first, count));
		} else if ("matchTeamList".equals(m)) {
			JSONObject league = find(data.getJSONArray("leagues"), "id", req.optInt("matchId"),
					"联赛不存在");
			return content.put("zoneId", league.optInt("zoneId")).put("team",
					page(league.getJSONArray("teams"), first, count));
		}
		// matches
		if ("findStage".equals(m)) {
			return content.put("stage", data.getJSONArray("stages"));
		} else if ("joinToKnow".equals(m)) {
			JSONArray msg = new JSONArray();
			JSONArray rules = data.getJSONArray("rules");
			for (int i = 0; i < rules.length(); i++) {
				msg.put(new JSONObject().put("content", rules.getString(i)));
			}
			return content.put("msg", msg);
		} else if ("matchLive".equals(m)) {
			JSONArray live = new JSONArray();
			for (JSONObject l : list("live")) {
				JSONObject team = team(l.getInt("teamId"));
				JSONObject other = team(l.getInt("otherTeamId"));
				live.put(new JSONObject(l.toString()).put("teamName", team.optString("name"))
						.put("teamIcon", team.optString("picIcon"))
						.put("otherTeamName", other.optString("name"))
						.put("otherTeamIcon", other.optString("picIcon")));
			}
			JSONArray pre = new JSONArray();
			for (JSONObject l : list("livePre")) {
				pre.put(new JSONObject(l.toString())
						.put("teamName", team(l.getInt("teamId")).optString("name"))
						.put("otherTeamName", team(l.getInt("otherTeamId")).optString("name")));
			}
			return content.put("live", live).put("livePre", pre);
		} else if ("recentMatchResult".equals(m)) {
			JSONArray results = new JSONArray();
			for (JSONObject r : list("results")) {
				JSONObject team = team(r.getInt("teamId"));
				JSONObject other = team(r.getInt("otherTeamId"));
				if (team.optString("name").contains(key) || other.optString("name").contains(key)) {
					results.put(new JSONObject().put("id", r.getInt("id"))
							.put("matchTime", r.optString("matchTime"))
							.put("haveVedios", r.getJSONArray("videos").length() > 0)
							.put("teamId", team.getInt("id")).put("otherTeamId", other.getInt("id"))
							.put("teamName", team.optString("name"))
							.put("otherTeamName", other.optString("name"))
							.put("teamIcon", team.optString("picIcon"))
							.put("otherTeamIcon", other.optString("picIcon"))
							.put("winCount", r.optInt("winCount"))
							.put("otherWinCount", r.optInt("otherWinCount"))
							.put("winTeamId", r.optInt("winTeamId")));
				}
			}
			JSONObject match = data.getJSONObject("match");
			return content.put("matchId", match.getInt("id"))
					.put("matchName", match.optString("name"))
					.put("result", page(results, first, count));
		} else if ("matchVideoList".equals(m)) {
			JSONObject r = find(data.getJSONArray("results"), "id", req.optInt("resultId"),
					"比赛不存在");
			return content.put("matchName", data.getJSONObject("match").optString("name"))
					.put("teamName", team(r.getInt("teamId")).optString("name"))
					.put("otherTeamName", team(r.getInt("otherTeamId")).optString("name"))
					.put("video", r.getJSONArray("videos"));
		} else if ("teamStyleList".equals(m)) {
			JSONArray teams = new JSONArray();
			for (JSONObject t : list("teams")) {
				if (t.optString("name").contains(key)) {
					teams.put(new JSONObject().put("id", t.getInt("id"))
							.put("name", t.optString("name")).put("icon", t.optString("picIcon"))
							.put("teamResult", t.optString("teamResult"))
							.put("matchId", t.optInt("matchId")));
				}
			}
			JSONArray players = new JSONArray();
			for (JSONObject p : list("players")) {
				if (p.optString("nickName").contains(key)) {
					int teamId = p.optInt("teamId");
					players.put(new JSONObject().put("id", p.getInt("id"))
							.put("name", p.optString("nickName")).put("icon", p.optString("picIcon"))
							.put("goodAt", p.optString("goodAt")).put("haveTeam", teamId != 0)
							.put("teamId", teamId)
							.put("teamIcon", teamId == 0 ? "" : team(teamId).optString("picIcon")));
				}
			}
			return content.put("team", page(teams, first, count)).put("player",
					page(players, first, count));
		} else if ("findTeamOrPlayer".equals(m) || "findByStage".equals(m)) {
			boolean byStage = "findByStage".equals(m);
			String type = req.optInt("findType") == 0 ? "team" : "player";
			JSONArray stages = new JSONArray();
			for (JSONObject stage : list("stages")) {
				if (byStage && stage.getInt("id") != req.optInt("stageId")) {
					continue;
				}
				JSONArray found = new JSONArray();
				if (req.optInt("findType") == 0) {
					for (JSONObject t : list("teams")) {
						if (t.optInt("matchStageId") == stage.getInt("id")
								&& t.optString("name").contains(key)) {
							found.put(new JSONObject().put("id", t.getInt("id"))
									.put("matchId", t.optInt("matchId"))
									.put("name", t.optString("name"))
									.put("icon", t.optString("picIcon"))
									.put("lackCount", 5 - members(t.getInt("id")).length()));
						}
					}
				} else {
					for (JSONObject p : list("players")) {
						if (p.optInt("matchStageId") == stage.getInt("id")
								&& p.optString("nickName").contains(key)) {
							found.put(new JSONObject().put("id", p.getInt("id"))
									.put("matchId", data.getJSONObject("match").getInt("id"))
									.put(byStage ? "name" : "nickName", p.optString("nickName"))
									.put(byStage ? "icon" : "picIcon", p.optString("picIcon"))
									.put("goodAt", p.optString("goodAt")));
						}
					}
				}
				if (byStage) {
					return content.put(type, page(found, first, count));
				}
				if (found.length() > 0) {
					stages.put(new JSONObject(stage.toString()).put(type, page(found, first, count)));
				}
			}
			return byStage ? content.put(type, new JSONArray()) : content.put("stage", stages);
		} else if ("joinedMatchList".equals(m)) {
			JSONArray matches = new JSONArray();
			JSONObject match = data.getJSONObject("match");
			for (JSONObject p : list("players")) {
				if (p.optInt("userId") == req.optInt("userId")) {
					int teamId = p.optInt("teamId");
					matches.put(new JSONObject(match.toString()).put("playerId", p.getInt("id"))
							.put("teamId", teamId)
							.put("teamLeaderId", teamId == 0 ? 0 : team(teamId).optInt("createBy")));
				}
			}
			return content.put("match", matches);
		}
		// players, teams and messages
		if ("joinMatch".equals(m)) {
			if (req.optString("nickName").trim().length() == 0) {
				throw new Refusal(2, "请填写昵称");
			}
			JSONObject p = new JSONObject().put("teamId", 0);
			if (req.optInt("playerId") == 0) {
				p.put("id", nextId(data.getJSONArray("players")));
				data.getJSONArray("players").put(p);
			} else {
				p = player(req.optInt("playerId"));
			}
			for (String field : new String[] { "userId", "nickName", "sex", "goodAt",
					"goodAtHero", "matchStageId", "declaration", "fightingResult" }) {
				p.put(field, req.opt(field));
			}
			picture(req, p, "player");
			return content.put("playerId", p.getInt("id"));
		} else if ("createTeam".equals(m)) {
			if (req.optString("teamName").trim().length() == 0) {
				throw new Refusal(2, "请填写战队名称");
			}
			JSONObject leader = player(req.optInt("createBy"));
			JSONObject t;
			if (req.optInt("teamId") == 0) {
				if (leader.optInt("teamId") != 0) {
					throw new Refusal(2, "已有战队");
				}
				t = new JSONObject().put("id", nextId(data.getJSONArray("teams")))
						.put("createBy", leader.getInt("id")).put("teamResult", "0胜0负");
				data.getJSONArray("teams").put(t);
				leader.put("teamId", t.getInt("id"));
			} else {
				t = team(req.optInt("teamId"));
				if (t.optInt("createBy") != leader.getInt("id")) {
					throw new Refusal(2, "只有队长可以编辑战队");
				}
			}
			t.put("name", req.optString("teamName")).put("matchId", req.optInt("matchId"))
					.put("matchStageId", req.optInt("matchStageId"))
					.put("declaration", req.optString("declaration"));
			picture(req, t, "team");
			return content.put("teamId", t.getInt("id"));
		} else if ("matchPlayerDetail".equals(m)) {
			JSONObject p = player(req.optInt("playerId"));
			int teamId = p.optInt("teamId");
			JSONObject match = data.getJSONObject("match");
			content.put("playerId", p.getInt("id")).put("haveTeam", teamId != 0)
					.put("nickName", p.optString("nickName")).put("sex", p.optInt("sex"))
					.put("goodAt", p.optString("goodAt")).put("goodAtHero", p.optString("goodAtHero"))
					.put("declaration", p.optString("declaration"))
					.put("fightingResult", p.optString("fightingResult"))
					.put("matchStage", stageName(p.optInt("matchStageId")))
					.put("matchId", match.getInt("id")).put("matchName", match.optString("name"))
					.put("matchIcon", match.optString("icon")).put("userId", p.optInt("userId"))
					.put("userName", p.optString("nickName")).put("userIcon", p.optString("picIcon"))
					.put("teamId", teamId);
			if (teamId != 0) {
				content.put("player", memberList(team(teamId)));
				JSONArray records = new JSONArray();
				for (JSONObject r : results(teamId)) {
					JSONObject team = team(r.getInt("teamId"));
					JSONObject other = team(r.getInt("otherTeamId"));
					records.put(new JSONObject().put("id", r.getInt("id"))
							.put("teamId", team.getInt("id")).put("teamName", team.optString("name"))
							.put("teamIcon", team.optString("picIcon"))
							.put("otherId", other.getInt("id")).put("otherName", other.optString("name"))
							.put("otherIcon", other.optString("picIcon"))
							.put("teamWinCount", r.optInt("winCount"))
							.put("otherWinCount", r.optInt("otherWinCount"))
							.put("time", r.optString("matchTime"))
							.put("winTeamId", r.optInt("winTeamId")));
				}
				content.put("otherTeam", records);
			}
			return content;
		} else if ("matchTeamDetail".equals(m)) {
			JSONObject t = team(req.optInt("teamId"));
			JSONObject match = data.getJSONObject("match");
			JSONArray records = new JSONArray();
			for (JSONObject r : results(t.getInt("id"))) {
				boolean home = r.getInt("teamId") == t.getInt("id");
				JSONObject other = team(r.getInt(home ? "otherTeamId" : "teamId"));
				records.put(new JSONObject().put("resultId", r.getInt("id"))
						.put("id", other.getInt("id")).put("name", other.optString("name"))
						.put("picIcon", other.optString("picIcon"))
						.put("winCount", r.optInt(home ? "winCount" : "otherWinCount"))
						.put("otherWinCount", r.optInt(home ? "otherWinCount" : "winCount"))
						.put("time", r.optString("matchTime"))
						.put("haveVideos", r.getJSONArray("videos").length() > 0));
			}
			return content.put("id", t.getInt("id")).put("name", t.optString("name"))
					.put("picIcon", t.optString("picIcon"))
					.put("declaration", t.optString("declaration"))
					.put("stage", stageName(t.optInt("matchStageId")))
					.put("matchId", match.getInt("id")).put("matchName", match.optString("name"))
					.put("matchIcon", match.optString("icon"))
					.put("teamResult", t.optString("teamResult"))
					.put("teamLeaderId", t.optInt("createBy")).put("player", memberList(t))
					.put("otherTeam", records);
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
			JSONObject message = find(data.getJSONArray("messages"), "id", req.optInt("id"),
					"消息不存在");
			if (req.optInt("status") == 1) {
				JSONObject player = player(message.optInt("playerId"));
				if (player.optInt("teamId") != 0) {
					throw new Refusal(2, "已有战队");
				}
				player.put("teamId", team(message.optInt("teamId")).getInt("id"));
			}
			message.put("approve", req.optInt("status"));
			return null;
		} else if ("quitTeam".equals(m)) {
			JSONObject team = team(req.optInt("teamId"));
			JSONObject player = player(req.optInt("playerId"));
			if (player.optInt("teamId") != team.getInt("id")) {
				throw new Refusal(2, "不是该战队队员");
			}
			boolean kick = req.has("teamLeaderId");
			if (kick && team.optInt("createBy") != req.optInt("teamLeaderId")) {
				throw new Refusal(2, "只有队长可以删除队员");
			}
			if (!kick && team.optInt("createBy") == player.getInt("id")) {
				throw new Refusal(2, "队长不能退出，请解散战队");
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
			for (JSONObject p : list("players")) {
				if (p.optInt("teamId") == team.getInt("id")) {
					p.put("teamId", 0);
					if (p.getInt("id") != team.optInt("createBy")) {
						message(p, 4, p, team, team.optString("name") + "已解散");
					}
				}
			}
			remove(data.getJSONArray("teams"), team.getInt("id"));
			return null;
		} else if ("messageList".equals(m)) {
			JSONArray messages = new JSONArray();
			for (JSONObject message : list("messages")) {
				if (message.optInt("toUserId") == req.optInt("userId")) {
					messages.put(message);
				}
			}
			return content.put("message", page(messages, first, count));
		} else if ("deleteMessage".equals(m)) {
			int deleted = 0;
			for (String id : req.optString("messageIds").split(",")) {
				if (id.trim().length() > 0
						&& remove(data.getJSONArray("messages"), Integer.parseInt(id.trim()))) {
					deleted++;
				}
			}
			return content.put("count", deleted);
		} else if ("getMail".equals(m) || "sendMail".equals(m)) {
			int me = req.optInt("userId");
			int other = req.optInt("otherUserId");
			JSONArray mails = data.getJSONArray("mails");
			if ("sendMail".equals(m)) {
				JSONObject mail = new JSONObject().put("id", nextId(mails)).put("userId", me)
						.put("otherUserId", other).put("content", req.optString("content"))
						.put("pic", "")
						.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				mails.put(mail);
				return content.put("mailCount", 1).put("mail", new JSONArray().put(mail(mail)));
			}
			JSONArray between = new JSONArray();
			for (JSONObject mail : list("mails")) {
				if (mail.optInt("userId") == me && mail.optInt("otherUserId") == other
						|| mail.optInt("userId") == other && mail.optInt("otherUserId") == me) {
					between.put(mail(mail));
				}
			}
			between = page(between, first, count);
			return content.put("mailCount", between.length()).put("mail", between);
		} else if ("uploadPushInfo".equals(m)) {
			data.getJSONArray("pushes").put(req);
			return null;
		}
		// shop
		if ("shakeDetail".equals(m)) {
			JSONObject shake = find(data.getJSONArray("shakes"), "id", req.optInt("shakeId"),
					"活动不存在");
			content = new JSONObject(shake.toString());
			for (JSONObject win : list("wins")) {
				if (win.optInt("shakeId") == shake.getInt("id")) {
					boolean submitted = false;
					for (JSONObject given : list("prizeContacts")) {
						submitted |= given.optInt("winId") == win.getInt("id");
					}
					content.put("win", new JSONObject(win.toString()).put("submitted", submitted));
				}
			}
			return content;
		}
		// home
		if ("newsList".equals(m)) {
			JSONArray news = data.getJSONObject("news").optJSONArray(req.optString("zoneId"));
			return content.put("news", news == null ? new JSONArray() : news);
		} else if ("teamDetail".equals(m)) {
			for (JSONObject league : list("leagues")) {
				for (JSONObject team : objects(league.getJSONArray("teams"))) {
					if (team.getInt("id") == req.optInt("teamId")) {
						return team;
					}
				}
			}
			throw new Refusal(2, "战队不存在");
		}
		throw new Refusal(1, "unknown method " + m);
	}

	/** The items of a data array, as objects. */
	JSONObject[] list(String name) throws JSONException {
		return objects(data.getJSONArray(name));
	}

	/** A column's items: its programs, and other columns (pcount, their number of programs). */
	JSONArray items(JSONObject column) throws JSONException, Refusal {
		JSONArray items = new JSONArray();
		JSONArray ids = column.getJSONArray("programs");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject p;
			int pcount = 0;
			try {
				p = find(data.getJSONArray("programs"), "programId", ids.getLong(i), "");
			} catch (Refusal notProgram) {
				JSONObject other = find(data.getJSONArray("columns"), "id", ids.getLong(i), "");
				p = new JSONObject(other.toString()).put("programId", ids.getLong(i))
						.put("pname", other.optString("name"));
				pcount = other.getJSONArray("programs").length();
			}
			items.put(new JSONObject().put("programId", p.getLong("programId"))
					.put("name", p.optString("pname")).put("updateName", p.optString("updateName"))
					.put("pic", p.optString("picV")).put("picV", p.optString("picV"))
					.put("picH", p.optString("picH")).put("pcount", pcount));
		}
		return items;
	}

	static JSONObject[] objects(JSONArray array) throws JSONException {
		JSONObject[] items = new JSONObject[array.length()];
		for (int i = 0; i < items.length; i++) {
			items[i] = array.getJSONObject(i);
		}
		return items;
	}

	/** At most {@code count} items from {@code first}; count 0 means all. */
	static JSONArray page(JSONArray items, int first, int count) throws JSONException {
		JSONArray page = new JSONArray();
		for (int i = first; i < items.length() && (count == 0 || i < first + count); i++) {
			page.put(items.get(i));
		}
		return page;
	}

	JSONObject player(int id) throws JSONException, Refusal {
		return find(data.getJSONArray("players"), "id", id, "队员不存在");
	}

	JSONObject team(int id) throws JSONException, Refusal {
		return find(data.getJSONArray("teams"), "id", id, "战队不存在");
	}

	JSONObject leader(JSONObject team) throws JSONException, Refusal {
		return player(team.optInt("createBy"));
	}

	JSONArray members(int teamId) throws JSONException {
		JSONArray members = new JSONArray();
		for (JSONObject p : list("players")) {
			if (p.optInt("teamId") == teamId) {
				members.put(p);
			}
		}
		return members;
	}

	JSONArray memberList(JSONObject team) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray members = members(team.getInt("id"));
		for (int i = 0; i < members.length(); i++) {
			JSONObject p = members.getJSONObject(i);
			list.put(new JSONObject().put("id", p.getInt("id")).put("name", p.optString("nickName"))
					.put("picIcon", p.optString("picIcon")).put("goodAt", p.optString("goodAt"))
					.put("isTeamLeader", p.getInt("id") == team.optInt("createBy")));
		}
		return list;
	}

	/** The match results a team played. */
	JSONObject[] results(int teamId) throws JSONException {
		JSONArray played = new JSONArray();
		for (JSONObject r : list("results")) {
			if (r.getInt("teamId") == teamId || r.getInt("otherTeamId") == teamId) {
				played.put(r);
			}
		}
		return objects(played);
	}

	JSONObject mail(JSONObject mail) throws JSONException {
		String name = "";
		String pic = "";
		for (JSONObject p : list("players")) {
			if (p.optInt("userId") == mail.optInt("userId")) {
				name = p.optString("nickName");
				pic = p.optString("picIcon");
			}
		}
		return new JSONObject().put("id", mail.getLong("id")).put("content", mail.optString("content"))
				.put("pic", mail.optString("pic")).put("createTime", mail.optString("createTime"))
				.put("sendUserId", mail.optInt("userId")).put("sendUserName", name)
				.put("sendUserPic", pic);
	}

	/** Keeps a sent Base64 picture and points the item's picIcon at it. */
	void picture(JSONObject req, JSONObject item, String kind) throws JSONException, Refusal {
		String base64 = req.optString("picIcon");
		if (base64.length() > 0) {
			String path = "/upload/" + kind + item.getInt("id") + "_" + uploads.size() + ".jpg";
			try {
				uploads.put(path, Base64.getMimeDecoder().decode(base64));
			} catch (IllegalArgumentException e) {
				throw new Refusal(2, "图片格式错误");
			}
			item.put("picIcon", "{base}" + path);
		}
	}

	/** A message to the user of player {@code to}, about {@code player} and {@code team}. */
	void message(JSONObject to, int type, JSONObject player, JSONObject team, String text)
			throws JSONException {
		boolean aboutPlayer = type == 1 || type == 3;
		JSONArray messages = data.getJSONArray("messages");
		messages.put(new JSONObject().put("id", nextId(messages)).put("type", type)
				.put("approve", type == 1 || type == 2 ? -1 : 1).put("content", text)
				.put("toUserId", to.optInt("userId")).put("userId", player.optInt("userId"))
				.put("playerId", player.getInt("id")).put("teamId", team.getInt("id"))
				.put("matchId", team.optInt("matchId")).put("goodAt", player.optString("goodAt"))
				.put("matchStage", stageName(aboutPlayer ? player.optInt("matchStageId")
						: team.optInt("matchStageId")))
				.put("name", aboutPlayer ? player.optString("nickName") : team.optString("name"))
				.put("icon", aboutPlayer ? player.optString("picIcon") : team.optString("picIcon"))
				.put("messageTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
	}

	String stageName(int id) throws JSONException {
		for (JSONObject stage : list("stages")) {
			if (stage.getInt("id") == id) {
				return stage.optString("value");
			}
		}
		return "";
	}

	static JSONObject find(JSONArray array, String key, long id, String missing)
			throws JSONException, Refusal {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optLong(key) == id) {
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
