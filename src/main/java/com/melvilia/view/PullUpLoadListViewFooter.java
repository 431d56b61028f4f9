package com.melvilia.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvilia.kbeaconset2.R;

/**
 * Footer of the history lists: a text, with a spinner only while loading.
 */
public class PullUpLoadListViewFooter extends LinearLayout {
    public enum State { LOADING, NOT_LOADING }

    private final ProgressBar mProgressBar;
    private final TextView mTextView;

    public PullUpLoadListViewFooter(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pull_up_load_footer, this);
        mProgressBar = findViewById(R.id.footer_progress);
        mTextView = findViewById(R.id.footer_text);
    }

    public void updateView(State state, String text) {
        mProgressBar.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        mTextView.setText(text);
    }
}
