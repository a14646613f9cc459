/*
 * Turns remote input into touches and typing on the host through the app's accessibility
 * service: taps, drags, long presses and scrolls become dispatched gestures, text goes into the
 * focused field, and back, home and recents are global actions. Nothing happens while the user
 * has not enabled the service.
 */
package com.drareto.ozekidesk.android;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.os.Bundle;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

public final class InputController {
    /** A press held at least this long without moving is a long press. */
    public static final long LONG_PRESS_MS = 500;
    private static volatile Service service;

    private InputController() {
    }

    public static boolean isAvailable() {
        return service != null;
    }

    /** Follows a press along the given points, in screen pixels; one point is a tap. */
    public static boolean gesture(Path path, long durationMs) {
        Service current = service;
        if (current == null) {
            return false;
        }
        GestureDescription gesture = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, Math.max(1, durationMs)))
                .build();
        return current.dispatchGesture(gesture, null, null);
    }

    public static boolean tap(float x, float y, long durationMs) {
        Path path = new Path();
        path.moveTo(x, y);
        return gesture(path, durationMs);
    }

    /** Scrolls by swiping a third of the given height; a positive delta scrolls up. */
    public static boolean scroll(float x, float y, int wheelDelta, int height) {
        float distance = Math.signum(wheelDelta) * height / 3f;
        Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x, Math.max(0, Math.min(height - 1, y + distance)));
        return gesture(path, 150);
    }

    /** Appends text to the focused input field, or removes its last character for "\b". */
    public static boolean typeText(String text) {
        Service current = service;
        AccessibilityNodeInfo node = current == null ? null
                : focusedInput(current.getRootInActiveWindow());
        if (node == null) {
            return false;
        }
        CharSequence existing = node.getText();
        String value = existing == null ? "" : existing.toString();
        value = "\b".equals(text) ? value.substring(0, Math.max(0, value.length() - 1)) : value + text;
        Bundle arguments = new Bundle();
        arguments.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, value);
        return node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments);
    }

    private static AccessibilityNodeInfo focusedInput(AccessibilityNodeInfo node) {
        if (node == null || (node.isFocused() && node.isEditable())) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = focusedInput(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One of AccessibilityService.GLOBAL_ACTION_BACK, _HOME or _RECENTS. */
    public static boolean globalAction(int action) {
        Service current = service;
        return current != null && current.performGlobalAction(action);
    }

    /** The accessibility service the manifest declares; enabled by the user in the settings. */
    public static class Service extends AccessibilityService {
        @Override
        protected void onServiceConnected() {
            service = this;
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
        }

        @Override
        public void onInterrupt() {
        }

        @Override
        public void onDestroy() {
            if (service == this) {
                service = null;
            }
            super.onDestroy();
        }
    }
}
