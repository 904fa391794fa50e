package com.fennenia.pref;

/** The older parts' name for the app's preference store, pref.PreferenceStore. */
public class Pref extends pref.PreferenceStore {
}
