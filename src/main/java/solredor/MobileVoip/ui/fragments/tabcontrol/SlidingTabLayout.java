/*
 * Keeps a LinearLayout of TextView tabs in step with a ViewPager. setViewPager unhooks any earlier
 * pager, rebuilds the tabs from the adapter's titles and registers mPagerListener. That listener
 * marks the selected tab and forwards every page event to the optional outside listener. Clicks go
 * the other way: they set the pager's current item, which comes back to selectTab through
 * onPageSelected.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip over a ViewPager: one title per page in a horizontal scroll view. A tap on a title
 * shows its page, and the strip marks and scrolls to the page the pager shows.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
	/**
	 * The scroll view's only child; each tab sits in it at the same index as its page.
	 */
	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mPageChangeListener;

	/**
	 * Registered on the pager in place of the outside listener, so the strip sees page selections
	 * while the outside listener still gets all three events.
	 */
	private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if( mPageChangeListener != null ) mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position)
		{
			selectTab(position);
			if( mPageChangeListener != null ) mPageChangeListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state)
		{
			if( mPageChangeListener != null ) mPageChangeListener.onPageScrollStateChanged(state);
		}
	};

	public SlidingTabLayout(Context context)
	{
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// fillViewport stretches the strip to the view's width when the tabs are narrower, so the
		// weighted tabs share the full width.
		setFillViewport(true);
		mTabStrip = new LinearLayout(context);
		addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The listener gets the pager's page events through the strip.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener)
	{
		mPageChangeListener = listener;
	}

	/**
	 * Binds the strip to the pager and builds one tab per page title the adapter has now; call it
	 * again after the pages change.
	 */
	public void setViewPager(ViewPager viewPager)
	{
		// Removing the listener from the old pager first stops that pager from moving this strip
		// after a rebind.
		if( mViewPager != null ) mViewPager.removeOnPageChangeListener(mPagerListener);
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		// A null pager only unbinds and leaves the strip empty.
		if( viewPager == null ) return;
		viewPager.addOnPageChangeListener(mPagerListener);

		PagerAdapter adapter = viewPager.getAdapter();
		int count = (adapter != null) ? adapter.getCount() : 0;
		// 16 dp in pixels; for example, density 2.0 gives 32 px at the sides and 16 px above and
		// below.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < count; i++)
		{
			// Copied into a final local so that each click listener keeps its own position.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding / 2, padding, padding / 2);
			tab.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip's width.
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position)
	{
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
		{
			mTabStrip.getChildAt(i).setSelected(i == position);
		}
		View tab = mTabStrip.getChildAt(position);
		// Scrolls so that the selected tab's left edge meets the view's left edge; a position with
		// no tab, such as 0 in an empty strip, is skipped.
		if( tab != null ) smoothScrollTo(tab.getLeft(), 0);
	}
}
