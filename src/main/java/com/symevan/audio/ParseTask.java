/*
 * Runs on a thread started by DataParser3.dispatchData and passes one decoded hex string to the
 * parser's handler through onParseData.
 */
package com.symevan.audio;

class ParseTask implements Runnable {
    public final String data;
    public final DataParser3 parser;

    public ParseTask(DataParser3 parser, String data) {
        this.parser = parser;
        this.data = data;
    }

    @Override
    public void run() {
        DataParser3.getHandler(parser).onParseData(data);
    }
}
