/*
 * Defines four constants, ADD, REMOVE, UPDATE and NONE, with no fields or behaviour.
 */
package com.garvofen.common.ralvenia.synchronization;

public enum Action {
	ADD, REMOVE, UPDATE, NONE;
}
