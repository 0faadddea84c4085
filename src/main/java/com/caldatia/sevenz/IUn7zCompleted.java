/*
 * Callback that Un7z invokes with an extraction's status and output path.
 */
package com.caldatia.sevenz;

public interface IUn7zCompleted {
	
	public void Compeleted(Un7zCompletedStatus status, String dstPath);
}
