/*
 * Declares the callbacks a progress window answers: open, grab focus, refresh and close.
 */
package com.lanladex.updater.gui;

public interface IProgressFacadeListener {

	public abstract void open();

	public abstract void grabFocus();

	public abstract void notifyUpdate();

	public abstract void close();

}
