/*
 * Lets the user check people from the first-level list shared in GlobalState and send them one
 * message with many recipients. Check marks live on the shared FirstLevel objects,
 * mCheckedItemList keeps the checked ones in the order they were checked, and performNext reads
 * the mobile numbers from it. finish is overridden: the first call starts InitializeItemTask to
 * clear mIsChecked and mIsExcluded on every shared item, and its onPostExecute sets
 * mIsInitializeComplete and calls finish again to close the screen.
 */
package com.dorsavan.relation.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.dorsavan.relation.R;
import com.dorsavan.relation.adapter.GroupMessageRecyclerAdapter;
import com.dorsavan.relation.app.GlobalState;
import com.dorsavan.relation.model.FirstLevel;
import com.dorsavan.relation.util.Common;
import com.dorsavan.relation.util.Log;

import java.util.ArrayList;

public class GroupMessageActivity extends AppCompatActivity implements
    GroupMessageRecyclerAdapter.OnRecyclerItemClickListener, View.OnClickListener {
  private static final String TAG = "GroupMessageActivity";

  private GlobalState mGlobalState;

  private GroupMessageRecyclerAdapter mRecyclerAdapter;

  private ArrayList<FirstLevel> mItemList;
  private ArrayList<FirstLevel> mCheckedItemList;

  /**
   * Stays false until InitializeItemTask has reset the shared items, and finish only closes the
   * screen once it is true.
   */
  private boolean mIsInitializeComplete = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_message);

    mItemList = new ArrayList<>();
    mCheckedItemList = new ArrayList<>();

    mGlobalState = (GlobalState) getApplicationContext();

    setupToolbar();
    initLayout();
    initData();
  }

  @Override
  public void finish() {
    if (mIsInitializeComplete) {
      super.finish();
    }
    else {
      // Reset the shared items' check state before actually finishing
      new InitializeItemTask().execute();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_group_message, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;

      case R.id.action_next:
        performNext();
        break;

      default:
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.select_all_check_box: {
        performSelectAll(((CheckBox) v).isChecked());
        break;
      }

      default:
        break;
    }
  }

  @Override
  public void onRecyclerItemClick(View view, int position) {
    switch (view.getId()) {
      case R.id.item_layout: {
        performItemClick(position);
        break;
      }

      default:
        break;
    }
  }

  private void setupToolbar() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    ActionBar actionbar = getSupportActionBar();
    if (actionbar != null) {
      actionbar.setHomeAsUpIndicator(R.drawable.img_back);
      actionbar.setDisplayHomeAsUpEnabled(true);
    }
  }

  private void initLayout() {
    CheckBox selectAll = (CheckBox) findViewById(R.id.select_all_check_box);
    selectAll.setOnClickListener(this);
  }

  private void initRecycler() {
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);

    mRecyclerAdapter = new GroupMessageRecyclerAdapter(this, mItemList, this);

    recyclerView.setAdapter(mRecyclerAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
  }

  private void initData() {
    // This is the list held in GlobalState, not a copy. The check marks set here stay on those
    // shared items until InitializeItemTask clears them, so a screen made again (the phone turned)
    // takes the items still checked.
    mItemList = mGlobalState.mFirstLevelList;
    for (FirstLevel item : mItemList) {
      if (item.mIsChecked) {
        mCheckedItemList.add(item);
      }
    }

    initRecycler();
  }

  /**
   * Called after the toggle, so mIsChecked is already the new state: a checked item is appended,
   * and an unchecked one drops the first entry with the same mCode.
   */
  private void setCheckedItemList(int position) {
    FirstLevel item = mItemList.get(position);

    if (!item.mIsChecked) {
      for (int i = 0; i < mCheckedItemList.size(); i++) {
        if (mCheckedItemList.get(i).mCode.equals(item.mCode)) {
          mCheckedItemList.remove(i);

          return;
        }
      }
    }
    else {
      mCheckedItemList.add(item);
    }
  }

  private void performItemClick(int position) {
    FirstLevel item = mItemList.get(position);
    // Flips the check on the shared object itself; the set below stores the same object back.
    item.mIsChecked = !item.mIsChecked;

    mItemList.set(position, item);
    setCheckedItemList(position);
    mRecyclerAdapter.notifyDataSetChanged();
  }

  /**
   * isChecked is the box's state after the click; checking all appends only items not yet checked,
   * so none is listed twice.
   */
  private void performSelectAll(boolean isChecked) {
    for (int i = 0; i < mItemList.size(); i++) {
      FirstLevel item = mItemList.get(i);

      if (isChecked) {
        // Items already checked are in the list
        if (!item.mIsChecked) {
          mCheckedItemList.add(item);
        }
        item.mIsChecked = true;
      }
      else {
        item.mIsChecked = false;
      }

      mItemList.set(i, item);
    }

    mRecyclerAdapter.notifyDataSetChanged();

    // Unchecking all empties the list after the flags are cleared.
    if (!isChecked) {
      mCheckedItemList.clear();
    }
  }

  private void performNext() {
    // Numbers follow the order in which the items were checked.
    String[] numbers = new String[mCheckedItemList.size()];
    for (int i = 0; i < mCheckedItemList.size(); i++) {
      numbers[i] = mCheckedItemList.get(i).mMobile;
    }

    Common.performMultipleMessage(this, numbers, null);
    // This finish starts the reset task before the screen closes.
    finish();
  }

  /**
   * Clears the check and exclusion flags on every shared item, then calls finish again with
   * mIsInitializeComplete set.
   */
  private class InitializeItemTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
      Log.i(TAG, "Initialize Item Task --- Do in background");

      for (int i = 0; i < mItemList.size(); i++) {
        FirstLevel item = mItemList.get(i);
        item.mIsChecked = false;
        item.mIsExcluded = false;
      }

      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      Log.i(TAG, "Initialize Item Task --- On Post Execute");

      // Set before finish so the overridden finish closes the screen instead of starting the task
      // again.
      mIsInitializeComplete = true;
      finish();
    }
  }
}
