package com.valtevex.appcore;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtevex.chowgule.R;

import java.io.File;

/**
 * Chat rows: the user's own messages in the right row, everyone else's in the left. A photo message
 * (type 1) shows its photo from the album folder, scaled down.
 */
public class ChatAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int leftRow, rightRow;
	private final ChatMessages[] messages;

	public ChatAdapter(LayoutInflater inflater, int leftRow, int rightRow, ChatMessages[] messages) {
		this.inflater = inflater;
		this.leftRow = leftRow;
		this.rightRow = rightRow;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.length;
	}

	@Override
	public Object getItem(int position) {
		return messages[position];
	}

	@Override
	public long getItemId(int position) {
		return messages[position].getUid();
	}

	/**
	 * A new row each time, since the two sides use different layouts.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessages msg = messages[position];
		View v = inflater.inflate((msg.getSenderId() == ChatMessages.SENDER_USER) ? rightRow : leftRow, parent, false);
		((TextView) v.findViewById(R.id.chat_sender)).setText(msg.getSenderName());
		((TextView) v.findViewById(R.id.chat_date)).setText(msg.getDate());
		TextView text = (TextView) v.findViewById(R.id.chat_text);
		ImageView photo = (ImageView) v.findViewById(R.id.chat_photo);
		if (msg.getMessageType() == 1) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = 4;
			photo.setImageBitmap(BitmapFactory.decodeFile(
					new File(ChatAdvisorFragment.getAlbumDir(), msg.getMessage()).getAbsolutePath(), opts));
			text.setVisibility(View.GONE);
		} else {
			text.setText(msg.getMessage());
			photo.setVisibility(View.GONE);
		}
		return v;
	}
}
