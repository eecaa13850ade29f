/*
 * Builds one focusable popup with a text field, a send button and a grid of face images from
 * Constant.FACE_RES. Tapping a face appends its code to the text. Send hands the whole text to the
 * listener, if any, and closes the popup. The window is built once in the constructor and centred
 * in the anchor's window on each show.
 */
package com.nortator.game.client.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.nortator.R;
import com.nortator.game.util.Constant;

/**
 * 聊天窗口：表情和文字，表情写作 "/:NN"（NN 是 Constant.FACE_RES 的下标）
 */
public class ChatPopup implements View.OnClickListener, AdapterView.OnItemClickListener {

	public interface OnSendMessageListener {
		void onSendMessage(String message);
	}

	private View anchor;
	private PopupWindow window;
	private EditText input;
	private View btnSend;
	private OnSendMessageListener listener;

	public ChatPopup(View anchor) {
		this.anchor = anchor;
		Context context = anchor.getContext();
		View root = LayoutInflater.from(context).inflate(R.layout.chat_popup, null);
		input = (EditText) root.findViewById(R.id.chat_input);
		btnSend = root.findViewById(R.id.chat_send);
		btnSend.setOnClickListener(this);
		GridView faces = (GridView) root.findViewById(R.id.chat_faces);
		faces.setAdapter(new FaceAdapter());
		faces.setOnItemClickListener(this);

		// Focusable, so the EditText can take keyboard input.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A transparent background, together with setOutsideTouchable, lets a touch outside close
		// the popup.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	public void setOnSendMessageListener(OnSendMessageListener listener) {
		this.listener = listener;
	}

	public void show() {
		window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}

	public void dismiss() {
		try {
			window.dismiss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnSend) {
			// Empty text is passed on as well. The field isn't cleared, so the next show still
			// holds the last text.
			String message = input.getText().toString();
			if (listener != null) {
				listener.onSendMessage(message);
			}
			dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Zero-padded to two digits: position 5 appends "/:05" and position 12 appends "/:12".
		input.append(String.format("/:%02d", position));
	}

	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Constant.FACE_RES.length;
		}

		@Override
		public Object getItem(int position) {
			return Constant.FACE_RES[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused. New ones are plain ImageViews sized by the grid.
			ImageView image = (ImageView) convertView;
			if (image == null) {
				image = new ImageView(parent.getContext());
			}
			image.setImageResource(Constant.FACE_RES[position]);
			return image;
		}
	}
}
