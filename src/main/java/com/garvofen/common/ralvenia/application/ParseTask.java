package com.garvofen.common.ralvenia.application;

/**
 * What to do with a parsed code (TagExecuteManager): run its action, or show its title and
 * message; callback is the work to run with it.
 */
public class ParseTask {
	public TagExecuteManager.Action action;
	public Runnable callback;
	public String title = "";
	public String message = "";
}
