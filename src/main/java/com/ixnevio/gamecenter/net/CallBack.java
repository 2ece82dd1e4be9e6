/*
 * Receives the text of a server's reply, or an error word, from HttpVedioUtil. The game that calls
 * the library implements it; it is called on HttpVedioUtil's worker thread.
 */
package com.ixnevio.gamecenter.net;

public interface CallBack {

	void callBack(String result);

}
