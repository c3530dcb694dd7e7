package app.contactdetails;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Base of the fragments shown in the detail pane (contact details, compose message, login,
 * volume, and the test screens). They use the BaseFragment lifecycle, listeners and broadcast
 * subscription as they are; each tells its host about being shown or closed itself.
 */
public abstract class BaseDetailFragment extends BaseFragment {
}
