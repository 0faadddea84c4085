/*
 * Outcome passed to IUn7zCompleted: Success when the native call returned 0, otherwise Error.
 */
package com.caldatia.sevenz;

public enum Un7zCompletedStatus {
	Success,
	Error,
}
