package cn.ixdevik.android.client.util;

/**
 * The nodes cut (tag 1) or copied (tag 2) for a later paste.
 */
public class Clipboard {

	/**
	 * Static, so one selection is shared by every screen for the life of the process. Each set
	 * replaces the previous tag and selection.
	 */
	private static int sTag;
	private static MetaData[] sMetaData;

	public static void setMetaData(int tag, long node, long group, int flag) {
		setMetaData(tag, new MetaData[] {new MetaData(node, group, flag)});
	}

	public static void setMetaData(int tag, MetaData[] data) {
		sTag = tag;
		sMetaData = data;
	}

	public static int getTag() {
		return sTag;
	}

	public static MetaData[] getMetaData() {
		return sMetaData;
	}
}
