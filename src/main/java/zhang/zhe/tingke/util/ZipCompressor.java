/*
 * Writes every regular file directly inside dir into one zip at zipPath, each entry named by file
 * name only. Subfolders are skipped. Errors are printed and end the zip early rather than being
 * thrown.
 */
package zhang.zhe.tingke.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips the files of one folder into zipPath; each entry is the plain file name (no folder).
 */
public class ZipCompressor {
	private String zipPath;

	public ZipCompressor(String zipPath) {
		this.zipPath = zipPath;
	}

	public void compress(String dir) {
		ZipOutputStream zos = null;
		try {
			// listFiles gives null for a missing folder; the loop guard then skips all entries and
			// an empty zip is written.
			File[] files = new File(dir).listFiles();
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			byte[] buf = new byte[8192];
			for (int i = 0; files != null && i < files.length; i++) {
				if (!files[i].isFile())
					continue;
				// Entries use the bare name, so files from different folders would collide, but
				// only one folder is read.
				zos.putNextEntry(new ZipEntry(files[i].getName()));
				InputStream in = new BufferedInputStream(new FileInputStream(files[i]));
				int n;
				while ((n = in.read(buf)) > 0) {
					zos.write(buf, 0, n);
				}
				in.close();
				zos.closeEntry();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
