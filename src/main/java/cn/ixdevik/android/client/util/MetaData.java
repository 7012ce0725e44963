/*
 * Immutable holder of a node value, a group value and an int flag.
 */
package cn.ixdevik.android.client.util;

public class MetaData {
	public final long node;
	public final long group;
	public final int flag;
	
	public MetaData(long node, long group, int flag) {
		this.node = node;
		this.group = group;
		this.flag = flag;
	}
	
}
