/*
 * Declares a single notification method that receives one integer reference.
 */
package net.selladex.voip;

public interface ReferenceListener {
	
	public void onReference(int reference);
}
