/*
 * Factory base for contact enrichment: create returns a working ContactEnricher when the
 * contact_enrichment permission is enabled and a no-op one otherwise, so callers can run the
 * lifecycle methods unconditionally.
 */
package app.calllog;

import android.content.Context;

import app.comms.PermissionKeys;

import shared.MobileVoip.MobileApplication;

public abstract class ContactEnrichment
{
	/**
	 * context must be the MobileApplication instance or the cast throws ClassCastException.
	 */
	public static ContactEnrichment create(Context context)
	{
		MobileApplication app = (MobileApplication)context;

		return app.permissionChecker.isEnabled(PermissionKeys.Permission.contact_enrichment)?new ContactEnricher():new NoopContactEnricher();
	}

	public abstract void start();
	public abstract void attach(Context context);
	public abstract void pause();
	public abstract void release();
	public abstract void stop();

}
