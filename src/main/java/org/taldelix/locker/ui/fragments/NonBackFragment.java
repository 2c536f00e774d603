package org.taldelix.locker.ui.fragments;

/**
 * Marks a screen on which back goes straight to the exit flow.
 */
public interface NonBackFragment {
}
