/*
 * Stores an ordered list of storage names, each with an on/off flag, in the private
 * SharedPreferences file "storage". Names go under the key "storage" and flags under "onoff". Both
 * values are space-joined strings with a leading space, and flags pair with names by position.
 * getList parses them, saveList overwrites both keys at once, and isActive and set reload the list
 * before reading or changing it.
 */
package jp.co.telvador.viewstockcore.core;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageSetting {
	Context context;

	public StorageSetting(Context context)
	{
		this.context = context;
	}

	/**
	 * Null means nothing is stored. Names are cut at ".db" before a space or the end, so each must
	 * end in ".db": " x.db y.db" gives "x.db" and "y.db".
	 */
	public StorageItem[] getList()
	{
		SharedPreferences storage = context.getSharedPreferences("storage", context.MODE_PRIVATE);
		String storageNames = storage.getString("storage", "");
		String onoffs = storage.getString("onoff", "");

		if (storageNames.equals("")) {
			return null;
		}

		// Removes the leading space so flag i lines up with name i.
		onoffs = onoffs.substring(1);

		String[] storages = storageNames.split("\\.db(?= |$)");
		String[] flags = onoffs.split(" ");
		for (int i = 0; i < storages.length; i++) {
			storages[i] = storages[i].substring(1);
			storages[i] += ".db";
		}
		StorageItem[] items;
		items = new StorageItem[storages.length];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = new StorageItem();
		}
		for (int i = 0; i < storages.length; i++) {
			items[i].StorageName = storages[i];
			if (flags[i].equals("true")) {
				items[i].isActive = true;
			} else {
				items[i].isActive = false;
			}
		}
		return items;
	}
	/**
	 * An empty array stores empty strings, after which getList returns null.
	 */
	public void saveList(StorageItem[] items)
	{
		String onoffs = "";
		String storageNames = "";
		for (int i = 0; i < items.length; i++) {
			storageNames += " " + items[i].StorageName;
			if (items[i].isActive) {
				onoffs += " true";
			} else {
				onoffs += " false";
			}
		}

		SharedPreferences storage = context.getSharedPreferences("storage", context.MODE_PRIVATE);
		SharedPreferences.Editor e = storage.edit();

		e.putString("storage", storageNames);
		e.putString("onoff", onoffs);

		e.commit();
	}
	/**
	 * Returns false both for an unknown name and for an empty store.
	 */
	public boolean isActive(String storageName)
	{
		StorageItem[] items = getList();

		if (items == null) {
			return false;
		}

		for (int i = 0; i < items.length; i++) {
			if (items[i].StorageName.equals(storageName)) {
				return items[i].isActive;
			}
		}

		return false;
	}
	/**
	 * Updates the first matching entry in place. Otherwise it appends a new one at the end,
	 * creating a one-element list when none is stored.
	 */
	public void set(String storageName, boolean isActive)
	{
		StorageItem[] items = getList();

		// 設定中のストレージから、指定されたストレージの情報を更新
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].StorageName.equals(storageName)) {
					items[i].isActive = isActive;
					saveList(items);
					return;
				}
			}
		}

		// なかった場合、新たに追加。
		StorageItem newItem = new StorageItem();
		newItem.StorageName = storageName;
		newItem.isActive = isActive;
		if (items != null) {
			StorageItem[] newItems = new StorageItem[items.length+1];
			for (int i = 0; i < items.length; i++) {
				newItems[i] = items[i];
			}
			items = newItems;
		} else {
			items = new StorageItem[1];
		}
		items[items.length-1] = newItem;
		saveList(items);
	}
	public class StorageItem {
		public String StorageName;
		public boolean isActive;
	}
}
