/*
 * Each row in TOPICS gets this screen as its click listener, and a tap shows that row's string in
 * a help dialog titled title_help. band_fix is checked before the table and opens
 * RecoveryDFUActivity.
 */
package com.dalberix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalberix.digicaremobile.R;

/**
 * Help topics: each row shows its text; the band_fix row starts the recovery of a band left in
 * its update mode.
 */
public class HelpActivity extends BaseTitleBarActivity implements View.OnClickListener {
	/**
	 * Pairs of {view id, string id}; adding a pair here wires both the click and its text.
	 */
	private static final int[][] TOPICS = { { R.id.search_dev, R.string.help_band_item },
			{ R.id.device_info, R.string.help_troubleshooting_item },
			{ R.id.soft_reset, R.string.help_reset_item } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initTitlebar();
		for (int[] topic : TOPICS) {
			findViewById(topic[0]).setOnClickListener(this);
		}
		findViewById(R.id.band_fix).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.band_fix) {
			startActivity(new Intent(this, RecoveryDFUActivity.class));
			return;
		}
		for (int[] topic : TOPICS) {
			if (topic[0] == v.getId()) {
				showHelpDialog(getString(topic[1]), getString(R.string.title_help), this);
			}
		}
	}

	@Override
	protected int getTitleTextId() {
		return R.string.title_help;
	}
}
