package jp.co.telvador.viewstockcore.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Same format as DictionarySetting, in the "storage" preferences under "storage" and "onoff":
 * parallel space-prefixed strings, e.g. " x.db" and " true".
 */
public class StorageSetting {
	Context context;

	public StorageSetting(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns null when nothing is stored. Names must end in ".db" because the list is recovered
	 * by splitting on it and appending it again.
	 */
	public StorageItem[] getList()
	{
		SharedPreferences storage = context.getSharedPreferences("storage", context.MODE_PRIVATE);
		String storageNames = storage.getString("storage", "");
		String onoffs = storage.getString("onoff", "");

		if (storageNames.equals("")) {
			return null;
		}

		// Removes the leading space so the first flag is not an empty string.
		onoffs = onoffs.substring(1);

		String[] sttt = storageNames.split("\\.db(?= |$)");
		String[] onoffss = onoffs.split(" ");
		for (int i = 0; i < sttt.length; i++) {
			sttt[i] = sttt[i].substring(1);
			sttt[i] += ".db";
		}
		StorageItem[] sgit;
		sgit = new StorageItem[sttt.length];
		for (int i = 0; i < sgit.length; i++)
		{
			sgit[i] = new StorageItem();
		}
		for (int i = 0; i < sttt.length; i++) {
			sgit[i].StorageName = sttt[i];
			if (onoffss[i].equals("true")) {
				sgit[i].isActive = true;
			} else {
				sgit[i].isActive = false;
			}
		}
		return sgit;
	}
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
	 * False both for an unknown name and when no list is stored.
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
	 * An existing entry is updated in place; otherwise the new one goes after the current entries.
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
			StorageItem[] sgit = new StorageItem[items.length+1];
			for (int i = 0; i < items.length; i++) {
				sgit[i] = items[i];
			}
			items = sgit;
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
