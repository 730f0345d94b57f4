/*
 * Builds a list whose first row is the push switch and whose remaining rows are the imported
 * dictionaries. The rows are rebuilt from SwitchSetting and DictionarySetting on every resume.
 * Flipping a row's switch writes straight through to the setting that row belongs to. Removing a
 * dictionary first asks for confirmation, then deletes it and rebuilds the list. The adapter holds
 * the current rows and recycles item views, so each bind resets the old listeners before it sets
 * the new state.
 */
package jp.co.telvador.viewstockcore.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;
import jp.co.telvador.viewstockcore.core.SwitchSetting;

/**
 * Settings that nothing else sets: the push switch (read by KaLibApp at start) and the imported
 * dictionaries, each on or off, or removed with its file. Rows show the names the settings hold,
 * without their ".db".
 */
public class SettingActivity extends Activity {

	/** The push switch, as KaLibApp reads it. */
	public static final String PUSH_SWITCH = "通知ON/OFF.db";

	private SwitchSetting switchSetting;
	private DictionarySetting dictionarySetting;
	private SettingAdapter adapter;
	private TextView noDictionary;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		setTitle(R.string.setting_title);

		switchSetting = new SwitchSetting(getApplicationContext());
		dictionarySetting = new DictionarySetting(getApplicationContext());

		noDictionary = (TextView) findViewById(R.id.settingNoDictionary);
		adapter = new SettingAdapter(this);
		((ListView) findViewById(R.id.settingList)).setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate leaves the adapter empty and onResume always follows it, so this is where the
		// list first gets its rows; it also picks up changes made while the screen was away.
		reload();
	}

	private void reload() {
		List<Row> rows = new ArrayList<Row>();

		// With no switch list stored KaLibApp handles pushes, so the switch then shows on.
		boolean pushOn = switchSetting.getList() == null || switchSetting.isActive(PUSH_SWITCH);
		// The push row must stay at index 0, because getView places the section captions by
		// position: the push caption at 0 and the dictionary caption at 1.
		rows.add(new Row(false, PUSH_SWITCH, pushOn));

		DictionarySetting.DictItem[] dicts = dictionarySetting.getList();
		if (dicts != null) {
			for (DictionarySetting.DictItem item : dicts) {
				rows.add(new Row(true, item.DictName, item.isActive));
			}
		}
		// The notice covers both a null list and an empty array; the push row is shown either way.
		noDictionary.setVisibility(dicts == null || dicts.length == 0 ? View.VISIBLE : View.GONE);
		adapter.setRows(rows);
	}

	/**
	 * The row object changes too, so a recycled view that binds this row again shows the new state
	 * without a reload. row.name still carries ".db", which is the name the settings hold.
	 */
	private void setActive(Row row, boolean isActive) {
		row.isActive = isActive;
		if (row.isDictionary) {
			dictionarySetting.set(row.name, isActive);
		} else {
			switchSetting.set(row.name, isActive);
		}
	}

	private void confirmRemove(final Row row) {
		// The message shows the name without ".db", but remove is given the full name that the
		// settings hold.
		new AlertDialog.Builder(this)
				.setTitle(R.string.setting_remove_title)
				.setMessage(getString(R.string.setting_remove_confirm, row.name.replaceAll("\\.db$", "")))
				.setPositiveButton(R.string.setting_remove_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the dictionary file and its journal, and drops it from the list.
						dictionarySetting.remove(row.name);
						// Rebuilding the rows is needed because removal shifts the positions of
						// the dictionaries after the removed one.
						reload();
					}
				})
				.setNegativeButton(R.string.setting_remove_cancel, null)
				.show();
	}

	/**
	 * isDictionary decides whether setActive writes to DictionarySetting or to SwitchSetting.
	 */
	private static class Row {
		final boolean isDictionary;
		final String name;
		boolean isActive;

		Row(boolean isDictionary, String name, boolean isActive) {
			this.isDictionary = isDictionary;
			this.name = name;
			this.isActive = isActive;
		}
	}

	private class SettingAdapter extends BaseAdapter {

		private final LayoutInflater inflater;
		private List<Row> rows = new ArrayList<Row>();

		SettingAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		void setRows(List<Row> rows) {
			this.rows = rows;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view still holds the previous row's caption, visibility and listeners, so
			// every one of them is set again below.
			View view = convertView != null ? convertView
					: inflater.inflate(R.layout.item_setting, parent, false);
			final Row row = rows.get(position);

			// A caption above the push switch and above the first dictionary.
			TextView section = (TextView) view.findViewById(R.id.settingSection);
			// Example: with rows [push, dictA, dictB], position 0 gets the push caption, position
			// 1 the dictionary caption and position 2 none. With no dictionaries, position 1 never
			// exists.
			if (position == 0) {
				section.setText(R.string.setting_section_push);
				section.setVisibility(View.VISIBLE);
			} else if (position == 1) {
				section.setText(R.string.setting_section_dictionary);
				section.setVisibility(View.VISIBLE);
			} else {
				section.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.settingName)).setText(row.name.replaceAll("\\.db$", ""));
			TextView summary = (TextView) view.findViewById(R.id.settingSummary);
			if (row.isDictionary) {
				summary.setVisibility(View.GONE);
			} else {
				summary.setText(R.string.setting_push_summary);
				summary.setVisibility(View.VISIBLE);
			}

			CompoundButton onoff = (CompoundButton) view.findViewById(R.id.settingSwitch);
			// Without this, setChecked on a recycled view would fire the previous row's listener
			// and write this row's state into that row's setting.
			onoff.setOnCheckedChangeListener(null);
			onoff.setChecked(row.isActive);
			onoff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setActive(row, isChecked);
				}
			});

			Button remove = (Button) view.findViewById(R.id.settingRemove);
			if (row.isDictionary) {
				remove.setVisibility(View.VISIBLE);
				remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmRemove(row);
					}
				});
			} else {
				remove.setVisibility(View.GONE);
				// Clearing the listener keeps a recycled push row from opening a removal for the
				// dictionary it last showed.
				remove.setOnClickListener(null);
			}
			return view;
		}
	}
}
