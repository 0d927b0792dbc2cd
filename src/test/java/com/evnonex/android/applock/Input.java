/*
 * Two static helpers for the lock dialogs. draw turns a string of nodes "1" to "9" into one touch
 * gesture across a Lock9View, and tap clicks keypad buttons by their characters.
 */
package com.evnonex.android.applock;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import lock9.Lock9View;

/**
 * Input as a user gives it: a pattern drawn by touch across the nodes of a Lock9View, digits
 * tapped on the PIN keypad.
 */
final class Input {
    /**
     * Same ids in the same order as PinLockDialog's keypad, so an index is the digit it types.
     */
    private static final int[] KEYS = {R.id.ttzero, R.id.ttone, R.id.tttwo, R.id.ttthree,
            R.id.ttfour, R.id.ttfive, R.id.ttsix, R.id.ttseven, R.id.tteight, R.id.ttnine};

    static void draw(Lock9View view, String nodes) {
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < nodes.length(); i++) {
            // Nodes '1' to '9' map to 0 to 8 in a 3x3 grid, row by row, and each touch lands at a
            // cell centre. For '5', node 4 is column 1 and row 1, so x = width * 3 / 6, half the
            // width, and likewise y = height / 2.
            int node = nodes.charAt(i) - '1';
            float x = view.getWidth() * (node % 3 * 2 + 1) / 6f, y = view.getHeight() * (node / 3 * 2 + 1) / 6f;
            // The first node starts with DOWN and later nodes follow as MOVE, all with the same
            // timestamp. UP at the last node's point ends the gesture; a single node gives DOWN
            // then UP.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            if (i == nodes.length() - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Taps each digit of the text; 'x' taps the delete key. */
    static void tap(View root, String keys) {
        for (char key : keys.toCharArray()) {
            // 'x' presses delete. Any other character is used as a digit index, so a character
            // outside '0' to '9' indexes outside KEYS and throws.
            root.findViewById(key == 'x' ? R.id.ttdel : KEYS[key - '0']).performClick();
        }
    }
}
