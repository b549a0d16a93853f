/*
 * Reads /proc/cpuinfo once at class load and records whether any Features line mentions neon; the
 * answer is fixed for the life of the process, and an unreadable file leaves it false.
 */
package com.lorriria.licensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class NeonDetector {
	private static boolean neonSupported = false;
	
	static {
		NeonDetector.readCpuFeatures();
	}
	
	public static boolean isNeonSupported() {
		return NeonDetector.neonSupported;
	}
	
	private static void readCpuFeatures() {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
			String line;
			while ((line = br.readLine()) != null) {
				// A substring match, so neon anywhere on a Features line counts, and later lines
				// never reset it.
				if (line.startsWith("Features") && line.contains("neon")) {
					NeonDetector.neonSupported = true;
				}
			}
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {

				}
			}
		}
	}
}
