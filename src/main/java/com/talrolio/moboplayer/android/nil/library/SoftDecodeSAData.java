package com.talrolio.moboplayer.android.nil.library;

import java.nio.ByteBuffer;

/**
 * One side stream ("SA") that the native engine decodes beside the video: type 1 is an audio
 * stream, type 3 a subtitle stream.
 */
public class SoftDecodeSAData {
	/**
	 * Room for the pixels of one ARGB image subtitle at up to 1920x1080.
	 */
	public static final int imageBufferSize = 1920 * 1080 * 4;

	public int beanIndex;
	public String path;
	public int type;
	public int source;
	public int id;
	/**
	 * Set by onSAPrepared once the engine has opened the stream.
	 */
	public boolean initFinished = false;
	/**
	 * 1 for an image subtitle, any other value for text.
	 */
	public int subtitleType = 0;
	/**
	 * The direct buffer the engine draws an image subtitle into; only subtitle beans have one.
	 */
	public ByteBuffer byteBuffer = null;

	public SoftDecodeSAData(int beanIndex, String path, int type, int source, int id) {
		this.beanIndex = beanIndex;
		this.path = path;
		this.type = type;
		this.source = source;
		this.id = id;
		if (type == 3)
			byteBuffer = ByteBuffer.allocateDirect(imageBufferSize);
	}
}
