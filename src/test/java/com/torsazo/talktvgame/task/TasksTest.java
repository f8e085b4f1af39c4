package com.torsazo.talktvgame.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.entity.League;
import com.torsazo.talktvgame.entity.MessageInfo;
import com.torsazo.talktvgame.entity.PlayerInfo;
import com.torsazo.talktvgame.entity.ResultCode;
import com.torsazo.talktvgame.entity.Stage;
import com.torsazo.talktvgame.entity.TeamInfo;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.temp.SearchResultParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TasksTest {

	private Context ctx = RuntimeEnvironment.getApplication();
	private Heard heard = new Heard();
	private StandInServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		UserInfo.getCurretnUser().userId = 0;
	}

	@Test
	public void findStageFillsTheListFromTheServer() throws Exception {
		server = StandIn.start();
		List<Stage> stages = new ArrayList<Stage>();
		assertEquals(2, heard.run(new FindStageTask(heard, "findStage"), ctx, stages));
		assertEquals("findStage", heard.began);
		assertNull(heard.msg);
		assertEquals(3, stages.size());
		assertEquals(2, stages.get(1).id);
		assertEquals("晋级赛", stages.get(1).value);
	}

	@Test
	public void noServerEndsInCode3() throws Exception {
		List<Stage> stages = new ArrayList<Stage>();
		assertEquals(3, heard.run(new FindStageTask(heard, "findStage"), ctx, stages));
		assertEquals(0, stages.size());
	}

	@Test
	public void unparsableReplyEndsInCode1() throws Exception {
		HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1",
				android.net.Uri.parse(ctx.getString(com.torsazo.talktvgame.R.string.server_url))
						.getPort()), 0);
		garbage.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 4);
				ex.getResponseBody().write("oops".getBytes());
				ex.close();
			}
		});
		garbage.start();
		try {
			assertEquals(1, heard.run(new FindStageTask(heard, "findStage"), ctx,
					new ArrayList<Stage>()));
		} finally {
			garbage.stop(0);
		}
	}

	@Test
	public void serverRefusalEndsInCode4WithItsMsg() throws Exception {
		server = StandIn.start();
		// player 3 is in no team, so quitting team 1 is refused
		assertEquals(4, heard.run(new QuitTeamTask(heard, "quitTeam"), ctx, new ResultCode(), 3, 1));
		assertEquals("不是该战队队员", heard.msg);
	}

	@Test
	public void leagueListPagesAndReadsEachIntro() throws Exception {
		server = StandIn.start();
		ArrayList<League> leagues = new ArrayList<League>();
		assertEquals(2, heard.run(new LeagueListTask(heard, "leagueList", false), ctx, leagues, 1, 0, 1));
		assertEquals(1, leagues.size());
		assertEquals("顶级职业战队的较量", leagues.get(0).intro);
		assertEquals(2, heard.run(new LeagueListTask(heard, "leagueList", true), ctx, leagues, 1, 1, 1));
		assertEquals("高校联赛", leagues.get(1).name);
	}

	@Test
	public void searchFiltersByKeyword() throws Exception {
		server = StandIn.start();
		assertEquals(2, heard.run(new SearchTask(heard, false), ctx, 0, 10, "教学",
				new SearchResultParser()));
		assertEquals("programSearch", heard.began);
		assertEquals(1, UserInfo.getCurretnUser().searchProgramList.size());
		assertEquals(102, UserInfo.getCurretnUser().searchProgramList.get(0).programId);
		assertEquals(2, UserInfo.getCurretnUser().searchSubList.size());
		assertEquals(2, heard.run(new SearchTask(heard, false), ctx, 0, 10, "决赛",
				new SearchResultParser()));
		assertEquals(0, UserInfo.getCurretnUser().searchProgramList.size());
		assertEquals(3001, UserInfo.getCurretnUser().searchSubList.get(0).id);
	}

	@Test
	public void enrolCreateTeamInviteAndAgree() throws Exception {
		server = StandIn.start();
		PlayerInfo me = new PlayerInfo();
		me.name = "新选手";
		me.sex = 1;
		me.position = "2号位";
		me.stageId = 1;
		ResultCode player = new ResultCode();
		assertEquals(2, heard.run(new JoinMatchTask(heard, "joinMatch"), ctx, me, player));
		TeamInfo team = new TeamInfo();
		team.name = "新战队";
		team.stageId = 1;
		ResultCode created = new ResultCode();
		assertEquals(2, heard.run(new CreateTeamTask(heard, "createTeam"), ctx, team,
				player.code, created));
		// the new leader invites player 3, whose user sees the invitation and agrees
		assertEquals(2, heard.run(new InvitePlayerTask(heard, "invitePlayer"), ctx,
				new ResultCode(), player.code, created.code, 3));
		UserInfo.getCurretnUser().userId = 103;
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		assertEquals(2, heard.run(new MessageListTask(heard, "messageList", false), ctx, messages));
		assertEquals(1, messages.size());
		assertEquals(2, messages.get(0).type);
		assertEquals(103, messages.get(0).userId);
		assertEquals(2, heard.run(new AgreeJoinTeamTask(heard, "agreeJoinTeam"), ctx,
				new ResultCode(), messages.get(0).id, 1));
		TeamInfo shown = new TeamInfo();
		assertEquals(2, heard.run(new MatchTeamDetailTask(heard, "matchTeamDetail"), ctx, shown,
				created.code));
		assertEquals("新战队", shown.name);
		assertEquals(player.code, shown.teamLeaderId);
		assertEquals(2, shown.players.size());
	}

	@Test
	public void deletedMessagesAreGone() throws Exception {
		server = StandIn.start();
		// player 2 quits team 1, so the leader's user (101) gets a message
		assertEquals(2, heard.run(new QuitTeamTask(heard, "quitTeam"), ctx, new ResultCode(), 2, 1));
		UserInfo.getCurretnUser().userId = 101;
		List<MessageInfo> messages = new ArrayList<MessageInfo>();
		assertEquals(2, heard.run(new MessageListTask(heard, "messageList", false), ctx, messages));
		assertEquals(1, messages.size());
		ResultCode deleted = new ResultCode();
		assertEquals(2, heard.run(new DeleteMessageTask(heard, "deleteMessage"), ctx, deleted,
				String.valueOf(messages.get(0).id)));
		assertEquals(1, deleted.code);
		messages.clear();
		assertEquals(2, heard.run(new MessageListTask(heard, "messageList", false), ctx, messages));
		assertEquals(0, messages.size());
	}
}
