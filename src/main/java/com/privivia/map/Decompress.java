package com.privivia.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts every entry of a zip file into a folder, creating the sub-folders that the entries
 * name. Used for the bundled theme and for downloaded zips.
 */
public class Decompress {
	private final String zipFile;
	private final String location;

	public Decompress(String zipFile, String location) {
		this.zipFile = zipFile;
		this.location = location;
	}

	public void unzip() throws IOException {
		ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			while ((ze = zin.getNextEntry()) != null) {
				File f = new File(location, ze.getName());
				if (ze.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(f);
				int read;
				while ((read = zin.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
			}
		} finally {
			zin.close();
		}
	}
}
