/*
 * Describes one menu button: int ids for its text and image, a Command naming its action, and a
 * mutable disabled flag that starts false.
 */
package com.norvivel.mdm.android.client.ui;

public class VirtualButton {

    private final int text;
    private final int image;
    private final Command command;
    private boolean disabled;

    public VirtualButton(int text, int image, Command command) {
        this.text = text;
        this.image = image;
        this.command = command;
    }

    public int getText() {
        return text;
    }

    public int getImage() {
        return image;
    }

    public Command getCommand() {
        return command;
    }

    public boolean getDisabled() {
        return disabled;
    }

    /**
     * Returns this so the call can be chained on construction, as in new VirtualButton(t, i,
     * Command.Connect).setDisabled(true).
     */
    public VirtualButton setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    public enum Command{
        AppStorage, SSP, Notifications, Debug, Settings, ConnectDisabled, Connect

    }
}
