/*
 * Keeps an ordered list of dictionary database names, each with an on/off flag, in the private
 * SharedPreferences file "dictionary". The key "dics" holds the names and "onoff" holds the flags,
 * both as space-joined strings with a leading space, paired by position. getList parses them into
 * DictItem objects and saveList overwrites both keys. isActive, set and remove reload the list on
 * each call, so they work on the last committed state. remove also deletes the dictionary file and
 * its "-journal" file from the download folder.
 */
package jp.co.telvador.viewstockcore.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Arrays;

import jp.co.telvador.viewstockcore.core.epub.Configuration;

public class DictionarySetting {
	Context context;

	public DictionarySetting(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null rather than an empty array when no names are stored. Each name must end in
	 * ".db": " a.db b.db" splits into " a" and " b", which lose the space and regain the suffix as
	 * "a.db" and "b.db".
	 */
	public DictItem[] getList()
	{
		SharedPreferences dictionary = context.getSharedPreferences("dictionary", context.MODE_PRIVATE);
		String dictNames = dictionary.getString("dics", "");
		String dictFlags = dictionary.getString("onoff", "");

		if (dictNames.equals("")) {
			return null;
		}

		// Keeps flag i aligned with name i; otherwise a leading empty element would shift every
		// flag by one.
		dictFlags = dictFlags.substring(1);

		String[] dics = dictNames.split("\\.db(?= |$)");
		String[] onoffs = dictFlags.split(" ");
		for (int i = 0; i < dics.length; i++) {
			dics[i] = dics[i].substring(1);
			dics[i] += ".db";
		}
		DictItem[] items;
		items = new DictItem[dics.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new DictItem();
		}
		for (int i = 0; i < dics.length; i++) {
			items[i].DictName = dics[i];
			if (onoffs[i].equals("true")) {
				items[i].isActive = true;
			} else {
				items[i].isActive = false;
			}
		}
		return items;
	}

	/**
	 * Writing an empty array stores empty strings, after which getList returns null.
	 */
	public void saveList(DictItem[] items)
	{
		String dictFlags = "";
		String dictNames = "";
		for (int i = 0; i < items.length; i++) {
			dictNames += " " + items[i].DictName;
			if (items[i].isActive) {
				dictFlags += " true";
			} else {
				dictFlags += " false";
			}
		}

		SharedPreferences dictionary = context.getSharedPreferences("dictionary", context.MODE_PRIVATE);
		SharedPreferences.Editor e = dictionary.edit();

		e.putString("dics", dictNames);
		e.putString("onoff", dictFlags);

		e.commit();
	}

	public boolean isActive(String dictionaryName)
	{
		DictItem[] items = getList();

		if (items == null) {
			return false;
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i].DictName.equals(dictionaryName)) {
				return items[i].isActive;
			}
		}

		return false;
	}

	public void set(String dictionaryName, boolean isActive)
	{
		DictItem[] items = getList();

		// 設定中のデータベースから、指定されたデータベースの情報を更新
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].DictName.equals(dictionaryName)) {
					items[i].isActive = isActive;
					saveList(items);
					return;
				}
			}
		}

		// なかった場合、新たに追加。
		DictItem newItem = new DictItem();
		newItem.DictName = dictionaryName;
		newItem.isActive = isActive;
		if (items != null) {
			DictItem[] newItems = new DictItem[items.length+1];
			for (int i = 0; i < items.length; i++) {
				newItems[i] = items[i];
			}
			items = newItems;
		} else {
			items = new DictItem[1];
		}
		items[items.length-1] = newItem;
		saveList(items);
	}

	/**
	 * Files are deleted only when present. The list is then rewritten without every entry equal to
	 * the name, and nothing is written when no list is stored.
	 */
	public void remove(String dictionaryName)
	{
		File file = new File(Configuration.getDictDownloadFolder() + "/" + dictionaryName);
		if (file.exists()) {
			file.delete();
		}

		File journalFile = new File(Configuration.getDictDownloadFolder() + "/" + dictionaryName + "-journal");
		if (journalFile.exists()) {
			journalFile.delete();
		}

		DictItem[] items = getList();

		if (items != null) {
			// 新しい辞書アイテム用配列
			DictItem[] newItems = new DictItem[items.length];
			int cnt = 0;
			for (int i = 0; i < items.length; i++) {
				if (items[i].DictName.equals(dictionaryName)) {
				} else {
					newItems[cnt] = items[i];
					cnt++;
				}
			}
			// Only the kept items are saved: all of them when the name is not in the list.
			saveList(Arrays.copyOf(newItems, cnt));
		}
	}

	/**
	 * 辞書アイテムの構造体
	 */
	public class DictItem {
		public String DictName;
		public boolean isActive;
	}
}
