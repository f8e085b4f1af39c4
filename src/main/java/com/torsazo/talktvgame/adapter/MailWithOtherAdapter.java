/*
 * Renders a mail conversation, picking one of three row layouts per message: sent by the current
 * user, received as text, or received with a picture. After binding the text it replaces emotion
 * phrases with inline images. It then loads the avatar, which is the current user's for own
 * messages and the sender's otherwise, and any attached picture.
 */
package com.torsazo.talktvgame.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.talktvgame.R;
import com.torsazo.talktvgame.entity.EmotionData;
import com.torsazo.talktvgame.entity.MailData;
import com.torsazo.talktvgame.entity.MakeEmotionsList;
import com.torsazo.talktvgame.entity.UserInfo;
import com.torsazo.talktvgame.utils.ViewHolder;

import java.util.List;

public class MailWithOtherAdapter extends IBaseAdapter<MailData> {


	public MailWithOtherAdapter(Context context,String otherUserIconURL,List<MailData> users) {
		super(context, users);

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row instead of reusing convertView, and the layout is chosen by
		// message kind.
		View view = null;
		if (getItem(position).isFromSelf) {
			view = inflater.inflate(R.layout.item_message_send, null);
		}else{
			if (TextUtils.isEmpty(getItem(position).pic)) {
				view = inflater.inflate(R.layout.item_message_receive, null);
			}else{
				view = inflater.inflate(R.layout.item_msg_pic, null);
			}
		}
		ImageView imageView = ViewHolder.get(view, R.id.header_icon);
		TextView txt = ViewHolder.get(view, R.id.content);
		TextView time = ViewHolder.get(view, R.id.time);
		ImageView pic = ViewHolder.get(view, R.id.pic);
		RelativeLayout layout =ViewHolder.get(view, R.id.content_layout);
		
		// The null checks let a layout without a time or avatar view still bind; txt and pic are
		// used without a check.
		if (time != null) {
			time.setText(getItem(position).timeStemp);
		}
		txt.setText(getItem(position).content);
		
		// This must run after setText, because it reads the text back out of the view and replaces
		// it with a spanned copy.
		text2Emotion(txt);
		
		MailData imageAndText = getItem(position);
		if (imageView != null) {
			String imageUrl;
			if (getItem(position).isFromSelf) {
				imageUrl = UserInfo.getCurretnUser().picPath;
			}else {
				imageUrl = getItem(position).sUserPhoto;
			}
			imageView.setTag(imageUrl);
			loadImage(imageView, imageUrl, R.drawable.list_headpic_default);
		}
		
		String picUrl = imageAndText.pic;
		// The picture view is only made visible here; with no picture the newly inflated row keeps
		// its layout's default.
		if (!TextUtils.isEmpty(picUrl)) {
			pic.setVisibility(View.VISIBLE);
			pic.setTag(picUrl);
			loadImage(pic, picUrl, R.drawable.progress_loading_dota);
		}
		return view;
	}
	/**
	 * For each phrase in the current emotion list, searches the text and covers each hit with an
	 * ImageSpan of that emotion's drawable. Text containing no phrase is set back unchanged as a
	 * plain spannable.
	 */
	private void text2Emotion(TextView txt) {
        String text = txt.getText().toString();
        SpannableString spannable = new SpannableString(text);
        List<EmotionData> le = MakeEmotionsList.current().getLe();
        for (int i = 0; i < le.size(); i++) {
            int l = le.get(i).getPhrase().length();
            int len = text.length();
            // The loop steps start by the phrase length and searches from start on each pass. For
            // text of length 10 and a 3-character phrase, searches begin at 0, 3 and 6.
            for (int start = 0; start+l <= len;) {
                int t = text.indexOf(le.get(i).getPhrase(),start);
                start += l;
                if (t != -1) {
					Drawable drawable = context.getResources().getDrawable(le.get(i).getId());
			        // The bounds begin at 5,5, so the image is drawn offset by five pixels within
			        // its intrinsic size.
			        drawable.setBounds(5, 5, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
			        spannable.setSpan(span,t, t+l,
			                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
        }
        txt.setText(spannable);
    }

}
