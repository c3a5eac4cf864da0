/*
 * Drives the gallery the way a user reaches it: the main screen is built, storage permission is
 * granted, and one file is written into each of the three folders before the Gallery menu entry is
 * chosen. The intent the main screen starts is then replayed into a real GalleryActivity, so the
 * StorageRoot extra comes from the main screen rather than from the test. Helpers read the grid
 * back as file names and tap cells by name. The tests cover the listing, opening an image or a
 * video, and multi-select delete.
 */
package com.norvitro.micfiplusv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The gallery as the main menu opens it, on files in the three folders. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File root;
    private GalleryActivity gallery;
    private GridView grid;

    @Before
    public void open() throws Exception {
        // Permission is granted in the shadow and then reported through onRequestPermissionsResult
        // with request code 101; the folders that the writes below need exist only after that
        // callback.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(101, new String[2],
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        root = main.getExternalFilesDir(null);
        // The two images differ in size (64x48 and 32x24) so the open test can tell by width which
        // file was passed; the video is four bytes because only its path matters.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "MicFiImage/IMG_1.jpg"));
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(root, "MicFiSavedPath/IMG_2.jpg"));
        Files.write(new File(root, "MicFiVideo/VID_3.mp4").toPath(), new byte[]{0, 0, 0, 24});

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_gallery, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The main screen starts other activities first, such as the permission request, so
        // intents are skipped until the gallery's appears.
        while (!GalleryActivity.class.getName().equals(intent.getComponent().getClassName()))
            intent = shadowOf(main).getNextStartedActivity();
        gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        grid = gallery.findViewById(R.id.galleryGrid);
        // Idling the main looper lets the grid lay out its cells, which tap and getChildAt rely
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(new File(((MediaItem) grid.getAdapter().getItem(i)).path).getName());
        return names;
    }

    private void tap(String name) {
        int position = names().indexOf(name);
        // getChildAt counts visible children only, so the adapter position is shifted by the first
        // visible one; with three items all on screen the shift is 0.
        View view = grid.getChildAt(position - grid.getFirstVisiblePosition());
        grid.performItemClick(view, position, position);
    }

    @Test
    public void gridListsTheFilesOfTheThreeFolders() {
        assertEquals(List.of("IMG_1.jpg", "IMG_2.jpg", "VID_3.mp4"), names());
        // All three cells are laid out as children, so none is off screen.
        assertEquals(3, grid.getChildCount());
    }

    @Test
    public void anImageOpensTheMeasureScreenOnIt() throws Exception {
        tap("IMG_2.jpg");
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MeasureActivity.class.getName(), intent.getComponent().getClassName());
        byte[] bytes = intent.getByteArrayExtra("bitmap");
        assertArrayEquals(Files.readAllBytes(new File(root, "MicFiSavedPath/IMG_2.jpg").toPath()), bytes);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // A width of 32 proves the bytes are IMG_2.jpg and not the 64-pixel IMG_1.jpg.
        assertEquals(32, bitmap.getWidth());
    }

    @Test
    public void aVideoPlaysFullScreenInThePlayer() {
        tap("VID_3.mp4");
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        String path = new File(root, "MicFiVideo/VID_3.mp4").getAbsolutePath();
        // Both sides are made absolute so the check holds however the storage root was written
        // into the extra.
        assertEquals(path, new File(intent.getStringExtra("VideoFilePath")).getAbsolutePath());

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(intent.getStringExtra("VideoFilePath"), shadowOf(video).getVideoPath());
        // The START state shows the player started playback and did not just load the path.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void selectedItemsAreDeletedAndTheOthersStay() {
        // Toggling multi-select resets the adapter, and after idling the rebuilt cells show the
        // mark.
        gallery.findViewById(R.id.ButtonSelect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgQueueMultiSelected).getVisibility());
        tap("IMG_1.jpg");
        tap("VID_3.mp4");
        // Grid order follows folder order with one file each, so VID_3.mp4 is child 2.
        assertEquals(true, grid.getChildAt(2).findViewById(R.id.imgQueueMultiSelected).isSelected());

        gallery.findViewById(R.id.ButtonDelete).performClick();

        // Both the grid after the reload and the disk are checked: only the unmarked file
        // survives.
        assertEquals(List.of("IMG_2.jpg"), names());
        assertEquals(List.of("IMG_2.jpg"), List.of(new File(root, "MicFiSavedPath").list()));
        assertEquals(0, new File(root, "MicFiImage").list().length);
        assertEquals(0, new File(root, "MicFiVideo").list().length);
    }
}
