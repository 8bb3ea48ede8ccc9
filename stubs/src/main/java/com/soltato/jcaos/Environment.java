// Stand-in for the JCAOS toolkit's Environment: the stand-in needs no licence, it only records the path.
package com.soltato.jcaos;

public final class Environment {
	private static String licensePath;

	private Environment() {
	}

	public static void setLicensePath(String path) {
		licensePath = path;
	}
}
