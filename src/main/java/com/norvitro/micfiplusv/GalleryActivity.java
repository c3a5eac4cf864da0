/*
 * Lists the regular files of three folders under a storage root taken from the starting intent,
 * and routes taps on the grid. With multi-select on, a tap toggles the item's mark. Otherwise a
 * path under the video folder goes to the player by path, and any other file is read whole and
 * handed to the measure screen as bytes. loadItems rebuilds the whole list from disk, so it runs
 * at start and again after each delete. storageRoot must be set before it runs, because every path
 * and the video check are built from it.
 */
package com.norvitro.micfiplusv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Grid of the saved images and videos. A tap opens an image on the measure screen and a video in
 * the player; with multi-select on, a tap marks the item and delete removes the marked ones.
 */
public class GalleryActivity extends Activity {
    private GridView gridView;
    private GalleryAdapter adapter;
    /**
     * Shared by the item click listener and the select button; the adapter learns of a change only
     * through setMultiSelectEnabled.
     */
    private boolean multiSelect = false;
    /**
     * Prefix of every listed path and of the video check in the click listener, so both must build
     * paths the same way.
     */
    private String storageRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        storageRoot = getIntent().getStringExtra("StorageRoot");

        // The loader is a process-wide singleton, so init runs only on first use and a reopened
        // gallery keeps the earlier configuration.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited())
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        adapter = new GalleryAdapter(this, imageLoader);
        gridView = findViewById(R.id.galleryGrid);
        gridView.setAdapter(adapter);
        loadItems();

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiSelect) {
                    adapter.toggleSelection(view, position);
                    return;
                }
                String path = adapter.getItemAt(position).path;
                // Videos are told apart by folder only, not by extension; the prefix matches
                // because loadItems builds each path as storageRoot, folder and name joined
                // without normalising.
                if (path.startsWith(storageRoot + "/MicFiVideo/")) {
                    Intent intent = new Intent(GalleryActivity.this, PlayerActivity.class);
                    intent.putExtra("VideoFilePath", path);
                    startActivity(intent);
                } else {
                    try {
                        Intent intent = new Intent(GalleryActivity.this, MeasureActivity.class);
                        // The whole file goes into the intent as the same "bitmap" extra the live
                        // view fills with its snapshot; a failed read shows a toast and starts
                        // nothing.
                        intent.putExtra("bitmap", Files.readAllBytes(new File(path).toPath()));
                        startActivity(intent);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), path + " read error", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        findViewById(R.id.ButtonSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiSelect = !multiSelect;
                adapter.setMultiSelectEnabled(multiSelect);
                // the adapter sets the mark's visibility only on new views
                gridView.setAdapter(adapter);
            }
        });

        findViewById(R.id.ButtonDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result of delete is ignored, so a file that could not be removed shows up
                // again after the reload.
                for (MediaItem item : adapter.getSelectedItems())
                    new File(item.path).delete();
                loadItems();
            }
        });
    }

    private void loadItems() {
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        // Folder order fixes grid order: images, then saved measurements, then videos; within a
        // folder the order is whatever listFiles returns, which is unspecified.
        for (String folder : new String[]{"/MicFiImage/", "/MicFiSavedPath/", "/MicFiVideo/"}) {
            File[] files = new File(storageRoot + folder).listFiles();
            // listFiles gives null for a missing or unreadable folder, which then adds nothing.
            if (files == null) continue;
            for (File file : files) {
                // Subfolders are skipped.
                if (!file.isFile()) continue;
                MediaItem item = new MediaItem();
                item.path = storageRoot + folder + file.getName();
                items.add(item);
            }
        }
        adapter.setItems(items);
    }
}
