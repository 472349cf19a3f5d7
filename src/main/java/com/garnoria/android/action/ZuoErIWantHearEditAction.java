/*
 * Lets the user enter a song name and a message of at most 68 characters, prefilled from the
 * launching intent, and returns both to the caller. onCreate reads the extras into mTitle and
 * mContent, then init binds the views, installs a watcher that enforces the length and newline
 * rules on the message, and fills the fields. The done button checks both fields and hands them
 * back through setResult before finishing.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.util.ZuoerToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZuoErIWantHearEditAction extends StatActivity {

	ZuoErIWantHearEditAction context = this;

	private String mTitle;

	private String mContent;

	private TextView wordCount;

	private Button doneBtn;

	private EditText title;

	private EditText content;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_iwanthear_edit);

		// Both extras must be present, because init compares mTitle and mContent with equals
		// before filling the fields.
		mTitle = getIntent().getStringExtra("music_name");
		mContent = getIntent().getStringExtra("music_content");
		init();
	}

	private void init() {
		wordCount = (TextView) findViewById(R.id.zuoer_iwanthear_edit_countbox);
		doneBtn = (Button) findViewById(R.id.top_right_btn);
		title = (EditText) findViewById(R.id.zuoer_iwanthear_edit_music_name);
		content = (EditText) findViewById(R.id.zuoer_iwanthear_edit_music_content);
		content.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Every setText here fires this watcher again, so an edit is corrected on one pass and
			// counted on the next. Pasting 70 characters cuts the text to 68, and the repeated
			// call then shows "68/68". Typing a newline after "ab" gives "ab\n", which becomes
			// "ab" and then shows "2/68". Text that is too long and also has a newline is cut
			// first, and its newline is removed on the next pass.
			@Override
			public void afterTextChanged(Editable s) {
				String str = content.getText() + "".trim();
				if (!("".equals(str))) {

					if (str.length() > 68) {
						str = str.substring(0, 68);
						content.setText(str);
						// Keeps the cursor at the end after the text is replaced.
						content.setSelection(content.length());
					} else if (str.contains("\n")) {
						Pattern p = Pattern.compile("\n");
						Matcher m = p.matcher(str);
						str = m.replaceAll("");
						content.setText(str);
						content.setSelection(str.length());
					} else {
						wordCount.setText(str.length() + "/68");
					}
				} else {
					wordCount.setText("0/68");
				}
			}
		});
		doneBtn.setText("完成");
		doneBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mTitle = title.getText().toString().trim();
				mContent = content.getText().toString().trim();
				if (mTitle.equals("")) {
					showMsg("请输入您想要听的歌曲");
				} else if (mContent.equals("")) {
					showMsg("请输入您想要说的话");
				} else {
					// Returns result code 0 with the two trimmed values under the same keys the
					// screen was started with.
					Intent intent = new Intent();
					intent.putExtra("music_name", mTitle);
					intent.putExtra("music_content", mContent);
					context.setResult(0, intent);
					context.finish();
				}
			}
		});

		if(!mTitle.equals("")) {
			title.setText(mTitle);
		}

		if(!mContent.equals("")) {
			content.setText(mContent);
		}
	}

	void showMsg(String paramString) {
		new ZuoerToast(context, paramString).show();
	}

	/**
	 * Closes the screen without setting any result data.
	 */
	public void onBack(View view) {
		finish();
	}

}
