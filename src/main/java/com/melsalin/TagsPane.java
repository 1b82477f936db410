/*
 * Activity that lists the current document's tags and returns the one the user taps. onResume
 * calls rebuildList, which fills mValues from App.document.getAllTags() only when no list was
 * restored, so after recreation the saved list is shown instead of a fresh read. The chosen tag is
 * put into the activity's own launching intent under SELECTED_TAG and returned with RESULT_OK,
 * while Home and the swipe close the pane without a result.
 */
package com.melsalin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows all tags of the current document; the tag chosen by the user is
 * returned to the caller. A right-to-left swipe closes the pane.
 */
public class TagsPane extends AppCompatActivity {

    /** Logger tag name */
    public static final String TAG = "TagsPane";
    /** Cache tag used for list saving */
    public static final String TAG_LIST = "TAG_LIST";
    /** Intent extra key for the selected tag */
    public static final String SELECTED_TAG = "SelectedTag";

    /** List view showing the tags */
    protected ListView mTagList = null;
    /** Values array list of control */
    protected ArrayList<String> mValues = null;

    /** Swipe required minimal distance */
    private static final int SWIPE_MIN_DISTANCE = 120;
    /** Swipe maximum allowed vertical offset */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    /** Fling velocity limit */
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must come before super.onCreate and setContentView, since window features cannot be
        // added after content is set.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags_pane);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(getString(R.string.tags_page_title));

        mTagList = (ListView) findViewById(R.id.listTags);

        /** Swipe detection subclass */
        class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling missing its start or end event is ignored.
                    if ((e1 == null) || (e2 == null)) return false;
                    // A fling that drifts more than 250 pixels vertically counts as a scroll, not
                    // a swipe. For example, a fling from x=400,y=100 to x=250,y=150 with velocityX
                    // -300 drifts 50; its leftward distance of 150 exceeds 120 and its speed of
                    // 300 exceeds 200, so the pane closes.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE &&
                            Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        Toast.makeText(TagsPane.this, getString(R.string.swipe_to_tree_view),
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (Exception e) {

                }
                // Returning false leaves the event unconsumed, so the list still scrolls and
                // receives clicks.
                return false;
            }
        }

        //Setting up the gesture mechanism
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Only touches on the list feed the detector, so a swipe is recognized only over the list
        // area.
        mTagList.setOnTouchListener(gestureListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Options menu has no items */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {

        return true;
    }


    /**
     * Menu item selection management.
     * @param item Selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean fHandled;
        int menuItemID = item.getItemId();

        switch (menuItemID) {

            case android.R.id.home:
                // Finishing without setResult gives the caller RESULT_CANCELED.
                finish();
                fHandled = true;
                break;
            default:
                fHandled = super.onOptionsItemSelected(item);
                break;
        }

        return fHandled;
    }

    @Override
    protected void onPause() {
        LogBuffer.getInstance().Log(TAG, "onPause");
        super.onPause();
    }


    @Override
    protected void onResume() {
        LogBuffer.getInstance().Log(TAG, "onResume");
        super.onResume();
        // Runs on every resume; after onRestoreInstanceState, mValues is already set, so the
        // restored tags are shown.
        rebuildList();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        LogBuffer.getInstance().Log(TAG, "onSaveInstanceState");
        // Saving the list lets a recreated pane show the same tags without reading the document
        // again.
        outState.putStringArrayList(TAG_LIST, mValues);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        mValues = savedInstanceState.getStringArrayList(TAG_LIST);
    }


    protected void rebuildList() {

        final App app = ((App) getApplicationContext());
        // The document is read only while no list exists, so a restored list always takes
        // precedence.
        if (mValues == null)
            mValues = app.document.getAllTags();

        mTagList.setAdapter(new ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                mValues));

        mTagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LogBuffer.getInstance().Log(TAG, "Tag list item clicked");
                String strTagEntry = mValues.get(position);
                TagsPane.this.getIntent().putExtra(SELECTED_TAG, strTagEntry);
                setResult(Activity.RESULT_OK, TagsPane.this.getIntent());
                finish();
            }
        });

        // Scrolls to the first tag; an empty list has no position 0, hence the check.
        if (!mValues.isEmpty())
            mTagList.setSelection(0);
    }

}
