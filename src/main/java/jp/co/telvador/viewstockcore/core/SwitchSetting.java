/*
 * Persists named switches with on/off flags in the private SharedPreferences file "switch", with
 * names under "swit" and flags under "onoff". Names and flags are saved as two space-joined
 * strings matched by position. getList turns them into SwitchItem objects, and set rewrites the
 * whole list through saveList.
 */
package jp.co.telvador.viewstockcore.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SwitchSetting {
	Context context;

	public SwitchSetting(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null when no names are saved. Each name is expected to end in ".db", as the split
	 * cuts at ".db" followed by a space or the end and then restores the suffix.
	 */
	public SwitchItem[] getList()
	{
		SharedPreferences s = context.getSharedPreferences("switch", context.MODE_PRIVATE);
		String names = s.getString("swit", "");
		String onoffs = s.getString("onoff", "");

		if (names.equals("")) {
			return null;
		}

		// Without this, " true false" would split into an empty first flag followed by "true" and
		// "false", shifting every flag by one.
		onoffs = onoffs.substring(1);

		String[] switches = names.split("\\.db(?= |$)");
		String[] flags = onoffs.split(" ");
		for (int i = 0; i < switches.length; i++) {
			switches[i] = switches[i].substring(1);
			switches[i] += ".db";
		}
		SwitchItem[] items;
		items = new SwitchItem[switches.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new SwitchItem();
		}
		for (int i = 0; i < switches.length; i++) {
			items[i].SwitchName = switches[i];
			// Only the exact text "true" counts as on.
			if (flags[i].equals("true")) {
				items[i].isActive = true;
			} else {
				items[i].isActive = false;
			}
		}
		return items;
	}
	public void saveList(SwitchItem[] items)
	{
		String onoffs = "";
		String names = "";
		for (int i = 0; i < items.length; i++) {
			names += " " + items[i].SwitchName;
			if (items[i].isActive) {
				onoffs += " true";
			} else {
				onoffs += " false";
			}
		}

		SharedPreferences s = context.getSharedPreferences("switch", context.MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();

		e.putString("swit", names);
		e.putString("onoff", onoffs);

		// commit writes both keys together and returns only once they are stored.
		e.commit();
	}
	public boolean isActive(String switchName)
	{
		SwitchItem[] items = getList();

		if (items == null) {
			return false;
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i].SwitchName.equals(switchName)) {
				return items[i].isActive;
			}
		}

		return false;
	}
	/**
	 * A name already listed keeps its place; a new one goes last.
	 */
	public void set(String switchName, boolean isActive)
	{
		SwitchItem[] items = getList();

		// 設定中のスイッチから、指定されたスイッチの情報を更新
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].SwitchName.equals(switchName)) {
					items[i].isActive = isActive;
					saveList(items);
					return;
				}
			}
		}

		// なかった場合、新たに追加。
		SwitchItem newItem = new SwitchItem();
		newItem.SwitchName = switchName;
		newItem.isActive = isActive;
		if (items != null) {
			SwitchItem[] newItems = new SwitchItem[items.length+1];
			for (int i = 0; i < items.length; i++) {
				newItems[i] = items[i];
			}
			items = newItems;
		} else {
			items = new SwitchItem[1];
		}
		items[items.length-1] = newItem;
		saveList(items);
	}
	public class SwitchItem {
		public String SwitchName;
		public boolean isActive;
	}
}
