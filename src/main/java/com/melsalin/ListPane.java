/*
 * Shows the titles for a list of note IDs sent by the caller and returns the one the user taps.
 * onCreate reads the IDs, looks up each title in the application's document, and gives the titles
 * to a plain ArrayAdapter, so row positions match indexes in mListNoteIDs. A tap writes that
 * note's ID into the launching intent and finishes with RESULT_OK. Going Up finishes without a
 * result.
 */
package com.melsalin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ListPane extends AppCompatActivity
{
    protected ListView mTagList = null;
    /**
     * mListNoteTitles[i] is the title of mListNoteIDs[i]; the click handler depends on the two
     * lists having the same order.
     */
    protected ArrayList<String> mListNoteIDs = null;
    protected ArrayList<String> mListNoteTitles = null;

    public static final String NOTES_LIST = "NOTES_LIST";
    public static final String NOTE_ID = "NOTE_ID";
    public static final String TAG = "ListPane";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Android requires window features to be requested before any content is set, so this
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_pane);
        setTitle(this.getString(R.string.list_page_title));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        App app = (App) getApplicationContext();

        // On first creation the IDs come from the intent extra. After recreation they come from
        // the bundle written in onSaveInstanceState, so the list survives a rotation.
        if (savedInstanceState == null)
            mListNoteIDs = getIntent().getStringArrayListExtra(NOTES_LIST);
        else
            mListNoteIDs = savedInstanceState.getStringArrayList(NOTES_LIST);

        mListNoteTitles = new ArrayList<String>();

        // If no list was passed, no titles are added, the list shows empty, and mListNoteIDs stays
        // null.
        if (mListNoteIDs != null)
        {
            for (int i = 0 ; i < mListNoteIDs.size() ; i++)
            {
                String strTitle = app.document.getNoteTitle( mListNoteIDs.get(i));
                mListNoteTitles.add(strTitle);
            }
        }

        mTagList = (ListView) findViewById(R.id.listTags);
        mTagList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mListNoteTitles));

        mTagList.setOnItemClickListener
        (
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    LogBuffer.getInstance().Log(TAG, "List pane item clicked");
                    // The adapter position is used directly as an index into mListNoteIDs; this
                    // works because the titles were built in the same order.
                    String strNoteID = mListNoteIDs.get(position);

                    // The result reuses the launching intent, so NOTES_LIST and any other extras
                    // from the caller come back together with NOTE_ID.
                    Intent i = getIntent();
                    i.putExtra(NOTE_ID, strNoteID);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }
        );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bResult;

        switch (item.getItemId())
        {
        case android.R.id.home:
            // No setResult is called here, so the caller gets the activity default,
            // RESULT_CANCELED.
            finish();
            bResult = true;
            break;

        default:
            bResult = super.onOptionsItemSelected(item);
            break;
        }

        return bResult;
    }

    @Override
    protected void onPause()
    {
        LogBuffer.getInstance().Log(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        LogBuffer.getInstance().Log(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the ID list is saved; onCreate rebuilds the titles from the document on recreation.
        outState.putStringArrayList(NOTES_LIST, mListNoteIDs);
    }
}
