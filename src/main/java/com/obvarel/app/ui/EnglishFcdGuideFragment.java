/*
 * Shows a full-screen swipeable guide with a row of dots marking the current page. Pages come from
 * the files in the cache's guide folder when any exist, and from seven bundled drawables
 * otherwise. Tapping any page presses back to leave the guide, and the bottom tab bar hidden here
 * is shown again by EnglishFcdFragment.
 */
package com.obvarel.app.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obvarel.app.GloableParams;
import com.obvarel.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EnglishFcdGuideFragment extends BaseFragment
{
	private View view;
	private ArrayList<View> list;
	private ViewPager vp_guide;
	private ArrayList<ImageView> ivList;
	private LinearLayout ll_guide_dots;
	private LinearLayout ll_bottom;

    @Override
    public void initContentViews(ViewGroup container) 
    {
    	isShowTitle(false);
    	//bottom tab栏目隐藏
    	ll_bottom = (LinearLayout)getActivity().findViewById(R.id.ll_bottom);
    	// The tab bar is hidden so the guide covers the screen.
    	ll_bottom.setVisibility(LinearLayout.GONE);
    	
        //给上下文的contentView根节瑞添加子布局
        view = View.inflate(getActivity(), R.layout.fragment_guide, container);
    	
    	// findView must come first because initData fills the pager and dot row it looks up.
    	findView();
    	initData();
        setListener();
    }
    
    private void initData()
    {
    	list = new ArrayList<View>(); 
    	List<String> flieNames = getFileName();
    	// A null result means the folder could not be listed, and an empty one means it is missing
    	// or holds no plain files; both fall back to the bundled images.
    	if (flieNames == null || flieNames.size() < 1)
    	{
    		int[] resId = {R.drawable.guide1,R.drawable.guide2,R.drawable.guide3,R.drawable.guide4,R.drawable.guide5,
        			R.drawable.guide6,R.drawable.guide7
            };
            for (int i = 0; i < resId.length; i++)
            {
            	ImageView iv = new ImageView(getActivity());
            	iv.setBackgroundResource(resId[i]);
            	iv.setOnClickListener(new GuideClickListener());
            	list.add(iv);
            }
        } else
        {
        	for (String name : flieNames)
            {
            	ImageView iv = new ImageView(getActivity());
            	// Each file path is decoded into a drawable as the page background, in the order
            	// listFiles returns them.
            	iv.setBackgroundDrawable(Drawable.createFromPath(name));
            	iv.setOnClickListener(new GuideClickListener());
            	list.add(iv);
            }
        }
    	
        
        // Dots are created after list is filled, so there is one per page.
        fillDots();
        vp_guide.setAdapter(new PagerAdapter() 
		{
			@Override
			public boolean isViewFromObject(View view, Object object) 
			{
				// The page views themselves are the keys returned by instantiateItem, so identity
				// is enough.
				return view == object;
			}
			
			@Override
			public int getCount() 
			{
				return list.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) 
			{
				// Pages are built once in list and only attached and detached here, never
				// recreated.
				container.removeView(list.get(position));
			}
			
			@Override
			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}
			
			@Override
			public CharSequence getPageTitle(int position) {
				return position+"";
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) 
			{
				container.addView(list.get(position));
				return list.get(position);
			}
		});
        vp_guide.setOnPageChangeListener(new GuidePageChangeListener());
    }
    
    private void fillDots() 
	{
        ivList = new ArrayList<ImageView>();
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The first dot starts highlighted to match the pager's opening page; the loop from 1 adds
		// the rest dimmed.
		ImageView iv = new ImageView(getActivity());
		iv.setLayoutParams(params);
		iv.setImageResource(android.R.drawable.presence_online);
		ll_guide_dots.addView(iv);
		ivList.add(iv);

		for (int i = 1; i < list.size(); i++) 
		{
			ImageView iv1 = new ImageView(getActivity());
			iv1.setLayoutParams(params);
			iv1.setImageResource(android.R.drawable.presence_invisible);
			ll_guide_dots.addView(iv1);
			ivList.add(iv1);
		}
	}
    class GuidePageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) 
		{
			for (int i = 0; i < ivList.size(); i++) {
				ivList.get(i).setImageResource(android.R.drawable.presence_invisible);
			}
			// Dims every dot, then lights the one at the selected index; ivList and list have the
			// same length, so position is always in range.
			ivList.get(position).setImageResource(android.R.drawable.presence_online);
		}
	}
    
    private List<String> getFileName()
    {
    	List<String> list = new ArrayList<String>();
    	File file = new File(GloableParams.fcdCacheUrl+"/guide");
    	if (file.exists())
    	{
    		File[] listFiles = file.listFiles();
    		if (listFiles == null)
    		{
				// Null signals that the folder exists but could not be read; initData treats it
				// the same as an empty list.
				list = null;
			} else 
			{
				for (File f : listFiles)
				{
					if (f.isFile()) 
					{
						list.add(f.getAbsolutePath());
					}
				}
			}
    	}
		return list;
    }
    
    private void setListener()
	{
		
	}
    
    private void findView()
	{
		vp_guide = (ViewPager)view.findViewById(R.id.vp_guide);
		ll_guide_dots = (LinearLayout)view.findViewById(R.id.ll_guide_dots);
	}
    class GuideClickListener implements View.OnClickListener
	{
		
		@Override
		public void onClick(View v)
		{
			getActivity().onBackPressed();
		}
		
	}
	
}
