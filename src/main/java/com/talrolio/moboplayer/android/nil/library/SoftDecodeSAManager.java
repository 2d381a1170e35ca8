package com.talrolio.moboplayer.android.nil.library;

import java.util.ArrayList;

/**
 * The register of the side streams that are open, each found by its path, type, source and id and
 * addressed by the bean index given when it was added.
 */
public class SoftDecodeSAManager {
	private static SoftDecodeSAManager mSoftDecodeSAManager = null;

	public static synchronized SoftDecodeSAManager getInstanceOf() {
		if (mSoftDecodeSAManager == null)
			mSoftDecodeSAManager = new SoftDecodeSAManager();
		return mSoftDecodeSAManager;
	}

	private ArrayList<SoftDecodeSAData> beans = new ArrayList<SoftDecodeSAData>();
	private int nextBeanIndex = 0;

	/**
	 * Returns the new bean's index; indexes are not given twice.
	 */
	public synchronized int addBeanOf(String path, int type, int source, int id) {
		SoftDecodeSAData bean = new SoftDecodeSAData(nextBeanIndex++, path, type, source, id);
		beans.add(bean);
		return bean.beanIndex;
	}

	/**
	 * -1 when no open bean has these keys.
	 */
	public synchronized int getBeanIndexOf(String path, int type, int source, int id) {
		for (SoftDecodeSAData bean : beans) {
			if (bean.path != null && bean.path.equals(path) && bean.type == type && bean.source == source && bean.id == id)
				return bean.beanIndex;
		}
		return -1;
	}

	public synchronized SoftDecodeSAData getBeanOf(int beanIndex) {
		for (SoftDecodeSAData bean : beans) {
			if (bean.beanIndex == beanIndex)
				return bean;
		}
		return null;
	}

	public synchronized void removeBeanOf(int beanIndex) {
		beans.remove(getBeanOf(beanIndex));
	}

	public synchronized void removeAll() {
		beans.clear();
	}

	public synchronized ArrayList<Integer> getAllBeanIndexList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (SoftDecodeSAData bean : beans) {
			list.add(bean.beanIndex);
		}
		return list;
	}

	/**
	 * The open subtitle beans that are not image subtitles.
	 */
	public synchronized ArrayList<SoftDecodeSAData> getAllTextSubtitleData() {
		ArrayList<SoftDecodeSAData> list = new ArrayList<SoftDecodeSAData>();
		for (SoftDecodeSAData bean : beans) {
			if (bean.type == 3 && bean.subtitleType != 1)
				list.add(bean);
		}
		return list;
	}

	/**
	 * The first open image subtitle bean, or null.
	 */
	public synchronized SoftDecodeSAData getImageSubtitleData() {
		for (SoftDecodeSAData bean : beans) {
			if (bean.type == 3 && bean.subtitleType == 1)
				return bean;
		}
		return null;
	}

	public synchronized boolean isDecodingBySoft() {
		return !beans.isEmpty();
	}
}
