/*
 * Drives the team and player flows under Robolectric: enrolling as a player, creating a team with
 * a gallery logo, inviting, applying, agreeing, quitting, removing members, disbanding, deleting
 * messages and editing cards. The current user is switched between players by writing the player
 * id into the preferences named by Constants.PLAYER and setting the shared user id, so several
 * parties of one flow can act in turn within a single test. setUp starts the server and waits for
 * the matches screen to fill the static stage lists that the edit screens read; tearDown clears
 * them and resets the user. Some results are checked by asking the server directly through ask,
 * which bypasses the screens.
 */
package com.torsazo.talktvgame.match;

import static com.torsazo.talktvgame.match.Screens.open;
import static com.torsazo.talktvgame.match.Screens.row;
import static com.torsazo.talktvgame.match.Screens.text;
import static com.torsazo.talktvgame.match.Screens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.StandIn;
import com.torsazo.talktvgame.activity.EnrollMainActivity;
import com.torsazo.talktvgame.activity.MainActivity;
import com.torsazo.talktvgame.activity.MessageActivity;
import com.torsazo.talktvgame.activity.PersonEditActivity;
import com.torsazo.talktvgame.activity.PersonInfoActivity;
import com.torsazo.talktvgame.activity.TeamEditActivity;
import com.torsazo.talktvgame.activity.TeamInfoActivity;
import com.torsazo.talktvgame.entity.Constants;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.temp.UserModify;
import com.torsazo.talktvgame.widget.menu.LeftMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TeamsTest {

	/**
	 * The Robolectric application context, used for preferences, intents and the cache directory.
	 */
	private Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Started in setUp for every test, so tearDown stops it without a null check.
	 */
	private StandInServer server;

	/** The edit screens take their stages from the matches screen, as in the app. */
	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		// Opening the matches screen is what fills EnrollMainActivity's static stage lists.
		open(EnrollMainActivity.class, new Intent(ctx, EnrollMainActivity.class));
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Four entries means the placeholder plus the three stages have all been loaded.
				return EnrollMainActivity.stageValues.size() == 4;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
		UserInfo.getCurretnUser().userId = 0;
		// The stage lists are static, so without clearing them the next setUp could see four
		// entries before its own load finished.
		EnrollMainActivity.stageValues.clear();
		EnrollMainActivity.stageIds.clear();
	}

	/** The app user is this player, on this user. */
	private void beThePlayer(int playerId, int userId) {
		// Clears the whole preferences file first, so team id, leader flag and bookings from the
		// previous identity do not leak into this one. A commit writes synchronously, so the next
		// screen reads the new player id.
		prefs().edit().clear().putInt("playerId", playerId).commit();
		UserInfo.getCurretnUser().userId = userId;
	}

	private SharedPreferences prefs() {
		return ctx.getSharedPreferences(Constants.PLAYER, Context.MODE_PRIVATE);
	}

	private PersonInfoActivity person(int playerId) throws Exception {
		PersonInfoActivity p = open(PersonInfoActivity.class, new Intent(ctx,
				PersonInfoActivity.class).putExtra("playerId", playerId));
		waitForName(p);
		return p;
	}

	private TeamInfoActivity team(int teamId) throws Exception {
		TeamInfoActivity t = open(TeamInfoActivity.class, new Intent(ctx, TeamInfoActivity.class)
				.putExtra("teamId", teamId));
		waitForName(t);
		return t;
	}

	/**
	 * The name view stays empty until the page's details arrive, so non-empty text marks the end
	 * of loading.
	 */
	private static void waitForName(final Activity a) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text(a, R.id.info_name).length() > 0;
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * peek leaves the intent in place while polling; get then takes it off, so a later call sees
	 * only newer starts.
	 */
	private static Intent waitForStart(final Activity a) throws Exception {
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(a).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(a).getNextStartedActivity();
	}

	/** What the screen started for a result (taken off both lists of started screens). */
	private static Intent forResult(Activity a) {
		// Without this first call, the same start would remain in the plain list and a later
		// waitForStart would return it as stale.
		shadowOf(a).getNextStartedActivity();
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * The position indexes the stage list including its placeholder at 0, so 2 selects the second
	 * real stage. The settle lets the spinner's selection listener run.
	 */
	private static void pickStage(Activity a, int position) throws Exception {
		((Spinner) a.findViewById(R.id.person_edit_spinner)).setSelection(position);
		StandIn.settle(100);
	}

	private JSONObject ask(String request) throws Exception {
		// Sends a raw JSON request to the server and parses its reply.
		return new JSONObject(server.answer(request));
	}

	@Test
	public void enrolAsAPlayerWithTheChecksToasts() throws Exception {
		// Player 0 with a cleared preferences file stands for a user who has not enrolled yet.
		beThePlayer(0, 0);
		EnrollMainActivity m = open(EnrollMainActivity.class, new Intent(ctx, EnrollMainActivity.class));
		shadowOf(m).clickMenuItem(R.id.action_enroll);
		PersonEditActivity e = open(PersonEditActivity.class, shadowOf(m).getNextStartedActivity());
		// Each submit stops at the first missing field, checked here in order: nickname, then
		// stage.
		e.findViewById(R.id.person_edit_submit).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(e, R.id.person_edit_name, "新人");
		e.findViewById(R.id.person_edit_submit).performClick();
		assertEquals("请选择赛段", ShadowToast.getTextOfLatestToast());
		pickStage(e, 2);
		e.findViewById(R.id.pe_woman).performClick();
		// A fourth position is clicked after three are already chosen; it is refused with a toast,
		// and the card below lists only 2, 4 and 5.
		for (int id : new int[] { R.id.pe_position2, R.id.pe_position4, R.id.pe_position5,
				R.id.pe_position1 }) {
			e.findViewById(id).performClick();
		}
		assertEquals("最多选取3个位置", ShadowToast.getTextOfLatestToast());
		type(e, R.id.person_edit_hero, "蓝猫");
		e.findViewById(R.id.person_edit_submit).performClick();
		// Submitting waits for the new card to start, then checks both the id the server assigned
		// (26) and that it was saved in preferences.
		Intent card = waitForStart(e);
		assertEquals(26, card.getIntExtra("playerId", 0));
		assertEquals(26, prefs().getInt("playerId", 0));

		PersonInfoActivity p = open(PersonInfoActivity.class, card);
		waitForName(p);
		assertEquals("新人", text(p, R.id.info_name));
		assertTrue(text(p, R.id.info_detail), text(p, R.id.info_detail).startsWith(
				"女　赛段：晋级赛\n位置：2号位,4号位,5号位\n擅长英雄：蓝猫"));
		// The user's own card offers editing and team creation.
		assertTrue(shown(p, R.id.info_edit) && shown(p, R.id.info_create_team));
	}

	@Test
	public void createATeamWithALogoFromTheGallery() throws Exception {
		beThePlayer(3, 103);
		PersonInfoActivity p = person(3);
		p.findViewById(R.id.info_create_team).performClick();
		TeamEditActivity e = open(TeamEditActivity.class, shadowOf(p).getNextStartedActivity());
		e.findViewById(R.id.person_edit_header).performClick();
		// Item 0 of the picture dialog is the gallery choice, which starts a GET_CONTENT request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// An 8x8 JPEG is written to the cache directory so the gallery result points at a real
		// file.
		File logo = new File(ctx.getCacheDir(), "logo.jpg");
		FileOutputStream out = new FileOutputStream(logo);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Returning the gallery result starts a crop of the same file.
		shadowOf(e).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
		Intent crop = shadowOf(e).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(logo), crop.getData());
		// The crop result carries a 150x150 bitmap in its data extra, which the screen encodes as
		// base64 in the shared UserModify object.
		shadowOf(e).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data",
				Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		assertTrue(UserModify.current().pic_Base64.length() > 0);

		type(e, R.id.person_edit_name, "水晶战队");
		pickStage(e, 2);
		e.findViewById(R.id.person_edit_submit).performClick();
		Intent page = waitForStart(e);
		// The server assigns id 24 to the new team, and the creator is recorded as its leader in
		// preferences.
		assertEquals(24, page.getIntExtra("teamId", 0));
		assertTrue(prefs().getBoolean("isTeamLeader", false));
		TeamInfoActivity t = open(TeamInfoActivity.class, page);
		waitForName(t);
		assertEquals("水晶战队", text(t, R.id.info_name));
		// Asks the server directly whether the uploaded logo was stored under this team's upload
		// path.
		assertTrue(ask("{\"method\":\"matchTeamDetail\",\"teamId\":24}").getJSONObject("content")
				.getString("picIcon").contains("/upload/team24"));
	}

	@Test
	public void theLeaderInvitesAndThePlayerAgreesInMessages() throws Exception {
		beThePlayer(1, 101);
		TeamInfoActivity mine = team(1);
		// Player 1 leads team 1, so the team page shows edit and disband for this user.
		assertTrue(shown(mine, R.id.info_edit) && shown(mine, R.id.info_disband));
		PersonInfoActivity other = person(3);
		other.findViewById(R.id.info_invite).performClick();
		waitForToast("操作成功");

		// Switches to the invited player, who reads the invitation in messages.
		beThePlayer(3, 103);
		MainActivity main = open(MainActivity.class, null);
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// Opens the messages screen by clicking the menu item whose icon is the message drawable.
		for (int i = 0; i < menu.getCount(); i++) {
			if (((LeftMenuItem) menu.getItemAtPosition(i)).getRes() == R.drawable.menu_message) {
				menu.performItemClick(null, i, i);
			}
		}
		MessageActivity m = open(MessageActivity.class, shadowOf(main).getNextStartedActivity());
		final ListView messages = (ListView) m.findViewById(R.id.message_list);
		waitForRows(messages, 1);
		row(messages, 0).performClick();
		// The message opens the inviting team's page for a result.
		Intent invitation = forResult(m);
		TeamInfoActivity t = open(TeamInfoActivity.class, invitation);
		waitForName(t);
		t.findViewById(R.id.info_agree).performClick();
		// Agreeing adds player 3 to the team's players as the third row, and the joined team id is
		// saved in preferences.
		waitForRows(t.findViewById(R.id.info_players), 3);
		assertEquals("水晶室女  5号位", ((TextView) row(t.findViewById(R.id.info_players), 2)
				.findViewById(R.id.player_item_text)).getText());
		assertEquals(1, prefs().getInt("teamId", 0));

		// back in the messages, the invitation shows as agreed
		shadowOf(m).receiveResult(invitation, shadowOf(t).getResultCode(), null);
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "通过".equals(((TextView) row(messages, 0).findViewById(
						R.id.enroll_message_mark)).getText().toString());
			}
		});
	}

	@Test
	public void quitApplyAgreeRemoveDisbandAndDeleteMessages() throws Exception {
		// a member quits from his own card; the leader's user gets a message
		beThePlayer(2, 102);
		final PersonInfoActivity card = person(2);
		// Quitting leaves the player without a team, which is why the create-team button appears.
		card.findViewById(R.id.info_quit).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shown(card, R.id.info_create_team);
			}
		});

		beThePlayer(1, 101);
		MessageActivity m = open(MessageActivity.class, new Intent(ctx, MessageActivity.class));
		ListView messages = (ListView) m.findViewById(R.id.message_list);
		waitForRows(messages, 1);
		// The leader's message is marked as a quit.
		assertEquals("退出", ((TextView) row(messages, 0).findViewById(R.id.enroll_message_mark))
				.getText());
		// Edit mode makes a row tap select it instead of opening it, and delete then removes the
		// selection.
		shadowOf(m).clickMenuItem(R.id.action_message_edit);
		row(messages, 0).performClick();
		shadowOf(m).clickMenuItem(R.id.action_message_delete);
		waitForRows(messages, 0);
		// An empty message list shows the no-data text.
		assertEquals("暂无数据", text(m, R.id.err_text));

		// a player applies to team 2, its leader agrees from the application
		beThePlayer(3, 103);
		team(2).findViewById(R.id.info_join).performClick();
		waitForToast("操作成功");
		// Player 4 on user 104 is the leader who receives the application.
		beThePlayer(4, 104);
		m = open(MessageActivity.class, new Intent(ctx, MessageActivity.class));
		messages = (ListView) m.findViewById(R.id.message_list);
		waitForRows(messages, 1);
		row(messages, 0).performClick();
		// The application message opens the applicant's card for a result.
		final PersonInfoActivity applicant = open(PersonInfoActivity.class,
				forResult(m));
		waitForName(applicant);
		applicant.findViewById(R.id.info_agree).performClick();
		// The card reports RESULT_OK once the agreement has gone through.
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(applicant).getResultCode() == Activity.RESULT_OK;
			}
		});

		// the leader removes her in the members' edit mode, then disbands
		final TeamInfoActivity t = team(2);
		View players = t.findViewById(R.id.info_players);
		// Two rows are the leader and the newly agreed applicant.
		waitForRows(players, 2);
		// Manage mode shows a delete control on the members' rows.
		t.findViewById(R.id.info_manage).performClick();
		// she is listed first; the leader's own row has no delete
		assertEquals(View.GONE, row(players, 1).findViewById(R.id.player_item_del).getVisibility());
		row(players, 0).findViewById(R.id.player_item_del).performClick();
		waitForRows(players, 1);
		// Disbanding finishes the team page.
		t.findViewById(R.id.info_disband).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return t.isFinishing();
			}
		});
		// The default of -1 tells a stored 0 apart from a missing key: the leader's team id was
		// reset to 0.
		assertEquals(0, prefs().getInt("teamId", -1));
		// The server now answers the disbanded team's detail with code 2 instead of its content.
		assertEquals(2, ask("{\"method\":\"matchTeamDetail\",\"teamId\":2}").getInt("code"));
	}

	@Test
	public void editTheCardAndTheTeamAndSeeTheChange() throws Exception {
		beThePlayer(3, 103);
		PersonInfoActivity p = person(3);
		p.findViewById(R.id.info_edit).performClick();
		// The edit screen is started for a result, so the card can be closed once the edit comes
		// back.
		Intent edit = forResult(p);
		PersonEditActivity e = open(PersonEditActivity.class, edit);
		// The settle lets the form fill from the existing card before one field is changed.
		StandIn.settle(100);
		type(e, R.id.person_edit_hero, "冰女");
		e.findViewById(R.id.person_edit_submit).performClick();
		Intent card = waitForStart(e);
		// Delivering the edit's result code to the old card makes it finish, and the new card
		// opened below shows the change.
		shadowOf(p).receiveResult(edit, shadowOf(e).getResultCode(), null);
		assertTrue(p.isFinishing());
		p = open(PersonInfoActivity.class, card);
		waitForName(p);
		// sex and positions stay as they were
		assertTrue(text(p, R.id.info_detail), text(p, R.id.info_detail).startsWith(
				"女　赛段：晋级赛\n位置：5号位\n擅长英雄：冰女"));

		beThePlayer(1, 101);
		TeamInfoActivity t = team(1);
		t.findViewById(R.id.info_edit).performClick();
		TeamEditActivity te = open(TeamEditActivity.class, forResult(t));
		StandIn.settle(100);
		// The team form is filled with the current name before anything is typed.
		assertEquals("远古遗迹", ((EditText) te.findViewById(R.id.person_edit_name)).getText().toString());
		type(te, R.id.person_edit_intro, "稳扎稳打");
		te.findViewById(R.id.person_edit_submit).performClick();
		// Submitting the team edit starts a fresh team page.
		t = open(TeamInfoActivity.class, waitForStart(te));
		waitForName(t);
		// Only the manifesto changed; stage and record come from the existing team.
		assertEquals("赛段：海选赛\n战绩：3胜1负\n宣言：稳扎稳打", text(t, R.id.info_detail));
	}
}
