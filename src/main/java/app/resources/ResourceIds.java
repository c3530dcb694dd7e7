/*
 * Holds a single compile-time integer constant, resourceId, for other code to reference.
 */
package app.resources;

public final class ResourceIds {

	public static final int resourceId = 2131297384;

}
