/*
 * Stand-in for the native player SDK's VersionManager, which no registry serves. The stand-in
 * player needs no native libraries, so it reports ARMV7_NEON, the CPU type whose built-in
 * libraries the app uses as they are, and knows no download address for other types.
 */
package com.baidu.cyberplayer.utils;

public class VersionManager {

	public enum CPU_TYPE {
		UNKNOWN, ARMV5_NORMAL, ARMV5_VFP, ARMV6_NORMAL, ARMV6_VFP, ARMV7_VFP, ARMV7_VFPV3, ARMV7_NEON, X86_NORMAL
	}

	public interface RequestCpuTypeAndFeatureCallback {
		void onComplete(CPU_TYPE type, int feature);
	}

	public interface RequestDownloadUrlForCurrentVersionCallback {
		void onComplete(String url, int code);
	}

	private static final VersionManager instance = new VersionManager();

	public static VersionManager getInstance() {
		return instance;
	}

	public void getCurrentSystemCpuTypeAndFeature(int timeout, RequestCpuTypeAndFeatureCallback callback) {
		callback.onComplete(CPU_TYPE.ARMV7_NEON, 0);
	}

	/** code 0 with the address of the libraries' zip; here always no address and code 1 */
	public void getDownloadUrlForCurrentVersion(int timeout, CPU_TYPE type,
			RequestDownloadUrlForCurrentVersionCallback callback) {
		callback.onComplete(null, 1);
	}
}
