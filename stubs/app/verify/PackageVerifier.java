/*
 * Replacement for outside code that can't be had here: the file layer asks it for a file's size.
 */
package app.verify;

import java.io.File;

public class PackageVerifier {

	public static long getFileSize(File file) {
		return file.length();
	}
}
