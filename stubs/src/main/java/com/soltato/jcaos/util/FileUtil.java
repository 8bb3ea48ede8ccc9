// Stand-in for the JCAOS toolkit's FileUtil.
package com.soltato.jcaos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class FileUtil {
	private FileUtil() {
	}

	public static byte[] read(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}
}
