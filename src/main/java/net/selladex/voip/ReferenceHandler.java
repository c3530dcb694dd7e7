/*
 * Declares a single callback that takes one integer reference value.
 */
package net.selladex.voip;

public interface ReferenceHandler {
	
	public void handleReference(int reference);
}
