/*
 * Gives ListView a pull-down refresh header and a pull-up or tap load-more footer, both driven
 * from onTouchEvent. During a drag, the header's inner container height or the footer content's
 * bottom margin follows the finger. On release, the view decides whether to call
 * IXListViewListener.onRefresh or onLoadMore. mPullRefreshing and mPullLoading are the busy flags.
 * The caller must end each operation with stopRefresh or stopLoadMore; until it does, the header
 * stays open at its content height and the footer keeps showing its progress bar.
 */
package com.obvarel.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvarel.app.R;
import com.obvarel.app.utils.DensityUtil;

/**
 * 下拉刷新、上拉加载更多的 ListView。
 * The constructor adds exactly one header of its own (the pull header), so callers subtract one
 * from item positions. The footer is added once, on the first setAdapter. Both features start
 * off; the caller turns them on with setPullRefreshEnable / setPullLoadEnable.
 */
public class XListView extends ListView {

	/** 拖动距离与头部/底部伸缩距离之比 */
	private static final float OFFSET_RADIO = 1.8f;

	/** 上拉超过此距离(dp)松开即加载更多 */
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/** 头部内容高度(dp)，与 xlistview_header 中的高度一致 */
	private static final int HEADER_HEIGHT = 60;

	/**
	 * Header and footer share these three states: idle hint, "release now" hint and in-progress
	 * spinner.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	/**
	 * -1 means no touch is being tracked; onTouchEvent takes a fresh baseline when it sees this
	 * value.
	 */
	private float mLastY = -1;

	private IXListViewListener mListViewListener;

	// 头部
	private LinearLayout mHeaderView;
	/**
	 * The pull depth is stored as this container's layout height; mHeaderView is only the wrapper
	 * that is added to the list.
	 */
	private LinearLayout mHeaderContainer;
	private View mHeaderViewContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private TextView mHeaderHintView;
	/**
	 * The header's content height in px; pulling beyond it arms a refresh, and during a refresh
	 * the header settles at this height.
	 */
	private int mHeaderViewHeight;
	private boolean mEnablePullRefresh = false;
	private boolean mPullRefreshing = false;

	// 底部
	private LinearLayout mFooterView;
	private View mFooterViewContent;
	private ProgressBar mFooterProgressBar;
	private TextView mFooterHintView;
	/**
	 * The footer bottom margin, in px, that a pull must exceed for a release to load more.
	 */
	private int mPullLoadDelta;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Keeps setAdapter from adding the footer a second time.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// The dp constants are converted once; at density 2.0, for example, 60dp becomes 120px and
		// 50dp becomes 100px.
		mHeaderViewHeight = DensityUtil.dip2px(context, HEADER_HEIGHT);
		mPullLoadDelta = DensityUtil.dip2px(context, PULL_LOAD_MORE_DELTA);

		// 头部：外层随内容伸缩，内层高度随下拉改变，内容贴底显示
		mHeaderView = new LinearLayout(context);
		mHeaderContainer = (LinearLayout) View.inflate(context,
				R.layout.xlistview_header, null);
		// The height starts at 0, so the header is fully collapsed until a pull changes this
		// layout parameter.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderViewContent = mHeaderContainer
				.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer
				.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderContainer
				.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHintView = (TextView) mHeaderContainer
				.findViewById(R.id.xlistview_header_hint_textview);
		// Hidden until setPullRefreshEnable(true).
		mHeaderViewContent.setVisibility(View.INVISIBLE);
		// A non-selectable header added in the constructor, so it always occupies position 0.
		addHeaderView(mHeaderView, null, false);

		// 底部：点击即加载更多
		mFooterView = (LinearLayout) View.inflate(context,
				R.layout.xlistview_footer, null);
		mFooterViewContent = mFooterView
				.findViewById(R.id.xlistview_footer_content);
		mFooterProgressBar = (ProgressBar) mFooterView
				.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHintView = (TextView) mFooterView
				.findViewById(R.id.xlistview_footer_hint_textview);
		// Hidden until setPullLoadEnable(true) makes it visible.
		mFooterViewContent.setVisibility(View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 底部只添加一次
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter so the list includes it in its header and footer
			// wrapping; later calls go straight to super.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!mEnablePullRefresh) {
			mHeaderViewContent.setVisibility(View.INVISIBLE);
		} else {
			mHeaderViewContent.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 是否允许上拉加载更多；允许时底部回到“查看更多”，不允许时隐藏底部
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mFooterViewContent.setVisibility(View.GONE);
			// Both listeners are cleared, so a tap on a hidden footer starts no load.
			mFooterView.setOnClickListener(null);
			mFooterViewContent.setOnClickListener(null);
		} else {
			// Clears any load that was still running, so re-enabling always shows the idle "load
			// more" hint.
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
			mFooterViewContent.setVisibility(View.VISIBLE);
			View.OnClickListener l = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap starts the same load as a pull, without any height change.
					startLoadMore();
				}
			};
			mFooterView.setOnClickListener(l);
			mFooterViewContent.setOnClickListener(l);
		}
	}

	/**
	 * 停止刷新，收起头部
	 */
	public void stopRefresh() {
		// Does nothing unless a release started a refresh, so a stray call cannot collapse a
		// header the user is still dragging.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			// mPullRefreshing is already false here, so resetHeaderHeight collapses the header to
			// 0.
			resetHeaderHeight();
		}
	}

	/**
	 * 停止加载更多，底部回到“查看更多”
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void startLoadMore() {
		// Set before the callback so a drag during loading cannot overwrite the loading footer in
		// updateFooterHeight.
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Clamped so an upward drag can never give a negative layout height.
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer
				.getLayoutParams();
		lp.height = height;
		mHeaderContainer.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		// The delta is added to the current height; for example, 100px plus 27 gives 127.
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			// While no refresh is running, the hint follows the threshold: at density 2.0, a
			// height above 120px shows "ready" and anything else shows "normal".
			if (getHeaderVisibleHeight() > mHeaderViewHeight) {
				setHeaderState(STATE_READY);
			} else {
				setHeaderState(STATE_NORMAL);
			}
		}
		// Pins the list to its first row so the growing header does not scroll away.
		setSelection(0); // 保持在顶部
	}

	/**
	 * 刷新中收回到头部内容的高度，否则完全收起
	 */
	private void resetHeaderHeight() {
		// During a refresh, an open header settles back to the content height so the spinner stays
		// in view; in every other case it closes.
		if (mPullRefreshing && getHeaderVisibleHeight() > 0) {
			setHeaderVisibleHeight(mHeaderViewHeight);
		} else {
			setHeaderVisibleHeight(0);
		}
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) mFooterViewContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		if (margin < 0)
			margin = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterViewContent
				.getLayoutParams();
		lp.bottomMargin = margin;
		mFooterViewContent.setLayoutParams(lp);
	}

	private void updateFooterHeight(float delta) {
		// A larger bottom margin lifts the footer content; values below 0 are clamped in
		// setFooterBottomMargin.
		setFooterBottomMargin(getFooterBottomMargin() + (int) delta);
		if (!mPullLoading) {
			if (getFooterBottomMargin() > mPullLoadDelta) {
				setFooterState(STATE_READY);
			} else {
				setFooterState(STATE_NORMAL);
			}
		}
	}

	private void setHeaderState(int state) {
		// The arrow points the other way only in the READY state, telling the user that letting go
		// will trigger the action.
		mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
		if (state == STATE_LOADING) {
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintView.setText(R.string.xlistview_header_hint_loading);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			mHeaderHintView.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		if (state == STATE_LOADING) {
			mFooterHintView.setVisibility(View.INVISIBLE);
			mFooterProgressBar.setVisibility(View.VISIBLE);
		} else {
			mFooterHintView.setVisibility(View.VISIBLE);
			mFooterProgressBar.setVisibility(View.INVISIBLE);
			mFooterHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Sets a baseline when the previous gesture was cleared or no DOWN was seen, so the first
		// MOVE gives a delta near 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A positive delta means the finger moved down; mLastY is then updated, so each MOVE
			// handles only the distance since the last event.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header branch wins over the footer branch. It runs when the list is at its first
			// row and the header is either open already or being pulled down; a 54px downward
			// move, for example, adds 54 / 1.8 = 30px. The footer branch needs the last row
			// visible, which with the footer added is the footer itself, and an upward move gives
			// a negative delta that is negated to grow the margin.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 在顶部下拉：头部随手指变高
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			} else if (mEnablePullLoad
					&& getLastVisiblePosition() == getCount() - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				// 在底部上拉：底部随手指升高
				updateFooterHeight(-deltaY / OFFSET_RADIO);
			}
			break;
		// Every action other than DOWN and MOVE, including UP and CANCEL, counts as a release.
		default:
			// 松开
			mLastY = -1;
			if (getHeaderVisibleHeight() > 0) {
				if (mEnablePullRefresh
						&& getHeaderVisibleHeight() > mHeaderViewHeight) {
					// Set before resetHeaderHeight so that the reset keeps the header at its
					// content height instead of closing it.
					mPullRefreshing = true;
					setHeaderState(STATE_LOADING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Also runs when the threshold was not reached, and then closes the header
				// completely.
				resetHeaderHeight();
			}
			if (getFooterBottomMargin() > 0) {
				if (mEnablePullLoad && getFooterBottomMargin() > mPullLoadDelta) {
					startLoadMore();
				}
				// The margin always returns to 0 on release; from then on, only the footer state
				// shows that a load is running.
				setFooterBottomMargin(0);
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and item clicks keep working
		// during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新、上拉加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
