/*
 * Fills an XListView with generated episode rows to exercise pull-to-refresh and load-more.
 * onRefresh clears the adapter and adds ten rows, while onLoadMore appends ten more. Both go
 * through setEpisodeData, which ends the XListView's refresh and load states and re-enables
 * loading only when rows arrived. Category taps swap icons and clear the list without loading
 * anything. Tapping a row's status icon pauses or resumes a DownloadMgr download by the row's
 * download id, or only records the position.
 */
package com.obvarel.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.obvarel.app.R;
import com.obvarel.app.db.EpisodeInfo;

import java.util.ArrayList;
import java.util.List;

public class TestXListActivity extends Activity implements View.OnClickListener, XListView.IXListViewListener {

    private ImageView tv_spoken_life, tv_spoken_work;
    private int curItemIndex;

    private EpisodeListAdapter adapter;
    private XListView xls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.fragment_xlist_test);

        findView();
    }

    /**
     * The adapter starts with a null list, which getData replaces with an empty one on first use.
     */
    public void findView() {
        xls = (XListView) findViewById(R.id.xlv_ti_main);
        tv_spoken_life = (ImageView) findViewById(R.id.tv_spoken_life);
        tv_spoken_work = (ImageView) findViewById(R.id.tv_spoken_work);
        adapter = new EpisodeListAdapter(getLayoutInflater(), null);


        this.setTitle(R.drawable.spoken_title);

        // set Xlistview
        xls.setAdapter(adapter);
        setListenner();
    }


    /**
     * Registers this activity for XListView refresh and load-more callbacks and enables both
     * gestures.
     */
    private void setListenner() {

        tv_spoken_life.setOnClickListener(this);
        tv_spoken_work.setOnClickListener(this);
        xls.setXListViewListener(this); // 确定xlist
        xls.setPullRefreshEnable(true); // 确定是否能拉
        xls.setPullLoadEnable(true);
        xls.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The header-adjusted index is stored, but no action follows for any position.
                curItemIndex = position - xls.getHeaderViewsCount();
                if (curItemIndex < 0) {
                }
            }
        });
    }


    /**
     * Appends rather than replaces; onRefresh clears the list first. Load-more is switched off and
     * turned back on only when rows were added, so an empty page disables further loading.
     */
    private void setEpisodeData(List<EpisodeInfo> data) {

        xls.stopLoadMore();
        xls.stopRefresh();
        xls.setPullLoadEnable(false);

        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                EpisodeInfo ei = data.get(i);
                adapter.getData().add(ei);
            }
            adapter.notifyDataSetChanged();

            xls.setPullLoadEnable(true);
        }
    }

    /**
     * Only swaps the tab icons and empties the list; no data is requested for either category.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_spoken_life:
                tv_spoken_life.setImageResource(R.drawable.dailylife_s);
                tv_spoken_work.setImageResource(R.drawable.work_u);
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_spoken_work:
                tv_spoken_life.setImageResource(R.drawable.dailylife_u);
                tv_spoken_work.setImageResource(R.drawable.work_s);
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
                break;
        }
    }



    /**
     * Clears the list before adding the new page, so a refresh always leaves exactly ten rows.
     */
    @Override
    public void onRefresh() {
        adapter.getData().clear();
        List<EpisodeInfo> data = new ArrayList<EpisodeInfo>();
        // Ten generated rows titled Episode 0 through Episode 9 with state 0, so each shows the
        // download icon.
        for (int i = 0; i < 10; i++) {
            EpisodeInfo ei = new EpisodeInfo();
            ei.Title = "Episode " + (i);
            ei.state = 0;
            data.add(ei);
        }
        setEpisodeData(data);
    }

    @Override
    public void onLoadMore() {
        List<EpisodeInfo> data = new ArrayList<EpisodeInfo>();
        for (int i = 0; i < 10; i++) {
            EpisodeInfo ei = new EpisodeInfo();
            ei.Title = "Episode " + (i);
            ei.state = 0;
            data.add(ei);
        }
        setEpisodeData(data);
    }

    /**
     * Row view cache stored in each row's tag, so recycled views skip findViewById.
     */
    class Holder {
        public TextView tv_vtitle;
        public ImageView iv_vstatus;
        public TextView tv_vstatus;
    }


    /**
     * Same list handling as the fragment's adapter, but titles are shown as-is with no viewed
     * coloring.
     */
    class EpisodeListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<EpisodeInfo> data;

        public EpisodeListAdapter(LayoutInflater inflater, List<EpisodeInfo> data) {
            this.inflater = inflater;
            this.data = data;
        }

        public List<EpisodeInfo> getData() {
            if (data == null) {
                data = new ArrayList<EpisodeInfo>();
            }
            return data;
        }

        @Override
        public int getCount() {
            return getData().size();
        }

        @Override
        public EpisodeInfo getItem(int position) {
            // Returns null for out-of-range positions rather than throwing.
            return (data == null || data.size() <= position || position < 0) ? null : getData().get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            EpisodeInfo vi = getItem(position);
            Holder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_spoken_episode, null);
                holder = new Holder();
                holder.tv_vtitle = (TextView) convertView.findViewById(R.id.tv_episode_title);
                holder.iv_vstatus = (ImageView) convertView.findViewById(R.id.iv_download_state);
                holder.tv_vstatus = (TextView) convertView.findViewById(R.id.tv_download_state);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Same state-to-icon mapping as the fragment: 4 play, 2 buffer with percent, 1 or 3
            // pause, and otherwise download.
            if (vi.state == 4) {
                holder.iv_vstatus.setImageResource(R.drawable.circle_play);
                holder.tv_vstatus.setVisibility(View.GONE);
            } else if (vi.state == 2) {
                holder.iv_vstatus.setImageResource(R.drawable.circle_buffer);
                holder.tv_vstatus.setVisibility(View.VISIBLE);
                holder.tv_vstatus.setText(String.valueOf(vi.percent));
            } else if (vi.state == 1 || vi.state == 3) {
                holder.iv_vstatus.setImageResource(R.drawable.circle_pause);
                holder.tv_vstatus.setVisibility(View.GONE);
            } else {
                holder.iv_vstatus.setImageResource(R.drawable.circle_download);
                holder.tv_vstatus.setVisibility(View.GONE);
            }
            holder.tv_vtitle.setText((vi.Title == null ? "" : vi.Title));

            if (holder != null && holder.iv_vstatus != null) {
                holder.iv_vstatus
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Reads the item again at tap time. State 2 pauses and becomes 1,
                                // state 1 or 3 resumes and becomes 2, with no network prompt; any
                                // other state only stores the position.
                                EpisodeInfo vi = getItem(position);
                                if(vi.state == 2){
                                    DownloadMgr.getInstance().pauseDownload(vi.downloadid);
                                    vi.state = 1;
                                }else if(vi.state == 1 || vi.state == 3){
                                    DownloadMgr.getInstance().resumeDownload(vi.downloadid);
                                    vi.state = 2;
                                }else{
                                    curItemIndex = position;
                                }
                                // Redraws so the new state's icon shows at once.
                                notifyDataSetChanged();
                            }
                        });
            }
            return convertView;
        }
    }

}
