/*
 * Implements every ContactEnrichment lifecycle hook with an empty body, so it performs no
 * enrichment.
 */
package app.calllog;

import android.content.Context;

public class NoopContactEnricher extends ContactEnrichment
{
	@Override public void start(){}
	@Override public void stop() {}
	@Override public void attach(Context context) {}
	@Override public void pause() {}
	@Override public void release() {}
}
