/*
 * Holds two public flags, enabled and visible, both false at construction; only code in app.comms
 * can construct one.
 */
package app.comms;

public class UiFlags {

    public boolean enabled;

    public boolean visible;

    UiFlags() {
        this.enabled = false;
        this.visible = false;
    }

}
