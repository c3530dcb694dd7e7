/*
 * Adds no members; it exposes the GarleLin IWakeUp contract inside app.comms.
 */
package app.comms;

import GarleLin.WakeUp.IWakeUp;

public interface WakeUpRequest extends IWakeUp {
}
