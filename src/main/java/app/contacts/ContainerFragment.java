/*
 * Hosts one body fragment per tab inside this fragment's child fragment manager and relays menu,
 * detail, visibility and back-press calls to it. The tab type comes from the "TabFragmentType"
 * argument that newInstance stores. onCreateView reads that argument, gives the root view an id
 * from it, and reuses or creates the matching body fragment for Call, Message or MobileTopUp.
 * After that, setBodyFragment swaps the body pane and manages the child back stack, and
 * onBackPressed pops that stack and reads the pane again. The bodyFragment field is the shared
 * state that onCreateView, setBodyFragment and onBackPressed each reassign.
 */
package app.contacts;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.contactdetails.DebugSettingsFragment;
import app.contactdetails.EventListFragment;
import app.contactdetails.OverviewFragment;
import app.log.TraceLog;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.VoipBlast.R;

import shared.MobileVoip.BroadcastSubscription;

/**
 * Fragment that contains a body fragment.
 */
public class ContainerFragment extends BaseFragment
{
    //--------Constants--------
    public static int getLayoutIds() {
        // Layout resource inflated by onCreateView; it supplies the body_pane, center_of_layout,
        // footer_pane and empty_detail_pane_text views that the other methods look up.
        return R.layout.fragment_container;
    }

    //--------Private variables--------
    private BaseFragment bodyFragment = null;
    /**
     * Looked up in onCreateView and null until then, so every use checks it first. onBackPressed
     * shows it only for a Message body with an empty child back stack; other paths hide it.
     */
    private View emptyDetailPane = null;
    /**
     * Only setVisibility changes this, and only while a body fragment exists. It gates
     * onCreateOptionsMenu and is the value isRefreshVisible returns.
     */
    private boolean visible = false;

//--------Public functions--------
    /**
     * Constructor.
     */
    public ContainerFragment()
    {
        TraceLog.verbose("CONTAINER", "[" + getClass().getName() + "]Constructor Container Fragment > Id: " + getId());
    }

    /**
     * Gets new instance
     * @param tabType tabtype, shouldn't be NULL
     * @param isVisible is true or false
     * @return reference to object
     */
    static public final ContainerFragment newInstance(TabFragmentType tabType, boolean isVisible)
    {
        // tabType.toString() throws a NullPointerException on a null tab type, which is why the
        // parameter must not be null.
        TraceLog.verbose("CONTAINER", "ContainerFragment > newInstance Container type: " + tabType.toString()+ ", visible: "+isVisible);

        ContainerFragment containerFragment = new ContainerFragment();

        Bundle arguments = new Bundle(1);

        // This key is read back by onCreate, onCreateView and onResume; onPause overwrites it in
        // this same bundle with the body fragment's tab type.
        arguments.putSerializable("TabFragmentType", tabType);

        containerFragment.setArguments(arguments);

        return containerFragment;
    }

    /**
     * Gets fragment tag
     */
    public String getBodyFragmentTag()
    {
        // Returns an empty string when no body fragment has been set, instead of null.
        String fragmentTag = "";
        if (null != bodyFragment)
        {
            TraceLog.verbose("CONTAINER", "getBodyFragmentTag " + "(" + bodyFragment.getFragmentTag() + ")");
            fragmentTag = bodyFragment.getFragmentTag();
        }

        return fragmentTag;
    }

    /**
     * Gets the type of body fragment
     * @return Body fragment type <br/>
     */
    public TabFragmentType getBodyTabFragmentType()
    {
        // Stays Unknown when there is no body fragment.
        TabFragmentType fragmentType = TabFragmentType.Unknown;
        if (bodyFragment != null) {
            {
                TraceLog.verbose("CONTAINER", "getFragmentType " + "(" + bodyFragment.getTabFragmentType().toString() + ")");
                fragmentType = bodyFragment.getTabFragmentType();
            }
        }

        return fragmentType;
    }

    /**
     * Hides the main pane in the UI
     */
    @Override
    public void hideMainPane()
    {
        // In portrait the body pane and the center divider are hidden. In landscape they stay
        // visible and only the empty detail pane is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (getView() != null)) {
            View bodyPane = getView().findViewById(R.id.body_pane);
            View centerOfLayout = getView().findViewById(R.id.center_of_layout);

            if (null != bodyPane) { bodyPane.setVisibility(View.GONE); }
            if (null != centerOfLayout) { centerOfLayout.setVisibility(View.GONE); }
        }

        // The empty detail pane is hidden in every orientation.
        if (null != emptyDetailPane)
        {
            emptyDetailPane.setVisibility(View.GONE);
        }
    }

    /**
     * Gets if refresh is visible
     *
     * @return boolean
     */
    public boolean isRefreshVisible()
    {
        return visible;
    }

    /**
     * Sets which body fragment with an intent parameter
     * @param fragment
     * @param mIntent intent
     */
    public void setBodyFragmentWithIntent(BaseFragment fragment, Intent mIntent)
    {
        Boolean shouldAddBackstack = true;
        // In landscape every body fragment is added to the back stack. In portrait only
        // DebugSettingsFragment, EventListFragment and OverviewFragment are added, so Back cannot
        // return from any other fragment to the one it replaced.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Class classClass = fragment.getClass();
            if (
                 classClass != DebugSettingsFragment.class &&
                 classClass != EventListFragment.class &&
                 classClass != OverviewFragment.class
               )
                shouldAddBackstack = false;
        }

        setBodyFragment(fragment, mIntent, shouldAddBackstack);
    }


    /**
     * Sets the body fragment.
     *
     * @param bodyFragment
     *            Fragment to be set. <br/>
     */
    public void setBodyFragment(BaseFragment bodyFragment, Intent mIntent, boolean addToBackStack)
    {
        if(null != bodyFragment)
        {
            this.bodyFragment = bodyFragment;
            // The body type is recorded before the switch, so it is updated even for MobileTopUp,
            // which commits no transaction.
            m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            TraceLog.verbose("CONTAINER", "setBodyFragment " + "(" + this.bodyFragment.getTabFragmentType().toString() + ") to: " + this.bodyFragment.getClass().getName());
            // Only Call and Message place the fragment in the body pane. MobileTopUp keeps the
            // reference but leaves the pane unchanged, and any other type is only logged.
            switch (this.bodyFragment.getTabFragmentType())
            {
                case Call:
                case Message:
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The fragment currently shown in the body pane decides below whether the back
                    // stack is cleared first.
                    BaseFragment fragment = (BaseFragment)fragmentManager.findFragmentById(R.id.body_pane);
                    if (fragment != null)
                    {
                        try
                        {
                            // The back stack is kept only for the chain DebugSettings to Overview
                            // to EventList. For example, DebugSettings followed by Overview keeps
                            // the stack, but DebugSettings followed by EventList, or anything
                            // after EventList, clears it. An unrelated fragment in the pane clears
                            // nothing.
                            if ((fragment.getClass() == DebugSettingsFragment.class && bodyFragment.getClass() != OverviewFragment.class) ||
                                (fragment.getClass() == OverviewFragment.class && bodyFragment.getClass() != EventListFragment.class)   ||
                                (fragment.getClass() == EventListFragment.class)
                               )
                            {
                                // Pops inclusively back to the first entry, which empties the
                                // whole child back stack. When the stack is empty,
                                // getBackStackEntryAt(0) throws; the catch below logs it and the
                                // replace still goes ahead.
                                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getName(), fragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                        catch (Exception e)
                        {
                            TraceLog.debug("CONTAINER", "Error: " + e.getMessage());
                        }
                    }
                    // The tag is the class name, which is the same key onCreateView uses with
                    // findFragmentByTag to reuse an existing body fragment.
                    fragmentTransaction.replace(R.id.body_pane, this.bodyFragment, bodyFragment.getClass().getName());

                    if (addToBackStack)
                        fragmentTransaction.addToBackStack(this.bodyFragment.getTag());

                    // commit is asynchronous, so the new fragment appears in the pane only after
                    // the manager runs its pending transactions.
                    fragmentTransaction.commit();
                    break;
                case MobileTopUp:
                    break;
                default:
                    TraceLog.debug("CONTAINER", " ******** setBodyFragment: Unsupported mTabFragmentType: " + this.bodyFragment.getClass().getName() + ", " + this.bodyFragment.getTabFragmentType().toString() + " ********, Should not be possible!");
                    break;
            }
        }
        else
        {
            TraceLog.warn("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Sets the detail fragment.
     *
     * @param detailFragment
     *            Fragment to be set. <br/>
     */
    public void setDetailFragment(Fragment detailFragment)
    {
        if (bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "setDetailFragment " + "(" + bodyFragment.getTabFragmentType().toString() + ")");

            // A null detail fragment is ignored without logging.
            if (null != detailFragment)
            {
                if (null != emptyDetailPane)
                {
                    emptyDetailPane.setVisibility(View.GONE);
                }

                // Only Message forwards the detail. That path requires bodyFragment to be a
                // MessagesFragment whenever its tab type is Message, or the cast throws.
                switch (bodyFragment.getTabFragmentType())
                {
                    case Call:
                        break;
                    case Message:
                        ((MessagesFragment) bodyFragment).showDetailFromFragment(detailFragment);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        TraceLog.debug("CONTAINER", " ******** setDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        }
        else
        {
            TraceLog.warn("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Sets the visibility of the Footer
     *
     * @param visibility visibility
     */
    public void setFooterVisibility(int visibility)
    {
        // The footer cannot be changed until the view exists; before onCreateView, or after the
        // view is destroyed, the call does nothing.
        View frg = getView();
        if (null != frg)
        {
            // set footer visibility
            View footer = frg.findViewById(R.id.footer_pane);
            if (null != footer)
            {
                footer.setVisibility(visibility);
            }
        }
    }

    /**
     * Handles back pressed.
     */
    @Override
    public boolean onBackPressed()
    {
        Boolean hasPopped = false;

        // Pops only when the child back stack has entries. Otherwise it returns false so the
        // caller handles Back.
        if (getChildFragmentManager().getBackStackEntryCount() > 0)
        {
            try
            {
                FragmentManager fragmentManager = getChildFragmentManager();
                // The pop is immediate so that findFragmentById on the next line sees the fragment
                // that is now in the pane.
                fragmentManager.popBackStackImmediate();
                // Re-syncs the field with the pane. It can become null if popping left the pane
                // empty.
                bodyFragment = (BaseFragment) fragmentManager.findFragmentById(R.id.body_pane);
                hasPopped = true;
            }
            catch (Exception e)
            {
                TraceLog.debug("CONTAINER", "onBackPressed() " + "Failed -> error: " +  e.getMessage());
                hasPopped = false;
            }
        }

        // A Message body with no remaining back-stack entries shows the empty detail placeholder.
        // Any other state, including a null body, hides it.
        if ((null != bodyFragment) && (bodyFragment.getBodyFragmentType() == BodyFragmentType.Message))
        {
            if (null != emptyDetailPane && (getChildFragmentManager().getBackStackEntryCount() == 0))
            {
                Drawable notify = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_create_white_96dp);
                notify.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
                emptyDetailPane.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (null != emptyDetailPane)
            {
                emptyDetailPane.setVisibility(View.GONE);
            }
        }
        TraceLog.verbose("CONTAINER", "[" + getClass().getName() + "] onBackPressed > done: " + hasPopped);
        // True only when a pop ran without throwing.
        return hasPopped;
    }

    /**
     * Creates the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = null;

        // Types are restored only when the system recreates the fragment. On first creation this
        // method leaves them as they are.
        if (savedInstanceState != null)
        {
            // The value saved by onSaveInstanceState is preferred. When it is absent, both types
            // are read from the arguments bundle that newInstance filled.
            m_eTabFragmentType = (TabFragmentType)savedInstanceState.getSerializable("TabFragmentType");
            if (m_eTabFragmentType == null) {
                args = getArguments();

                m_eTabFragmentType = (TabFragmentType)args.getSerializable("TabFragmentType");
                m_eBodyFragmentType = (BodyFragmentType)args.getSerializable("BodyFragmentType");
            }

            // Missing values fall back to Unknown, so later code never switches on a null enum.
            if (m_eTabFragmentType == null) m_eTabFragmentType = TabFragmentType.Unknown;
            if (m_eBodyFragmentType == null) m_eBodyFragmentType = BodyFragmentType.Unknown;
        }

        TraceLog.verbose("CONTAINER", "[" + getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType);
    }

    /**
     * Creates the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (visible && bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "onCreateOptionsMenu " + "(" + bodyFragment.getTabFragmentType().toString() + ")" + ", " + Boolean.toString(visible));

            bodyFragment.CreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * <p>
     * Creates the view for this fragment.
     * </p>
     *
     * @param layoutInflater
     *            LayoutInflater to inflate the layout. <br/>
     * @param viewGroup
     *            View. <br/>
     * @param savedInstanceState
     *            Saved instances. <br/>
     * @return Returns the view. <br/>
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        View rootView = null;
        this.setHasOptionsMenu(true);

        // Reset on every view creation, then set again from the arguments below.
        m_eTabFragmentType = TabFragmentType.Unknown;

        int layoutID = getLayoutIds();

        rootView = layoutInflater.inflate(layoutID, viewGroup, false);

        // The parameter is reused to hold the arguments bundle; the saved state itself is not read
        // here.
        savedInstanceState = getArguments();
        if (savedInstanceState != null)
        {
            m_eTabFragmentType = (TabFragmentType)savedInstanceState.getSerializable("TabFragmentType");
        }

        if (m_eTabFragmentType == null) m_eTabFragmentType = TabFragmentType.Unknown;

        // Each container's root view gets an id from its tab type, so containers for different
        // tabs have distinct ids. onResume applies this id again.
        rootView.setId(m_eTabFragmentType.getValue());
        TraceLog.verbose("CONTAINER", "[" + getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString());

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        emptyDetailPane = rootView.findViewById(R.id.empty_detail_pane_text);

        // For each known tab, an existing body fragment is found by its class-name tag in the
        // child manager and reused, for example after a configuration change. Only when none is
        // found is a new one created and put in the body pane.
        switch (m_eTabFragmentType)
        {
            case Call:
                bodyFragment = (BaseFragment)fragmentManager.findFragmentByTag(CallTabControlFragment.class.getName());

                if (null == bodyFragment)
                {
                    TraceLog.verbose("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");
                    bodyFragment = new CallTabControlFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            case Message:
                bodyFragment = (BaseFragment)fragmentManager.findFragmentByTag(MessagesFragment.class.getName());

                // A new MessagesFragment is also created when the tagged fragment's class name
                // differs from MessagesFragment's.
                if (null == bodyFragment || bodyFragment.getClass().getName() != MessagesFragment.class.getName())
                {
                    TraceLog.verbose("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");
                    bodyFragment = new MessagesFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            case MobileTopUp:
                bodyFragment = (BaseFragment)fragmentManager.findFragmentByTag(MobileTopUpFragment.class.getName());

                if (null == bodyFragment || bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName())
                {
                    TraceLog.verbose("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");
                    bodyFragment = new MobileTopUpFragment();
                    fragmentTransaction.replace(R.id.body_pane, bodyFragment, bodyFragment.getClass().getName());
                }
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                break;
            // An Unknown or unlisted tab leaves the container with no body fragment, so the
            // forwarding methods only log warnings.
            case Unknown:
            default:
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                break;
        }

        // Committed even when the transaction is empty, because a reused fragment needs no
        // replace.
        fragmentTransaction.commit();

        return rootView;
    }

    @Override
    public boolean onKeyboardVisibilityChanged(boolean shown)
    {
        // When the base class handles the keyboard change, the footer is left alone.
        if (super.onKeyboardVisibilityChanged(shown))
            return true;

        View frg = getView();
        // The root view is redrawn by default; when the footer is shown again, only the footer is
        // relaid out.
        View target = frg;
        if (null != frg)
        {
            // set footer visibility
            View footer = getView().findViewById(R.id.footer_pane);
            if (shown)
            {
                TraceLog.verbose("Footer", "Hiding footer");
                if (null != footer)
                {
                    footer.setVisibility(View.GONE);
                }
            }
            else
            {
                TraceLog.verbose("Footer", "Showing footer");
                if (null != footer)
                {
                    footer.setVisibility(View.VISIBLE);
                    target = footer;
                }
            }
        }

        if (null != target)
        {
            // A final copy is needed so the anonymous Runnable can capture it.
            final View redrawView = target;
            // Force a relayout and redraw shortly after the visibility change
            getView().postDelayed(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // requestLayout is skipped while the view is already in a layout pass, but
                        // invalidate always runs to force a redraw.
                        if (!redrawView.isInLayout())
                        {
                            redrawView.requestLayout();
                        }
                        redrawView.invalidate();
                    }
                },
                1
            );
        }

        // Always false after local handling, so handling continues past this container.
        return false;
    }

    /**
     * Defines what happens when an option item is selected
     *
     * @param item Selected option item. <br/>
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The click goes only to the body fragment, and the method always returns false, whether
        // or not it handled the click.
        if (bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "onOptionsItemSelected " + "(" + bodyFragment.getTabFragmentType().toString() + ")");

            // Pass on the click event to the body fragment.
            bodyFragment.OptionsItemSelected(item);
        }

        return false;
    }

    /**
     * On pause, stores fragment.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "[" + getClass().getName() +"] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString());
            // Writes the current tab type into the arguments bundle so onCreateView and onResume
            // read it later. The body type is stored under "SelectedTab".
            Bundle args = getArguments();

            if (null != args)
            {
                args.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
                args.putSerializable("SelectedTab", bodyFragment.getBodyFragmentType());
            }
            else
            {
                TraceLog.warn("CONTAINER", "[" +getClass().getName() +"] >  onPause() > No bundle available!!");
            }
        }
    }

    /**
     * Prepares the options menu.
     *
     * @param menu
     *            Menu. <br/>
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        if (null != bodyFragment)
        {
            TraceLog.verbose("CONTAINER", "onPrepareOptionsMenu " + "(" + bodyFragment.getTabFragmentType().toString() + ")");
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * On resuming, sets the view id from the tab type.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Applies the root view id again from the tab type in the arguments, defaulting to
        // Unknown's value.
        Bundle args = getArguments();
        if (null != args)
        {
            TabFragmentType tabType = TabFragmentType.Unknown;

            tabType = (TabFragmentType)args.getSerializable("TabFragmentType");
            if (tabType == null) tabType = TabFragmentType.Unknown;
            if (null != getView())
            {
                getView().setId(tabType.getValue());
            }
        }

        if (bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "[" +getClass().getName() +"] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString());
        }
    }

    /**
     * Saves the instance.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Nothing is saved without a body fragment. onCreate then finds no tab type in the saved
        // state and falls back to the arguments.
        if (bodyFragment != null)
        {
            savedInstanceState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
            savedInstanceState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());
        }
    }

    /**
     * Registers the receivers.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription)
    {
        // Register all base broadcast receivers first
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Removes the detail fragment screen.
     *
     * @param mIntent
     *            Intent. <br/>
     */
    @Override
    public void removeDetailFragment(Intent mIntent)
    {
        if (bodyFragment != null)
        {
            TraceLog.verbose("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");

            // A null intent is ignored without logging.
            if (null != mIntent)
            {
                switch (bodyFragment.getTabFragmentType())
                {
                    case Call:
                    case Message:
                        // Call and Message pass the intent to the body fragment; MobileTopUp does
                        // nothing.
                        bodyFragment.removeDetailFragment(mIntent);
                        break;
                    case MobileTopUp:
                        break;
                    default:
                        TraceLog.debug("CONTAINER", " ******** removeDetailFragment: Unsupported mTabFragmentType: " + bodyFragment.getClass().getName() + " ********, Should not be possible!");
                        break;
                }
            }
        }
        else
        {
            TraceLog.warn("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");
        }
    }

    /**
     * Sets visibility of fragment.
     */
    @Override
    public void setVisibility(boolean isVisible)
    {
        // Without a body fragment, visible keeps its previous value and the call is only logged.
        if (bodyFragment != null)
        {
            visible = isVisible;
            TraceLog.verbose("CONTAINER", "Refresh setVisibility " + "(" + bodyFragment.getTabFragmentType().toString() + ")" + ", " + Boolean.toString(visible));

            // A refresh is triggered only when the page becomes visible; hiding it just clears the
            // flag.
            if (isVisible)
            {
                bodyFragment.refreshPage(isVisible);
            }
        }
        else
        {
            TraceLog.warn("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
        }
    }

    /**
     * Shows the main pane in the UI
     */
    @Override
    public void showMainPane()
    {
        // Unlike hideMainPane, this shows both panes in every orientation and does not touch the
        // empty detail pane.
        if (getView() != null)
        {
            View bodyPane = getView().findViewById(R.id.body_pane);
            View centerOfLayout = getView().findViewById(R.id.center_of_layout);

            if (null != bodyPane) { bodyPane.setVisibility(View.VISIBLE); }
            if (null != centerOfLayout) { centerOfLayout.setVisibility(View.VISIBLE); }
        }
    }
}
