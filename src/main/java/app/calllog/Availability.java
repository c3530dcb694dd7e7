/*
 * Reports through a single method whether something is currently available.
 */
package app.calllog;

public interface Availability
{
	public boolean isAvailable();
}
