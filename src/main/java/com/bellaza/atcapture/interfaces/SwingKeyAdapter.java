/*
 * Only overrides to make the conversion public; the KeyEvent returned is exactly what the
 * jnativehook superclass builds from the native event.
 */
package com.bellaza.atcapture.interfaces;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;

import java.awt.event.KeyEvent;

/**
 * Opens up the native-to-Swing key translation so global hotkeys can be compared as KeyStrokes.
 */
public class SwingKeyAdapter extends com.github.kwhat.jnativehook.keyboard.SwingKeyAdapter {

	@Override
	public KeyEvent getJavaKeyEvent(NativeKeyEvent nativeEvent) {
		return super.getJavaKeyEvent(nativeEvent);
	}
}
