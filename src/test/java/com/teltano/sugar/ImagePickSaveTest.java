/*
 * Starts the app with Firebase and a gallery content provider under authority "gallery", clears
 * Sugar.calls, then drives SugarActivity.pickImage and the static saveImage. It checks the
 * callbacks recorded in Sugar.calls and the files, MediaStore rows and broadcasts they leave. A
 * pick goes out as an ACTION_PICK request with code 100 and is answered through receiveResult. A
 * save on API 29 and above inserts a pending MediaStore row, writes it and publishes it. Below API
 * 29 the save waits for the storage permission answer to code 300 and then copies into the public
 * Pictures directory.
 */
package com.teltano.sugar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.google.firebase.provider.FirebaseInitProvider;
import com.teltano.blockudoku.MainActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The game's image pick and image save, from the app start. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickSaveTest {
    /** The gallery app's side of a pick: content://gallery/NAME is named NAME. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Returning true marks the provider as loaded so the resolver routes queries to it.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        /**
         * Every URI reports image/png, whatever its content.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not used in a pick, so insert, delete and update do nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private SugarActivity game;

    @After
    public void finishBackgroundWork() throws InterruptedException {
        AppStartTest.awaitBackgroundWork();
    }

    @Before
    public void startApp() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery");
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        game = SugarActivity.instance;
        // Cleared after the start so that indexes 0, 1 and 2 in Sugar.calls count only this test's
        // callbacks.
        Sugar.calls.clear();
    }

    /** Makes a width x height PNG that the gallery serves, and returns its content URI. */
    private Uri galleryImage(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A blank image of the given size is written to the cache dir; the same file is later
        // compared byte for byte with the copy.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file);
        Uri uri = Uri.parse("content://gallery/" + name);
        // The supplier opens a fresh FileInputStream on each call, so the game can open the URI
        // more than once and each reader starts at byte 0.
        shadowOf(game.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // Wrapped because the supplier cannot throw a checked exception.
                throw new AssertionError(e);
            }
        });
        return uri;
    }

    /** The game asks for a pick; the picker answers with resultCode and data. */
    private void pick(int resultCode, Intent data) {
        game.pickImage();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals("image/*", started.intent.getType());
        assertEquals(100, started.requestCode);
        shadowOf(game).receiveResult(started.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedImagesAreCopiedOrScaledIntoTheWritablePathAndACancelEndsWithCode1() throws Exception {
        // Picked images are copied into the Cocos2dx writable path under the gallery's display
        // name.
        String dir = Cocos2dxHelper.getCocos2dxWritablePath();

        // 100 x 100 ARGB is 40,000 bytes: copied as it is.
        Uri small = galleryImage("small.png", 100, 100);
        pick(Activity.RESULT_OK, new Intent().setData(small));
        File smallCopy = new File(dir, "small.png");
        // A successful pick reports the copy's path with code 0.
        assertEquals("onImagePicked[" + smallCopy + ", 0]", Sugar.calls.get(0));
        assertArrayEquals(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getCacheDir(), "small.png").toPath()),
                Files.readAllBytes(smallCopy.toPath()));

        // 1200 x 1600 ARGB is 7,680,000 bytes: fitted into 1000 x 1668, so 1000 x 1333, as JPEG.
        Uri large = galleryImage("large.png", 1200, 1600);
        // The scale is min(1000 / 1200, 1668 / 1600) = min(0.833, 1.043) = 0.833, so 1600 x 0.833
        // = 1333.3 gives height 1333 and width 1000.
        pick(Activity.RESULT_OK, new Intent().setData(large));
        File largeCopy = new File(dir, "large.png");
        assertEquals("onImagePicked[" + largeCopy + ", 0]", Sugar.calls.get(1));
        BufferedImage scaled = ImageIO.read(largeCopy);
        assertEquals(1000, scaled.getWidth());
        assertEquals(1333, scaled.getHeight());
        // JPEG data starts with the marker bytes FF D8; the file keeps the .png name although its
        // content is JPEG.
        byte[] jpegStart = {(byte) 0xFF, (byte) 0xD8};
        assertArrayEquals(jpegStart, Arrays.copyOf(Files.readAllBytes(largeCopy.toPath()), 2));

        // The picker is left without a choice: no data, nothing copied.
        pick(Activity.RESULT_CANCELED, null);
        // A cancel with no data reports an empty path and code 1.
        assertEquals("onImagePicked[, 1]", Sugar.calls.get(2));
    }

    @Test
    public void savedImageLandsInTheAlbumThroughMediaStore() throws Exception {
        File source = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "score.jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        ShadowContentResolver resolver = shadowOf(game.getContentResolver());
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The first insert through the shadow resolver yields EXTERNAL_CONTENT_URI with id 1, so
        // registering this stream captures what the save writes to the new row.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);

        SugarActivity.saveImage(source.getPath(), "Puzzles", "score.jpg");
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback, code 0 for success.
        assertEquals(List.of("onImageSaved[0]"), Sugar.calls);
        ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
        // RELATIVE_PATH is Pictures/ followed by the album name.
        assertEquals("Pictures/Puzzles", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("score.jpg", inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        // The row is inserted with IS_PENDING 1, which keeps it hidden from other apps while the
        // bytes are written.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, written.toByteArray());
        ShadowContentResolver.UpdateStatement published = resolver.getUpdateStatements().get(0);
        assertEquals(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), published.getUri());
        // The update publishes the row by setting IS_PENDING to 0 and also carries DATE_EXPIRES.
        assertEquals(0, (int) published.getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertTrue(published.getContentValues().containsKey(MediaStore.Images.Media.DATE_EXPIRES));
    }

    /** The system's answer to the last permission request, handed back as Android does it. */
    private void answerPermission(String[] permissions, int result) {
        // Storage permission is requested with code 300.
        assertEquals(300, shadowOf(game).getLastRequestedPermission().requestCode);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Android delivers a permission answer through dispatchActivityResult under the
        // "@android:requestPermissions:" key, with names and results as extras; this is the path
        // that ends in onRequestPermissionsResult.
        shadowOf(game).internalCallDispatchActivityResult("@android:requestPermissions:", 300, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void belowApi29TheSaveWaitsForTheStoragePermissionCode300() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 28 (P) to take the path from before scoped storage; the finally block
        // restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            File source = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "score.jpg");
            Files.write(source.toPath(), new byte[]{5, 6, 7});
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

            SugarActivity.saveImage(source.getPath(), "Puzzles", "score.jpg");
            answerPermission(storage, PackageManager.PERMISSION_DENIED);
            // A denied answer ends the save with code 2 and writes nothing.
            assertEquals(List.of("onImageSaved[2]"), Sugar.calls);

            SugarActivity.saveImage(source.getPath(), "Puzzles", "score.jpg");
            // The permission is also granted to the activity, so a check of the granted state
            // after the answer agrees with it.
            shadowOf(game).grantPermissions(storage);
            answerPermission(storage, PackageManager.PERMISSION_GRANTED);
            assertEquals(List.of("onImageSaved[2]", "onImageSaved[0]"), Sugar.calls);
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Puzzles/score.jpg");
            assertArrayEquals(new byte[]{5, 6, 7}, Files.readAllBytes(saved.toPath()));
            // Below API 29 the file is copied into the public Pictures/Puzzles directory, and a
            // media scanner broadcast with its file URI makes it visible.
            Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals(Uri.fromFile(saved), scan.getData());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
