package com.fennenia.log;

/** The older parts' name for the app's logger, log.Logger. */
public class L extends log.Logger {
}
