package com.symevan;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 消息处理器，用于消息的输出显示
 * 
 * 
 */
public final class MessageHandler extends Handler {
	private TextView textView;
	private int maxLines = 20;
	private static DateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm:ss");
	private StringBuffer buffer = new StringBuffer();

	public MessageHandler(TextView view) {
		// Messages are handled on the constructing thread's looper, so that thread must be the one
		// that owns the TextView.
		super(Looper.myLooper());
		this.textView = view;
	}

	public MessageHandler(TextView view, int maxLines) {
		super(Looper.myLooper());
		this.textView = view;
		this.maxLines = maxLines;
	}

	public void sendMessage(String info) {
		Message msg = Message.obtain();
		msg.obj = info;
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		// The newest entry goes on top, followed by at most maxLines earlier lines, so the view
		// shows up to maxLines + 1 lines.
		Date date = new Date();
		buffer.append(dateFormat.format(date)).append(":");
		buffer.append(msg.obj);
		String rText = textView.getText().toString();
		if (rText != null && !"".equals(rText)) {
			String[] tmpText = rText.split("\r\n");
			if (tmpText != null) {
				for (int i = 0; i < maxLines && i < tmpText.length; i++) {
					buffer.append("\r\n");
					buffer.append(tmpText[i]);
				}
			}
		}
		textView.setText(buffer.toString());
		// The buffer is reused, so it is emptied after each message.
		buffer.setLength(0);
	}
}
