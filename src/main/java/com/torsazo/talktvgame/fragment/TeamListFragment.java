package com.torsazo.talktvgame.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.activity.TeamDetailActivity;
import com.torsazo.talktvgame.entity.NewsAndTeam;
import com.torsazo.talktvgame.entity.ResData;
import com.torsazo.talktvgame.entity.Team;
import com.torsazo.talktvgame.task.TeamListTask;
import com.torsazo.talktvgame.utils.CommonUtils;
import com.torsazo.talktvgame.utils.ImageLoaderHelper;

import java.util.ArrayList;

/**
 * Paged list of teams for one match. Pages hold 20 rows. Pulling down reloads from offset 0, and
 * pulling up appends after the teams already shown.
 */
public class TeamListFragment extends BaseNetConnectionFragment
        implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private final String TAG = "TeamListFragment";
    private PullToRefreshListView ptrListView;
    private LinearLayout progressBar;
    private TextView errTextView;
    private int matchId;
    private ArrayList<Team> teams = new ArrayList<Team>();
    /**
     * The task writes each response here. Its teams list is merged into teams and then cleared,
     * and its zoneId is read by getZoneId.
     */
    private NewsAndTeam tempNewsAndTeam = new NewsAndTeam();
    TeamListAdapter adapter;
    private ImageLoaderHelper imageLoaderHelper;
    private TeamListTask teamListTask;

    public static TeamListFragment newInstance(int leagueId) {
        TeamListFragment fragment = new TeamListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("resId", R.layout.teamlist_fragment);
        // The caller's league id is stored as "matchId" and is sent with every request.
        bundle.putInt("matchId", leagueId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, matchId falls back to 0.
        matchId = getArguments() != null ? getArguments().getInt("matchId") : 0;
        initUtils();
    }

    private void initUtils() {
        imageLoaderHelper = new ImageLoaderHelper();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (needLoadData) {
            needLoadData = false;
            // Runs getDefaultData after 80 ms on the calling thread's Looper; the message id is
            // not read.
            new LoadDataHandler(this).sendEmptyMessageDelayed(1, 80);
        }
    }

    /**
     * Being static, it captures no outer instance implicitly, but it keeps the fragment referenced
     * until the message is handled.
     */
    private static final class LoadDataHandler extends Handler {

        TeamListFragment fragment;

        public LoadDataHandler(TeamListFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void handleMessage(Message msg) {
            fragment.getDefaultData();
        }
    }

    @Override
    public void onNetBegin(String method, boolean isLoadMore) {

        // Results for other methods do not change the loading views.
        if ("matchTeamList".equals(method)) {
            errTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCancel(String method, boolean isLoadMore) {

    }

    @Override
    public void onNetEnd(int code, String msg, String method, boolean isLoadMore) {
        // 不在view树中
        if (isDetached()) {
            Log.e("TeamListFragment", "detached");
            // Views are left alone while detached; onActivityCreated will load again, so the task
            // and the unmerged rows are cleared for that load to start and show its rows once.
            needLoadData = true;
            teamListTask = null;
            tempNewsAndTeam.teams = null;
            return;
        }
        if ("matchTeamList".equals(method)) {
            // Only code 2 merges teams. Codes 0, 1, 3 and 4 show the retryable load-error text.
            // Unlisted codes change no text but still finish the refresh.
            switch (code) {
                case 0:
                case 1:
                case 3:
                case 4:
                    errTextView.setText(R.string.loading_err_text);
                    errTextView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case 2:
                    // This text appears only while the adapter is empty, because it lives in the
                    // list's empty view.
                    errTextView.setText(R.string.no_data);
                    errTextView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    updateProgramList(isLoadMore);
                    break;
            }
            ptrListView.onRefreshComplete();
            // Until this is cleared, getData ignores new requests.
            teamListTask = null;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void initViews(View view) {
        ptrListView = (PullToRefreshListView) view.findViewById(R.id.ptrListView);
        View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.loading_layout, null);
        errTextView = (TextView) emptyView.findViewById(R.id.err_text);
        errTextView.setOnClickListener(this);
        progressBar = (LinearLayout) emptyView.findViewById(R.id.progressBarLayout);
        ImageView loadingImg = (ImageView) emptyView.findViewById(R.id.loading_img);
        imageLoaderHelper.loadImage(loadingImg, null,
                ResData.getInstance().getResourceId(getActivity(), "progress_loading", 2));
        ptrListView.setEmptyView(emptyView);
        ptrListView.setOnRefreshListener(this);
        ptrListView.setOnItemClickListener(this);
    }

    private void getDefaultData() {
        getData(matchId, 0, 20, false);
    }

    private void getData(int matchId, int first, int count, boolean isLoadMore) {
        // Only one request at a time: pulls and retries made while a task runs are ignored.
        if (teamListTask == null) {
            teamListTask = new TeamListTask(this, "matchTeamList", isLoadMore);
            teamListTask.execute1(mActivity, tempNewsAndTeam, matchId, first, count);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        getDefaultData();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // The offset equals the rows already loaded; with 20 teams shown, rows 20 to 39 are
        // requested.
        int first = teams.size();
        getData(matchId, first, 20, true);
    }

    @SuppressWarnings("deprecation")
    private void updateProgramList(boolean isLoadMore) {
        ArrayList<Team> tempTeams = tempNewsAndTeam.teams;
        // A response without a teams list leaves the current rows and mode unchanged.
        if (tempTeams != null) {
            if (isLoadMore) {
                // This path requires an adapter created by an earlier full load.
                teams.addAll(tempTeams);
                adapter.notifyDataSetChanged();
            } else {
                teams.clear();
                teams.addAll(tempTeams);
                adapter = new TeamListAdapter(teams);
                ptrListView.setAdapter(adapter);
            }
            // Fewer than 20 rows marks the last page. For example, 7 rows disables pull-up, while
            // 20 rows keeps it.
            if (tempTeams.size() < 20) {
                ptrListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            } else {
                ptrListView.setMode(PullToRefreshBase.Mode.BOTH);
            }
            // Clearing keeps the next response from re-adding these rows.
            tempTeams.clear();
        }
    }

    public static class ViewHolder {
        public ImageView programPic;
        public TextView nameTxt;
        public TextView followingCount;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.err_text:
                getDefaultData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Click positions are one greater than indexes into teams, so 1 is subtracted.
        int teamId = teams.get(position - 1).id;
        String name = teams.get(position - 1).name;
        Bundle bundle = new Bundle();
        bundle.putInt("id", teamId);
        // TeamDetailActivity reads "id" and "name" from the "bundle" extra.
        bundle.putString("name", name);
        openTeamDetailActivitiy(bundle);
    }

    private void openTeamDetailActivitiy(Bundle bundle) {
        Intent intent = new Intent(mActivity, TeamDetailActivity.class);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (teamListTask != null) {
            // A task cancelled by destruction sets needLoadData so the list loads again after
            // re-creation.
            needLoadData = true;
            teamListTask.cancel(true);
            Log.e(TAG, "onDestroy cancel task");
        }
        Log.e(TAG, "onDestroy");
    }

    private class TeamListAdapter extends BaseAdapter {

        private ArrayList<Team> list;

        public TeamListAdapter(ArrayList<Team> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.team_list_item, null);
                viewHolder.nameTxt = (TextView) convertView.findViewById(R.id.name);
                viewHolder.followingCount = (TextView) convertView.findViewById(R.id.follow);
                viewHolder.programPic = (ImageView) convertView.findViewById(R.id.pic);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Team temp = list.get(position);
            String name = temp.name;
            if (!TextUtils.isEmpty(name)) {
                viewHolder.nameTxt.setText(name);
            }
            int following = temp.followings;
            String followingString = CommonUtils.processPlayCount(following);
            if (!TextUtils.isEmpty(followingString)) {
                viewHolder.followingCount.setText(followingString);
            }
            String url = temp.pic;
            imageLoaderHelper.loadImage(viewHolder.programPic, url,
                    ResData.getInstance().getResourceId(getActivity(), "list_item_default", 2));

            return convertView;
        }

    }

    /**
     * Returns zoneId from the most recent response. Before any response it holds whatever a new
     * NewsAndTeam starts with.
     */
    public int getZoneId() {
        return tempNewsAndTeam.zoneId;
    }

}
