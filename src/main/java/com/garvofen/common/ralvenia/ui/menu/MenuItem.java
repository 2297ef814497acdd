/*
 * Observable menu entry holding an id, title, opaque data object, enabled flag and counter. Its
 * setters notify observers and pass the changed property's name ("title", "counter" or "enabled")
 * as the argument. setup hands a view to the optional controller to configure.
 */
package com.garvofen.common.ralvenia.ui.menu;

import android.view.View;

import java.util.Observable;

public class MenuItem extends Observable {

    private boolean enabled = true;
    private boolean visible = true;
    private boolean highlighted = false;
    private boolean pressed = false;

    private Object data = null;
    private String title = "";
    private int id = 0;

    private IMenuItemController controller = null;

    /**
     * Starts at -1 and keeps that value until setCounter is called.
     */
    private int counter = -1;

    public MenuItem(int id, String title, IMenuItemController controller, Object data) {
        super();
        this.controller = controller;
        this.title = title;
        this.id = id;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Notifies observers on every call, even when the value is unchanged, unlike setEnabled.
     */
    public void setCounter(int counter) {
        this.counter = counter;
        this.setChanged();
        this.notifyObservers("counter");
    }

    /**
     * Does nothing when no controller was given.
     */
    public void setup(View root) {
        if (controller != null) {
            controller.setupMenuItem(this, root);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        this.setChanged();
        this.notifyObservers("title");
    }

    public void setEnabled(boolean enabled) {
        // Observers hear only real changes: setting the current value sends nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;
            this.setChanged();
            this.notifyObservers("enabled");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Object getData() {
        return data;
    }

    public int getId() {
        return id;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Interface for classes implementing menu item setup.
     */
    public interface IMenuItemController {
        public void setupMenuItem(MenuItem item, View itemView);
    }
}
