// Stand-in for the image-picker module's com.example.ffimagepicker.FFAlbumsViewActivity
// (not on any registry here). A small working picker: it lists the JPEG and PNG files in the
// pictures folder and answers with the local broadcast the SDK listens for.
package com.example.ffimagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.ffimagepicker.models.ImageSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the already selected paths first and checked, then the JPEG and PNG files of the public
 * pictures folder. It answers with the local broadcast ALBUMS_ACTION_PHOTOS_SELECTED, carrying
 * EXTRA_USER_CANCELLED and an ImagesToUpload map from each checked path to LOCAL, and then
 * finishes. Every chosen image is tagged LOCAL whatever its source. A missing MAX_IMAGE_COUNT, or
 * one of -1, allows 100 images, and rows passed as ImagesToDisallowChangeOfState can't be toggled.
 */
public class FFAlbumsViewActivity extends Activity {

    private final List<String> mPaths = new ArrayList<>();
    private final List<String> mFixed = new ArrayList<>();
    private ListView mList;
    private int mMaxCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mMaxCount = intent.getIntExtra("MAX_IMAGE_COUNT", 100);
        if (mMaxCount == -1) {
            mMaxCount = 100;
        }
        Map<?, ?> preselected = (Map<?, ?>) intent.getSerializableExtra("ImagesToUpload");
        List<String> fixed = intent.getStringArrayListExtra("ImagesToDisallowChangeOfState");
        if (fixed != null) {
            mFixed.addAll(fixed);
        }

        // Images already selected come first (they may live outside the pictures folder), then
        // the folder's JPEG and PNG files.
        if (preselected != null) {
            for (Object uid : preselected.keySet()) {
                mPaths.add(String.valueOf(uid));
            }
        }
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName().toLowerCase();
                boolean image = name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
                if (file.isFile() && image && !mPaths.contains(file.getAbsolutePath())) {
                    mPaths.add(file.getAbsolutePath());
                }
            }
        }

        List<String> names = new ArrayList<>();
        for (String path : mPaths) {
            names.add(new File(path).getName() + (mFixed.contains(path) ? " (fixed)" : ""));
        }
        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < mPaths.size(); i++) {
            mList.setItemChecked(i, preselected != null && preselected.containsKey(mPaths.get(i)));
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has already toggled the row: undo it for fixed rows and past the limit.
                boolean checked = mList.isItemChecked(position);
                if (mFixed.contains(mPaths.get(position)) || (checked && mList.getCheckedItemCount() > mMaxCount)) {
                    mList.setItemChecked(position, !checked);
                }
            }
        });

        Button done = new Button(this);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, ImageSource> selected = new HashMap<>();
                SparseBooleanArray checked = mList.getCheckedItemPositions();
                for (int i = 0; i < mPaths.size(); i++) {
                    if (checked.get(i)) {
                        selected.put(mPaths.get(i), ImageSource.LOCAL);
                    }
                }
                Intent result = new Intent("ALBUMS_ACTION_PHOTOS_SELECTED");
                result.putExtra("EXTRA_USER_CANCELLED", false);
                result.putExtra("ImagesToUpload", selected);
                send(result);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent("ALBUMS_ACTION_PHOTOS_SELECTED");
        result.putExtra("EXTRA_USER_CANCELLED", true);
        send(result);
    }

    private void send(Intent result) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        finish();
    }
}
