/*
 * Searches every active dictionary for entries containing the word passed in the "entry" extra,
 * and lists the matches. onCreate binds a DictListAdapter to the ListView. onResume walks the
 * dictionary settings, opens each active dictionary through DBHelper, runs a substring query on
 * dict_table and adds one DictListData per row. Tapping a row is handled by the adapter, which
 * opens DictEntryActivity.
 */
package jp.co.telvador.viewstockcore.core.epub;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.core.DictionarySetting;

public class DictListActivity extends Activity 
{

	// リストアダプタ
	DictListAdapter adapter;
	ListView listview;
	

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dict_list);
                
        listview = (ListView) findViewById(R.id.listView1);
        // The adapter is created once and then refilled on each resume.
        adapter = new DictListAdapter(this, R.layout.dict_list_item);
        listview.setAdapter(adapter);
    }
	@Override
    protected void onResume()  
	{
        super.onResume();
        
        Intent intent = getIntent();
        String entry = intent.getStringExtra("entry");
        
		// With no search word the list keeps whatever it already shows.
		if(entry == null) return;
        
		DictionarySetting dictSetting = new DictionarySetting(getApplicationContext());
        DictionarySetting.DictItem[] items = dictSetting.getList(); 
        if(items == null) return;
        
        // Clearing before the refill stops a second resume from appending the same results again.
        adapter.clear();
        // lastFullentry carries over between dictionaries, and a row is skipped only when its
        // fullentry equals the one just added. For example, rows "a", "a", "b" give two items. The
        // same headword at the end of one dictionary and the start of the next is also merged.
        String lastFullentry = "";
        for(int j = 0; j < items.length; j++)
        {
	        if (items[j].isActive == false) continue;
	        
	        SQLiteDatabase database = new DBHelper(getApplicationContext(), items[j].DictName).getReadableDatabase();
	        String column [] = { "entry", "fullentry", "yomi", "explanation", "jp_EUR", "abbreviation" };
	        // The word is bound as a parameter and wrapped in % on the SQL side, so "cat" becomes
	        // LIKE '%cat%' and matches any entry containing it. Sorting by fullentry puts equal
	        // headwords next to each other.
	        Cursor cursor = database.query("dict_table", column, "entry LIKE '%' || ? || '%'", new String[] {entry}, null, null, "fullentry ASC");
	        // With zero rows getCount is 0 and the loop body never runs.
	        cursor.moveToFirst();
	        
	        DictListData data;
	        for(int i = 0; i < cursor.getCount(); i++)
	        {
	        	data = new DictListData(cursor.getString(1));
	        	data.entry = cursor.getString(0);
	        	data.fullentry = cursor.getString(1);
	        	data.yomi = cursor.getString(2);
	        	data.explanation = cursor.getString(3);
	        	data.jp_EUR = cursor.getString(4);
	        	data.abbreviation = cursor.getString(5);
	        	
	        	// equals is called on the row's fullentry, so that column must be non-null here.
	        	if(!data.fullentry.equals(lastFullentry))
	        	{
		        	lastFullentry = data.fullentry;
		        	adapter.add(data);
	        	}
	        	cursor.moveToNext();            
	        }
	        // Each dictionary's cursor and database are closed before the next one is opened.
	        cursor.close();
	        database.close();
        }
    }
}
