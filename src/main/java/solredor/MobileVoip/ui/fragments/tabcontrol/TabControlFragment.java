/*
 * Shows the home screen as swipeable tabs for calls, messages and mobile top-up, kept in a
 * ViewPager with a SlidingTabLayout strip above it. onViewCreated builds the TabPagerAdapter and
 * adds tabs from config permissions and the user's login state. After that, updateMobileTopUpTab
 * adds or removes the top-up tab whenever onResume runs or a user-state broadcast arrives. The
 * selected tab index and title are stored in the fragment arguments in onPause and restored in
 * onResume. The detail and body methods at the end forward to whichever tab page is current.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import GarleLin.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.comms.PermissionKeys;
import app.comms.AppUserControlApi;

import app.log.TraceLog;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipBlast.R;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ContainerFragment;

import shared.MobileVoip.BroadcastEvents;
import shared.MobileVoip.BroadcastSubscription;

public class TabControlFragment extends BaseFragment
{
	/**
	 * Pairs a tab's fragment with its title and type; the adapter keeps one of these per visible
	 * tab, in tab order.
	 */
	public static class TabPage
	{
		/**
		 * Same as the three-argument constructor, but also logs the fragment's class, so aFragment
		 * must not be null here.
		 */
		public static final TabPage newInstance(Fragment aFragment, String aName, TabFragmentType aType)
		{
			TabPage result = new TabPage(aFragment, aName, aType);

			TraceLog.verbose("ADAPTER", "[" + TabPage.class.getName() + "] " + ">>>>>>>>  newInstance > fragment: " + aFragment.getClass().getName() + " name: " + aName);

			return result;
		}

		private Fragment	fragment		= null;
		private String		name			= null;
		private TabFragmentType type = null;

		public TabPage()
		{
			super();
		}

		public TabPage(Fragment fragment, String name, TabFragmentType type)
		{
			this.fragment = fragment;
			this.name = name;
			this.type = type;
		}

		/**
		 * Creates a ContainerFragment for the stored type on first use when none was set, then
		 * keeps returning that same instance.
		 */
		public Fragment getFragment()
		{
			if( fragment == null )
			{
				fragment = ContainerFragment.newInstance(type, false); // default
			}
			return fragment;
		}

		public String getName()
		{
			return name;
		}

		public TabFragmentType getType()
		{
			return type;
		}

		public void setFragment(Fragment fragment)
		{
			this.fragment = fragment;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setType(TabFragmentType type)
		{
			this.type = type;
		}
	}

	/**
	 * Holds the ordered list of TabPage entries and maps pager positions onto them; it also
	 * listens for page changes so it can hide the old page and show the new one.
	 */
	private class TabPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener
	{
		FragmentManager	mFragmentManager;
		/**
		 * Position of the page currently marked visible, or -1 before any page has been selected.
		 */
		private int		mVisiblePage;
		private List<TabPage>	mTabPages;

		/**
		 * Constructor
		 * 
		 * @param aFragmentMgr
		 *            (FragmentManager)
		 */
		public TabPagerAdapter(FragmentManager aFragmentMgr)
		{
			super(aFragmentMgr);
			mFragmentManager = aFragmentMgr;
			// The field has no initializer, so a fresh adapter always starts with a new empty
			// list.
			if( mTabPages == null ) mTabPages = new ArrayList<TabPage>();
			else mTabPages.clear();
			mVisiblePage = -1;
		}

		/**
		 * Appends a tab of the given type at the end of the list, so the call order sets the tab
		 * order.
		 */
		public void addTab(TabFragmentType aTabFragmentType)
		{
			// Fragments restored by the child FragmentManager, for example after re-creation, are
			// reused when their tab type matches, rather than creating a duplicate.
			List<Fragment> fragments = mFragmentManager.getFragments();

			Fragment fragment = null;

			if( fragments != null )
			{
				for (Fragment frag : fragments)
				{
					// Every non-null fragment held by this manager is cast to BaseFragment, so
					// each of them must extend it.
					if( frag != null && ((BaseFragment)frag).getTabFragmentType() == aTabFragmentType )
					{
						// found
						fragment = frag;
						break;
					}
				}
			}

			String tabName = "";
			switch( aTabFragmentType )
			{
				case Call:
					tabName = getBaseResources().getString(R.string.tab_title_call);
					if( fragment == null ) fragment = CallTabControlFragment.newInstance(aTabFragmentType);
					break;
				case Message:
					tabName = getBaseResources().getString(R.string.tab_title_message);
					if( fragment == null ) fragment = ContainerFragment.newInstance(aTabFragmentType, false);
					break;
				case MobileTopUp:
					tabName = getBaseResources().getString(R.string.tab_title_topup);
					if( fragment == null ) fragment = ContainerFragment.newInstance(aTabFragmentType, false);
					break;
				// Other types keep an empty title; if no fragment was found, TabPage.getFragment
				// creates a ContainerFragment later.
				default:
					break;
			}

			TabPage tp = TabPage.newInstance(fragment, tabName, aTabFragmentType);
			try
			{
				mTabPages.add(tp);
			} catch( Exception e )
			{
				TraceLog.verbose("ADAPTER", "[" + getClass().getName() + "] addTab > Exception: " + e.getMessage());
			}
		}

		@Override
		public int getCount()
		{
			return mTabPages.size();
		}

		/**
		 * Needed so that adding or removing the top-up tab at runtime rebuilds the pages, rather
		 * than leaving stale fragments at shifted positions.
		 */
		@Override
		public int getItemPosition(Object aObject)
		{
			// Forces all pages to be recreated on notifyDataSetChanged().
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int aPos)
		{
			String name = null;

			Fragment result = null;
			if( mTabPages != null && aPos < getCount() )
			{
				result = mTabPages.get(aPos).getFragment();
				name = mTabPages.get(aPos).getName();
			}

			if( result != null )
			{
				TraceLog.verbose("ADAPTER", "[" + getClass().getName() + "] " + ">>>>>>>>  getItem > pos: " + aPos + " fragment: " + result.getClass().getName() + " name: " + name);
			}

			return result;
		}

		public List<TabPage> getItems()
		{
			return mTabPages;
		}

		@Override
		public void onPageScrollStateChanged(int page)
		{
		}

		@Override
		public void onPageScrolled(int page, float positionOffset, int positionOffsetPixels)
		{
		}

		@Override
		public void onPageSelected(int position)
		{
			TraceLog.verbose("ADAPTER", "[" + getClass().getName() + "] " + ">>>>>>>>  onPageSelected(" + Integer.toString(position) + ") <<<<<<<<<<");
			setVisiblePage(position);
		}

		/**
		 * getPageTitle()
		 * 
		 * Returns the page title for the top indicator
		 */
		@Override
		public CharSequence getPageTitle(int position)
		{
			String name = mTabPages.get(position).getName();

			TraceLog.verbose("ADAPTER", "[" + getClass().getName() + "] " + ">>>>>>>>  getPageTitle > pos: " + position + " name: " + name);
			return name;
		}

		/**
		 * Removes only the first page of the given type. Breaking right after the remove keeps the
		 * for-each loop from advancing over the changed list, which would throw
		 * ConcurrentModificationException.
		 */
		public void removeTab(TabFragmentType aType)
		{
			for (TabPage tab : mTabPages)
			{
				if( tab.getType() == aType )
				{
					mTabPages.remove(tab);
					break;
				}
			}
		}

		/**
		 * Hides the previously visible page, if there is one, before showing the new page, so at
		 * most one page is flagged visible at a time. Then it reports the switch through mTracker.
		 */
		public void setVisiblePage(int aPageNo)
		{
			if( mVisiblePage >= 0 )
			{
				BaseFragment bf = (BaseFragment) getItem(mVisiblePage);
				TraceLog.verbose("ADAPTER", "[" + getClass().getName() + "] " + ">>>>>>>>  setVisiblePage(" + Integer.toString(aPageNo) + "), old visible page: " + mVisiblePage + " fragment: "
						+ (bf.getClass().getName()));
				bf.setVisibility(false);
			}

			BaseFragment bf = (BaseFragment) getItem(aPageNo);
			TraceLog.verbose("ADAPTER",
					"[" + getClass().getName() + "] " + ">>>>>>>>  setVisiblePage(" + Integer.toString(aPageNo) + "), set visible page: " + aPageNo + " fragment: " + (bf.getClass().getName()));
			bf.setVisibility(true);
			mVisiblePage = aPageNo;

			String currentPageName = "";
			TraceLog.verbose("FRAGMENT", "[" + getClass().getName() + "], Current fragment name: " + bf.getFragmentTag());
			// For a ContainerFragment, the screen name reported is the tag of its inner body
			// fragment; for other fragments it is their own tag.
			if( bf instanceof ContainerFragment )
			{
				currentPageName = ((ContainerFragment)bf).getBodyFragmentTag();
			}
			else
			{
				currentPageName = bf.getFragmentTag();				
			}
			mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl), bf.getTabFragmentType().toString(), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
					1L);
			mTracker.trackScreen(currentPageName);
		}
	}

	/**
	 * These are static, so every instance of this fragment shares them; each onViewCreated
	 * replaces them with the new view's pager, adapter and tab strip.
	 */
	private static ViewPager		mPager;
	private static TabPagerAdapter	mAdapter;
	private static SlidingTabLayout	mSlidingTabLayout;

	public static int getLayoutIds()
	{
		return R.layout.fragment_tabcontrol;
	}

	/**
	 * Determines whether the requested tab is already available.
	 */
	private boolean containsTabFragment(TabFragmentType aType)
	{
		boolean result = false;

		List<TabPage> tabPages = mAdapter.getItems();

		for (TabPage tabPage : tabPages)
		{
			if( tabPage != null )
			{
				if( tabPage.getType() == aType )
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * updateMobileTopUpTab
	 * 
	 * Determines whether the MobileTopUp tab has to be added or deleted.
	 * 
	 * @param aUserState
	 *            (int)
	 */
	private void updateMobileTopUpTab(int aUserState)
	{
		final AppUserControlApi.Credentials credentials = new AppUserControlApi.Credentials();
		boolean bIsAllowed = getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up);
		boolean bIsUserPermitted = getApp().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, credentials);
		TabFragmentType tabFragmentType = TabFragmentType.MobileTopUp;
		boolean exists = containsTabFragment(tabFragmentType);

		IUserAccount.UserState userState = IUserAccount.UserState.parse(aUserState);

		if( (userState == IUserAccount.UserState.LoggedOn) )
		{
			TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + "> receive() < LOGGED ON, show MobileTopUp");
			if( bIsAllowed && bIsUserPermitted )
			{
				if( !exists )
				{
					TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + "> receive() < Add MobileTopUp Tab");
					mAdapter.addTab(tabFragmentType);
					mAdapter.notifyDataSetChanged();
					// Rebinding the tab strip rebuilds its titles from the adapter, which now has
					// one more page.
					mSlidingTabLayout.setViewPager(mPager);
				}
			}
		}
		else
		{
			TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + "> receive() < LOGGED OFF, hide MobileTopUp (" + mAdapter.getCount() + ")");
			// Removal indexes pages by the tab's position in mTabPages, which differs from the
			// enum's getValue() when a tab before it is absent.
			if( exists )
			{
				TabFragmentType aType = TabFragmentType.MobileTopUp;
				int pos = 0;
				while( mAdapter.getItems().get(pos) == null || mAdapter.getItems().get(pos).getType() != aType ) pos++;
				Fragment frag = mAdapter.getItem(pos);
				if( frag != null )
				{
					mAdapter.destroyItem(mPager, pos, frag);
				}
				mAdapter.removeTab(aType);
				// When the removed page was the visible one, the previous page takes over. In the
				// example above, a visible page of 1 becomes 0, and the pager then moves to Call.
				if( mAdapter.mVisiblePage == pos ) mAdapter.mVisiblePage--;
				mAdapter.notifyDataSetChanged();
				mSlidingTabLayout.setViewPager(mPager);
				mPager.setCurrentItem(mAdapter.mVisiblePage);
				TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + "> receive() -> REMOVED from tabs (" + mAdapter.getCount() + ")");
			}
		}
	}

	public TabControlFragment()
	{
		super();
		mTitle = "Home";
		// Makes sure an arguments bundle exists, so onPause has a place to store the selected tab
		// and title.
		if( getArguments() == null )
		{
			Bundle args = new Bundle();
			setArguments(args);
		}
	}

	public TabFragmentType getCurrentFragmentType()
	{
		// Uses the pager's current position; this needs onViewCreated to have run, because
		// mAdapter and mPager are null until then.
		BaseFragment result = ((BaseFragment) mAdapter.getItem(mPager.getCurrentItem()));
		return result.m_eTabFragmentType;
	}

	public BaseFragment getCurrentTabFragment()
	{
		return (BaseFragment) mAdapter.getItem(mPager.getCurrentItem());
	}

	public void goToTab(TabFragmentType aType)
	{
		if( mAdapter != null )
		{
			boolean bTabPageFound = false;
			int i = 0;
			// i counts every entry, null ones included, so it stays equal to the adapter position
			// that is passed to setCurrentItem.
			for (TabPage tabPage : mAdapter.getItems())
			{
				if( (tabPage != null) && (tabPage.getType() == aType) )
				{
					Fragment frag = tabPage.getFragment();
					if( frag == null )
					{
						frag = mAdapter.getItem(i);
					}
					// If the pager is null, the loop goes on past the match and the tab is logged
					// as not found.
					if( mPager != null )
					{
						mPager.setCurrentItem(i);
						bTabPageFound = true;
						break;
					}
				}
				i++;
			}
			if( !bTabPageFound )
			{
				TraceLog.verbose("TABCTRL", "TabPage NOT found! (" + aType.toString() + ")");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>>  onCreateView() <<<<<<<<<<");
		return aInflater.inflate(getLayoutIds(), aContainer, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Bundle bundle = getArguments();
		if( bundle != null )
		{
			// Saved in the arguments rather than only in the instance state, so the tab survives
			// the view being rebuilt while the fragment object itself stays alive.
			int selectedTab = mPager.getCurrentItem();
			bundle.putInt("SelectedTab", selectedTab);
			bundle.putCharSequence("Title", mTitle);

			TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>>  onPause() > seletctedTab: " + selectedTab);
		}
		else
		{
			TraceLog.warn("TABCONTROL", "[" + getClass().getName() + "] " + ">  onPause() > No bundle available!!");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobileVoipApplication app = (MobileVoipApplication) getBaseActivity().getApplication();
		int userState = app.userAccountHandler.getUserState().getId();
		// The top-up tab is updated first, so the restored index below refers to the current tab
		// list. A stored value of 0 to 2 can point at a different tab if the top-up tab has since
		// appeared or disappeared.
		updateMobileTopUpTab(userState);

		// get selectedTab from bundle
		Bundle bundle = getArguments();
		if( bundle != null )
		{
			// -1 means nothing was stored, and in that case the pager keeps its current page.
			int selectedTab = bundle.getInt("SelectedTab", -1);
			mTitle = bundle.getCharSequence("Title");

			if( selectedTab >= 0 )
			{
				mPager.setCurrentItem(selectedTab);
				TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>>  onResume() > seletctedTab: " + selectedTab);
			}
		}

		getBaseActivity().refreshTabs();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if( mPager != null )
		{
			int selectedTab = mPager.getCurrentItem();
			outState.putInt("SelectedTab", selectedTab);
		}

		outState.putCharSequence("Title", mTitle);
	}

	/**
	 * onViewCreated()
	 * 
	 * <pre>
	 * - Initialise the viewpager and slidingtab to show the tabs
	 * 
	 * Call this method before onStart()
	 * 
	 * @param aView (View)
	 * @param aSavedInstanceState (Bundle)
	 */
	@Override
	public void onViewCreated(android.view.View aView, Bundle aSavedInstanceState)
	{
		FragmentManager fragMgr = getChildFragmentManager();
		final AppUserControlApi.Credentials credentialsResults = new AppUserControlApi.Credentials();
		boolean bVisibleSMS = getApp().permissionChecker.isEnabled(PermissionKeys.Permission.sms);
		boolean bIsAllowed = getApp().permissionChecker.isEnabled(PermissionKeys.Permission.show_mobile_top_up);
		boolean bIsUserPermitted = getApp().userAccountHandler.checkPermission(AppUserControlApi.AccountAction.MobileTopUp, credentialsResults);

		// Reset the title each time the view is created, it is saved in onPause().
		mTitle = getResources().getString(R.string.tabcontrol_fragment_title);

		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>>  onViewCreated() <<<<<<<<<<");
		mPager = ((ViewPager) aView.findViewById(R.id.pager));
		mSlidingTabLayout = (SlidingTabLayout) aView.findViewById(R.id.sliding_tabs);
		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");
		mAdapter = new TabPagerAdapter(fragMgr);
		mPager.setAdapter(mAdapter);
		// Keeps up to two pages on each side of the current one alive, so with at most three tabs
		// none of them is destroyed while swiping.
		mPager.setOffscreenPageLimit(2);

		// Call is always the first tab; Message and MobileTopUp follow only when enabled, so
		// positions shift when Message is absent.
		mAdapter.addTab(TabFragmentType.Call);

		if( bVisibleSMS )
		{
			mAdapter.addTab(TabFragmentType.Message);
		}

		// Show the Mobile TopUp if enabled in config, user has permissions.
		TabFragmentType tabFragmentType = TabFragmentType.MobileTopUp;
		boolean exists = containsTabFragment(tabFragmentType);
		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: " + bIsAllowed + " IsUserPermitted: "
				+ bIsUserPermitted + " isTabAvailable: " + exists);
		if( getApp().userAccountHandler.getUserState() == IUserAccount.UserState.LoggedOn )
		{
			TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");
			if( (bIsAllowed && bIsUserPermitted) )
			{
				mAdapter.addTab(tabFragmentType);
			}
		}
		else
		{
			TraceLog.verbose("TABCONTROL",
					"[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() -> current state: " + getApp().userAccountHandler.getUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage");

			// The enum's numeric value is used as the page position in this branch.
			Fragment frag = mAdapter.getItem(tabFragmentType.getValue());
			if( frag != null )
			{
				mAdapter.destroyItem(mPager, tabFragmentType.getValue(), frag);
			}
			mAdapter.removeTab(tabFragmentType);
		}

		// With neither SMS nor top-up enabled in config, only the Call tab can exist, so the tab
		// strip is hidden.
		if( (bVisibleSMS == false) && (bIsAllowed == false) )
		{
			mSlidingTabLayout.setVisibility(View.GONE);
		}

		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");
		mSlidingTabLayout.setViewPager(mPager);
		TraceLog.verbose("TABCONTROL", "[" + getClass().getName() + "] " + ">>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");
		mSlidingTabLayout.setOnPageChangeListener(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription aBCReceivers)
	{
		super.registerBroadcastReceivers(aBCReceivers);

		// The user-state broadcast re-runs the same add or remove logic as onResume, so the top-up
		// tab follows logins and logouts while the screen is open.
		aBCReceivers.register("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastEvents.IntentReceiver()
		{
			@Override
			public void receive(Intent intent)
			{
				// -1 is passed on when the extra is missing, and the result is left to
				// UserState.parse.
				int userState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
				updateMobileTopUpTab(userState);
			}
		});
	}

	@Override
	public void removeDetailFragment(Intent intent)
	{
		// Forwards to the current tab's page, which is cast to ContainerFragment; the same pattern
		// is used in setDetailFragment and setMainFragment.
		ContainerFragment frag = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
		if( frag != null )
		{
			frag.removeDetailFragment(intent);
		}
	}

	/**
	 * Places aFragment as the detail view inside the current tab's container, leaving the other
	 * tabs unchanged.
	 */
	public void setDetailFragment(BaseFragment aFragment)
	{
		ContainerFragment frag = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
		if( frag != null )
		{
			frag.setDetailFragment(aFragment);
		}
	}

	/**
	 * Replaces the body of the current tab's container with the given fragment and passes the
	 * intent along with it.
	 */
	public void setMainFragment(BaseFragment fragment, Intent intent)
	{
		ContainerFragment frag = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
		if( frag != null )
		{
			frag.setBodyFragmentWithIntent(fragment, intent);
		}
	}

}
