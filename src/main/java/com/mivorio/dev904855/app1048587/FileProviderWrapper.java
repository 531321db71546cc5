/*
 * Passes content-URI requests straight to the support library's FileProvider and adds nothing of
 * its own.
 */
package com.mivorio.dev904855.app1048587;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/** Hands a file's content URI on from the support library's FileProvider. */
public final class FileProviderWrapper {

	private FileProviderWrapper() {
	}

	public static Uri getUriForFile(Context context, String authority, File file) {
		// FileProvider throws IllegalArgumentException when the file lies outside the paths
		// configured for that authority.
		return FileProvider.getUriForFile(context, authority, file);
	}
}
