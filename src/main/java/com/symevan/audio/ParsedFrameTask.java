/*
 * Delivers one decoded frame's hex text to the parser's SwipeHandler through onParseData, off the
 * decoding thread.
 */
package com.symevan.audio;

class ParsedFrameTask implements Runnable {

	public final String frameText;
	public final DataParser parser;

	public ParsedFrameTask(DataParser parser, String frameText) {
		this.parser = parser;
		this.frameText = frameText;
	}

	@Override
	public void run() {
		DataParser.getHandler(parser).onParseData(frameText);
	}
}
