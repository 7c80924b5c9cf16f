/*
 * Lists downloaded topic packages from an ORMLite table in two tabs, finished and unfinished, and
 * keeps each visible row's status icon in step with the shared DownloadMgr. selectDb rebuilds the
 * rows, keeping only records whose package file is present in the cache directory, and updateData
 * puts them into a fresh adapter. Tapping a row pauses, resumes or starts a download; tapping a
 * finished row checks the extracted pdf and mp3 first and opens the viewer when both exist.
 * DownloadMgr reports back through handler, which updates the matching row, saves the record,
 * reloads the current tab and unzips finished packages on a background thread.
 */
package com.obvarel.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.downloadmgr.DownloadMgr;
import com.common.downloadmgr.content.DownloadInfo;
import com.common.downloadmgr.content.DownloadStatus;
import com.j256.ormlite.dao.Dao;
import com.obvarel.app.GloableParams;
import com.obvarel.app.R;
import com.obvarel.app.adapter.FcdTopicListAdapter;
import com.obvarel.app.db.DataHelper;
import com.obvarel.app.db.FcdTopicInfo;
import com.obvarel.app.net.CommonErrorException;
import com.obvarel.app.utils.LogUtil;
import com.obvarel.app.utils.NetUtil;
import com.obvarel.app.utils.PromptManager;
import com.obvarel.app.utils.ZipTools;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 下载列表页
 */
public class EnglishFcdDownloadFragment extends BaseFragment{
    private View view;
    private XListView lv_download_List;
    private EnglishFcdItemListener itemListener;
    private FcdTopicListAdapter adapter;
    /**
     * Taken from the DataHelper singleton when the fragment is built and read only by selectDb;
     * save2DB writes through its own DAO instead.
     */
    private Dao<FcdTopicInfo, Integer> dao=DataHelper.getInstance().getTDao(FcdTopicInfo.class);
    private List<FcdTopicInfo> list;
    private RelativeLayout rl_download_finished;
    private RelativeLayout rl_download_unfinish;
    private TextView tv_download_finished;
    private TextView tv_download_unfinish;
    /**
     * These three files are set by the item listener for a finished row just before toShow, and
     * checkedTopic reads only them, so they must be assigned before it runs.
     */
    public File fileZip;
    public File filePdf;
    public File fileMp3;
    private DownloadInfo[] allDownloads;

    /**
     * DownloadMgr sends messages with arg1 as the download id and arg2 as the progress; the "what"
     * code picks the branch, and codes 7 and 8 are error reports.
     */
    private Handler handler = new Handler() {
        // A field rather than a local, so after the loop it still holds the last row examined, or
        // the value left by an earlier message when the adapter is empty.
        private FcdTopicInfo info;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadStatus.finished:
                    if (adapter != null) {
                        for (int i = 0; i < adapter.getCount(); i++) {
                            info = (FcdTopicInfo) adapter
                                    .getItem(i);
                            if (info.DownloadId == msg.arg1) {
                                info.Status = 4;
                                info.isFinished = true;
                                // updateView takes list-view positions, which run one ahead of
                                // adapter indexes because it reads list.get(pos - 1); adapter
                                // index 0 becomes position 1.
                                updateView(i + 1);
                                break;
                            }
                        }
                        // A mismatch here means the loop ran to its end without a break, or never
                        // ran, so the row is not in the list shown.
                        if (info == null || info.DownloadId != msg.arg1) { // 所示列表中没有这个下载（如另一页签）：取它存下的记录
                            info = EnglishFcdFragment.finishedTopic(getActivity(), msg.arg1);
                        }
                        // Saving first lets selectDb read the record with isFinished true, so a
                        // download finished on the unfinished tab leaves that tab when it reloads.
                        save2DB(info);
                        list=selectDb(finishType);
                        updateData();
                        // The unzip runs after the reload, so the pdf and mp3 that checkedTopic
                        // looks for may not exist yet when the row first appears.
                        doUnZip(info.ContentId);
                        LogUtil.info(EnglishFcdFragment.class, "download success!!!");
                    }
                    break;
                case DownloadStatus.downloading:
                    int currentProgress=msg.arg2;
                    if (adapter != null) {
                        for (int j = 0; j < adapter.getCount(); j++) {
                            FcdTopicInfo item= (FcdTopicInfo) adapter
                                    .getItem(j);
                            if (item.DownloadId == msg.arg1) {
                                item.Status=2;
                                item.isFinished = false;
                                // Progress is stored on the row object so updateView can draw it,
                                // and so a later redraw of the row can draw it again.
                                item.Progress = currentProgress;
                                updateView(j + 1);
                                break;
                            }
                        }
                        System.out.println("下载进度："+currentProgress);
                    }
                    break;
                case DownloadStatus.unknown:
                    if (adapter != null) {
                        for (int j = 0; j < adapter.getCount(); j++) {
                            FcdTopicInfo item= (FcdTopicInfo) adapter
                                    .getItem(j);
                            if (item.DownloadId == msg.arg1) {
                                item.Status = 1;
                                item.isFinished = false;
                                // On an unknown state the download is cancelled as well as the row
                                // reset to status 1, which shows the plain download icon again.
                                DownloadMgr.getInstance().cancelDownload(msg.arg1);
                                updateView(j + 1);
                                break;
                            }
                        }
                        LogUtil.info(EnglishFcdFragment.class, "download failure!!");
                    }
                    break;
                case 7:
                    if(msg!=null){
                        // The exception carried in obj is only logged; the user sees nothing for
                        // code 7.
                        CommonErrorException exception=(CommonErrorException)msg.obj;
                        if(exception!=null){
                            LogUtil.info(getClass(),exception.getDesString());
                        }
                    }
                    break;
                case 8:
                    if(msg!=null){
                         PromptManager.showToast(getActivity(), R.string.server_exeception);
                    }
                    break;
            }
        }
    };
    /**
     * 1 selects the finished tab and 0 the unfinished one; the same values are passed to selectDb.
     */
    private int finishType=1;
    /**
     * Directory that selectDb scans for package files; downloads are saved under the same
     * "topicList" folder of the cache path.
     */
    private String loacalCache=GloableParams.fcdCacheUrl+ "topicList";

    @Override
    public void onDestroy() {
        EnglishFcdFragment.removeListener(getActivity(), handler); // 离开后完成的下载不再回到这个页面
        super.onDestroy();
    }

    @Override
    public void initContentViews(ViewGroup parent) {
        setTitle(R.drawable.my_download_title);
        setTitleBg(R.drawable.efcd_title_bg);
        view = View.inflate(getActivity(), R.layout.fragment_fcd_download, parent);
        findView();
        setListener();
        initData();
    }
    private void initData() {
        // Starts on the finished tab, matching the initial value of finishType.
        list=selectDb(1);
        updateData();
    }
    private void setListener() {
        iv_base_back.setOnClickListener(this);
        rl_download_finished.setOnClickListener(this);
        rl_download_unfinish.setOnClickListener(this);
        itemListener=new EnglishFcdItemListener();
        lv_download_List.setOnItemClickListener(itemListener);
    }
    private void findView() {
        lv_download_List=(XListView)view.findViewById(R.id.lv_download_List);
        // Both pull gestures are turned off because the list is fully loaded from the database.
        lv_download_List.setPullLoadEnable(false);
        lv_download_List.setPullRefreshEnable(false);
        rl_download_finished=(RelativeLayout)view.findViewById(R.id.rl_download_finished);
        rl_download_unfinish=(RelativeLayout)view.findViewById(R.id.rl_download_unfinish);
        tv_download_finished=(TextView)view.findViewById(R.id.tv_download_finished);
        tv_download_unfinish=(TextView)view.findViewById(R.id.tv_download_unfinish);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_base_back:
                EnglishFcdFragment englishFcdFragment=new EnglishFcdFragment();
                changeFragment(englishFcdFragment, R.id.fragment_container, false);
                break;
            case R.id.rl_download_finished:
                finishType=1;
                rl_download_finished.setBackgroundResource(R.drawable.lbtn_circle_bg_green);
                rl_download_unfinish.setBackgroundResource(R.drawable.rbtn_circle_bg);
                // 0xffffffff is opaque white for the selected tab's text; 0x55000000 is
                // translucent black for the other tab.
                tv_download_finished.setTextColor(0xffffffff);
                tv_download_unfinish.setTextColor(0x55000000);
                list=selectDb(finishType);
                updateData();
                break;
            case R.id.rl_download_unfinish:
                finishType=0;
                rl_download_finished.setBackgroundResource(R.drawable.lbtn_circle_bg);
                rl_download_unfinish.setBackgroundResource(R.drawable.rbtn_circle_bg_green);
                tv_download_finished.setTextColor(0x55000000);
                tv_download_unfinish.setTextColor(0xffffffff);
                list=selectDb(finishType);
                updateData();
                break;
        }
    }
    /**
     * A new adapter is built on every reload; a null list leaves the old adapter and its rows on
     * screen.
     */
    private void updateData() {
        if(list!=null){
            adapter = new FcdTopicListAdapter(getActivity(), list,null,handler);
            lv_download_List.setAdapter(adapter);
        }
    }
    /**
     * Queries rows by isFinished, then keeps a record only if the cache directory holds a file
     * named after its ContentId; ContentId 12 needs "fcd_12.zip" for the finished tab and
     * "fcd_12.zip.partial" for the unfinished tab. The result is reversed from query order. It
     * returns null if the directory is missing, if the query throws, or if finishType is neither 0
     * nor 1.
     */
    private List<FcdTopicInfo> selectDb(int finishType) {
        switch (finishType) {
            case 0:
                List<FcdTopicInfo> unfinishedList=new ArrayList<FcdTopicInfo>();
                try {
                    List<FcdTopicInfo> list = dao.queryForEq("isFinished", false);
                    for (FcdTopicInfo topicInfo : list) {
                        String zipName="fcd_" + topicInfo.ContentId + ".zip" + ".partial";
                        File file=new File(loacalCache);
                        if(!file.exists()){
                            // A missing directory returns null even when records exist, so
                            // updateData keeps whatever adapter was there before.
                            return null;
                        }
                        File[] files = file.listFiles();
                        // Directory names are unique, so each record is added at most once.
                        for (File file2 : files) {
                            if(file2.isFile()&& file2.getName().equals(zipName)){
                                unfinishedList.add(topicInfo);
                            }
                        }
                    }
                    Collections.reverse(unfinishedList);
                    return unfinishedList;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                List<FcdTopicInfo> finishedList=new ArrayList<FcdTopicInfo>();
                try {
                    List<FcdTopicInfo> list= dao.queryForEq("isFinished", true);
                    for (FcdTopicInfo topicInfo : list) {
                        String zipName="fcd_" + topicInfo.ContentId + ".zip";
                        File file=new File(loacalCache);
                        if(!file.exists()){
                            return null;
                        }
                        File[] files = file.listFiles();
                        for (File file2 : files) {
                            if(file2.isFile()&& file2.getName().equals(zipName)){
                                finishedList.add(topicInfo);
                            }
                        }
                    }
                    Collections.reverse(finishedList);
                    return finishedList;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }
        return null;
    }
    /**
     * createOrUpdate inserts the record or updates the row with the same id; the DAO comes from a
     * new DataHelper built on the activity.
     */
    protected void save2DB(FcdTopicInfo info) {
        DataHelper helper=new DataHelper(getActivity());
        Dao<FcdTopicInfo, Integer> dao=helper.getTDao(FcdTopicInfo.class);
        try {
            dao.createOrUpdate(info);
        } catch (SQLException e) {
            PromptManager.showToast(getActivity(), "存入数据库失败！");
            e.printStackTrace();
        }
        LogUtil.info(EnglishFcdDownloadFragment.class, "存入数据库成功！");
    }
    /**
     * Extraction writes into the same topicList directory on a new thread, and nothing reports
     * back when it is done; any exception is only printed.
     */
    protected void doUnZip(int ContentId) {
        final String  filePath=GloableParams.fcdCacheUrl+"topicList/fcd_"+ContentId+".zip";
        new Thread(){
            @Override
            public void run() {
                try {
                    ZipTools.unZipFile(filePath, GloableParams.fcdCacheUrl+"topicList");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            };
        }.start();
    }
    /**
     * Chooses by checkedTopic: with no files (-1) it asks NetUtil for confirmation and then
     * downloads; with the zip only (0) it resets the row to status 1; with both pdf and mp3 (1) it
     * opens the viewer.
     */
    private void toShow(final FcdTopicInfo topicInfo,final int position,final String url) {
        switch (checkedTopic(topicInfo)) {
            case -1:
                NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
                    @Override
                    public void isContinue(Boolean b) {
                        if(b){
                            addDownload(position, topicInfo, url);
                        }
                    }
                });
                break;
            case 0:
                PromptManager.showToast(getActivity(), "下载失败！请重新下载！");
                topicInfo.Status = 1;
                topicInfo.isFinished = false;
                updateView(position);
                break;
            case 1:
                show(topicInfo);
                break;
        }
    }
    /**
     * The viewer gets the content id as a string argument named "contentId".
     */
    private void show(FcdTopicInfo topicInfo) {
        EnglishFcdShowFragment englishFcdShowFragment=new EnglishFcdShowFragment();
        Bundle bundle=new Bundle();
        bundle.putString("contentId", String.valueOf(topicInfo.ContentId));
        englishFcdShowFragment.setArguments(bundle);
        changeFragment(englishFcdShowFragment, R.id.fragment_container, true);
    }
    /**
     * Ignores its argument and tests only the files stored in the fields; the pdf and mp3 together
     * win over the zip.
     */
    public int checkedTopic(FcdTopicInfo topicInfo) {
        if (filePdf.exists()&&fileMp3.exists()) {
            //显示
            return 1;
        } else if(fileZip.exists()){
            //删除重新下载
            return 0;
        }else {
            //开始下载
            return -1;
        }
    }
    /**
     * The row is marked 3 and redrawn before the download is queued; the id returned by
     * DownloadMgr is stored and saved so handler can match later messages by arg1.
     */
    private void addDownload(int pos,FcdTopicInfo topicInfo,final String url) {
        topicInfo.Status = 3;
        updateView(pos);
        int DownloadId = DownloadMgr.getInstance().addDownload(url, getActivity(), GloableParams.fcdCacheUrl + "/topicList", "fcd_" +topicInfo.ContentId + ".zip",
                handler);
        topicInfo.DownloadId = DownloadId;
        allDownloads = DownloadMgr.getInstance()
                .getAllDownloads();
        save2DB(topicInfo);
    }
    /**
     * Redraws a single row without rebuilding the adapter. With the first visible position 3 and
     * pos 5, it takes child 2 of the list view and item 4 of list.
     */
    private void updateView(int pos) {
        // 得到第一个可显示控件的位置，
        int visiblePosition = lv_download_List.getFirstVisiblePosition();
        // 只有当要更新的view在可见位置的时候才更新，不可见时，跳过不更新
        if (pos - visiblePosition >= 0) {
            // 得到要更新的item的view
            View view = lv_download_List.getChildAt(pos
                    - visiblePosition);
            if (view == null) { // 在可见的行之下
                return;
            }
            // Assumes list is the same list the adapter was built on, which holds because
            // updateData passes it in.
            FcdTopicInfo item = list.get(pos - 1);
            FcdTopicListAdapter.ViewHolder holder = (FcdTopicListAdapter.ViewHolder) view.getTag();
            // Status maps to an icon: 0 and 1 show the download icon (0 also shows a failure
            // toast), 2 the progress text, 3 pause and 4 play.
            switch (item.Status) {
                case 0:
                    holder.tv_fcdtopic_status.setText("");
                    holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_download);
                    PromptManager.showToast(getActivity(),"下载失败！");
                    break;
                case 1:
                    holder.tv_fcdtopic_status.setText("");
                    holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_download);
                    break;
                case 2:
                    holder.tv_fcdtopic_status
                            .setBackgroundResource(R.drawable.fcd_progress);
                    holder.tv_fcdtopic_status.setText(item.Progress
                            + "");
                    break;
                case 3:
                    holder.tv_fcdtopic_status.setText("");
                    holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_pause);
                    break;
                case 4:
                    holder.tv_fcdtopic_status.setText("");
                    holder.tv_fcdtopic_status.setBackgroundResource(R.drawable.fcd_play);
                    break;
            }
        }
    }
    @Override
    public boolean catchBackPressed() {
        EnglishFcdFragment classFragment=new EnglishFcdFragment();
        changeFragment(classFragment, R.id.fragment_container, false);
        return true;
    }

    class EnglishFcdItemListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // getItemAtPosition takes the same list-view position that updateView expects, so
            // position is passed on unchanged.
            final FcdTopicInfo topicInfo=  (FcdTopicInfo) parent.getItemAtPosition(position);
            // The content's download address is also the key that DownloadMgr.getDownload uses to
            // find an existing download.
            final String url="http://downloads.example/server/server/content/dao/download/"+topicInfo.ContentId;
            if(topicInfo.isFinished){
                //显示操作
                int contentId=topicInfo.ContentId;
                final String  filePath=GloableParams.fcdCacheUrl+"/topicList/fcd_"+contentId+".zip";
                // Extracted files are expected as "<id>pdf.pdf" and "<id>mp3.mp3"; ContentId 12
                // gives "12pdf.pdf" and "12mp3.mp3".
                String filePdfDir=GloableParams.fcdCacheUrl+"/topicList/"+contentId+"pdf"+ ".pdf";
                final String  fileMp3Dir=GloableParams.fcdCacheUrl+"/topicList/"+contentId+"mp3"+".mp3";
                filePdf = new File(filePdfDir);
                fileMp3=new File(fileMp3Dir);
                fileZip=new File(filePath);
                topicInfo.Status = 4;
                toShow(topicInfo, position, url);
            }else{
                // A tap on a downloading row pauses it when DownloadMgr still knows the address;
                // otherwise the row goes back to status 1.
                if (topicInfo.Status == 2) {
                    DownloadInfo downloadInfo = DownloadMgr.getInstance()
                            .getDownload(url);
                    if (downloadInfo != null) {
                        topicInfo.Status = 3;
                        DownloadMgr.getInstance()
                                .pauseDownload(downloadInfo.downloadId);
                    } else {
                        topicInfo.Status = 1;
                    }
                    updateView(position);
                    topicInfo.isFinished = false;
                    save2DB(topicInfo);
                } else {
                    // Any other unfinished row starts or resumes only after NetUtil's callback
                    // confirms.
                    NetUtil.isContinueUse(getActivity(), new NetUtil.CallBack() {
                        @Override
                        public void isContinue(Boolean b) {
                            if(b){
                                DownloadInfo downloadInfo = DownloadMgr.getInstance()
                                        .getDownload(url);
                                if (downloadInfo == null) {
                                    int DownloadId = DownloadMgr
                                            .getInstance()
                                            .addDownload(
                                                    url,
                                                    getActivity(),
                                                    GloableParams.fcdCacheUrl
                                                            + "/topicList",
                                                    "fcd_" +topicInfo.ContentId + ".zip",
                                                    handler);
                                    topicInfo.DownloadId = DownloadId;
                                } else {
                                    DownloadMgr.getInstance().resumeDownload(
                                            downloadInfo.downloadId);
                                    // Adding the handler to a resumed download sends its progress
                                    // and finish messages to this fragment's handler.
                                    downloadInfo.addListener(getActivity(),
                                            handler);
                                }
                                // Set to downloading right away, so the next tap on this row goes
                                // to the pause branch.
                                topicInfo.Status = 2;
                                updateView(position);
                            }
                        }
                    });
                }
            }
        }
    }

}
