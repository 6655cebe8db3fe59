package com.daldavel.module.hivepromotion.base;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Resource ids looked up by name in the app's package (0 when absent), and text files.
 */
public class Resource {

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getViewId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** Whether the file of that name exists in the app's files folder. */
	public static boolean isExistFile(Context context, String name) {
		return new File(context.getFilesDir(), name).exists();
	}

	/** The file's text, or null when it can't be read. */
	public static String readFile(File file) {
		// Reads at most the length the file had at this point.
		byte[] data = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int read = 0;
			// read returns -1 at end of file, which ends the loop early. A file that shrank yields
			// only what was read.
			for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
				read += n;
			}
			// Only the bytes actually read are decoded.
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean writeFile(File file, String text) {
		// Replaces any existing content, and creates the file if it is missing.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			// A missing folder or a write error gives false.
			return false;
		}
	}
}
