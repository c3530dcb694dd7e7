/*
 * Shows the Call tab as a pager of three pages in the order given by PAGES, with a
 * SlidingTabLayout strip above it. The adapter builds each page on demand from PAGES and titles it
 * with TabFragmentType.toString. setViewPager is called only after setAdapter, so the strip finds
 * the page count and titles it needs.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.contacts.CallHistoryFragment;
import app.contacts.ContactsFragment;
import app.contacts.DialerFragment;

import solredor.MobileVoip.enums.TabFragmentType;
import solredor.VoipBlast.R;

/**
 * Body of the Call tab in the tab host: the call pages (history, contacts, dial pad) in a pager
 * under their own tab strip.
 */
public class CallTabControlFragment extends BaseFragment
{
	/**
	 * Pager positions index into this array: 0 is History, 1 is Contacts, 2 is Dialer.
	 */
	private static final TabFragmentType[] PAGES = { TabFragmentType.History, TabFragmentType.Contacts, TabFragmentType.Dialer };

	public static CallTabControlFragment newInstance(TabFragmentType aTabFragmentType)
	{
		CallTabControlFragment fragment = new CallTabControlFragment();
		// Replaces the Call type that the constructor set, so newInstance decides the tab type.
		fragment.m_eTabFragmentType = aTabFragmentType;
		return fragment;
	}

	public CallTabControlFragment()
	{
		m_eTabFragmentType = TabFragmentType.Call;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_tabcontrol, container, false);
		ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
		// The child fragment manager is used because the pages live inside this fragment.
		// FragmentStatePagerAdapter may destroy pages that are off screen, keeping their saved
		// state.
		pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager())
		{
			@Override
			public int getCount()
			{
				return PAGES.length;
			}

			@Override
			public Fragment getItem(int aPos)
			{
				switch( PAGES[aPos] )
				{
					case History:
						return new CallHistoryFragment();
					case Contacts:
						return new ContactsFragment();
					// Any type other than History or Contacts falls through to the dial pad, which
					// is what Dialer at position 2 gets.
					default:
						return new DialerFragment();
				}
			}

			@Override
			public CharSequence getPageTitle(int aPos)
			{
				return TabFragmentType.toString(PAGES[aPos]);
			}
		});
		((SlidingTabLayout) rootView.findViewById(R.id.sliding_tabs)).setViewPager(pager);
		return rootView;
	}
}
