/*
 * Drives the game's sign-in and share calls from a fully started MainActivity under Robolectric
 * and checks what comes back. Before each test, startApp initializes Firebase, launches the
 * activity, drains the main looper and empties Sugar.calls. Results are then read from
 * Sugar.calls, ShareDialog.shown, the activities the game starts and the FirebaseAnalytics log.
 * Sign-in goes out as an activity started for result, so any test that needs one must run
 * finishSignInScreen before reading the response.
 */
package app.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.firebase.provider.FirebaseInitProvider;
import com.teltano.blockudoku.MainActivity;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;
import com.teltano.sugar.AppStartTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/** Facebook sign-in, avatar and share through handler 1, and the system share, from the app start. */
@RunWith(RobolectricTestRunner.class)
public class ShareHandlersTest {
    private SugarActivity game;

    /**
     * Lets work that the app start left on background threads end before the next test builds a
     * new app.
     */
    @After
    public void finishBackgroundWork() throws InterruptedException {
        AppStartTest.awaitBackgroundWork();
    }

    @Before
    public void startApp() {
        // The Firebase provider is set up before the activity, as on a device, so Firebase is
        // already initialized when the activity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        game = SugarActivity.instance;
        // Cleared after the start so that index checks such as get(1) count only the test's own
        // calls.
        Sugar.calls.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the sign-in screen that login started and hands its result back to the game screen. */
    private void finishSignInScreen() {
        ShadowActivity shadow = shadowOf(game);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals("[gaming_profile]", String.valueOf(request.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS)));
        FacebookActivity screen = Robolectric.buildActivity(FacebookActivity.class, request).create().get();
        // The result is whatever the FacebookActivity built here sets, which the tests steer
        // through LoginManager.account; receiveResult then delivers it to the game as the answer
        // to its request.
        shadow.receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    @Test
    public void signInLoadsAvatarAndCancelsWithoutAccount() {
        LoginManager.account = new LoginManager.Account("1001", "token-1", "Ann", "https://pic.example/ann.png");
        game.getHandler(1).login();
        finishSignInScreen();
        // The response carries the account's four fields in constructor order: id, token, name and
        // picture URL.
        assertEquals("[onFacebookSignInRsp[1001, token-1, Ann, https://pic.example/ann.png]]", Sugar.calls.toString());

        game.getHandler(1).loadAvatar();
        idle();
        // Index 1, because index 0 holds the sign-in response above.
        assertEquals("onFacebookAvatarRsp[https://pic.example/ann.png]", Sugar.calls.get(1));

        // After logout, loading the avatar signs in again; with no account the sign-in is cancelled.
        game.getHandler(1).logout();
        LoginManager.account = null;
        game.getHandler(1).loadAvatar();
        finishSignInScreen();
        // With no account the screen returns a cancel, which is reported as four empty fields and
        // logged as a failed sign-in.
        assertEquals("onFacebookSignInRsp[, , , ]", Sugar.calls.get(2));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("Sign_in_failed") && log.msg.contains("UserCanceled")));
    }

    @Test
    public void facebookSharesPhotoAndLink() throws Exception {
        File image = writeImage();
        ShareDialog.shown.clear();
        // The first share has an image path and no link, the second an empty path and a link;
        // ShareDialog.shown keeps them in call order, so index 0 is the photo and index 1 the
        // link.
        game.getHandler(1).share(1, image.getPath(), "t", "x", null);
        game.getHandler(1).share(1, "", "t", "x", "https://game.example/level/3");

        SharePhotoContent photo = (SharePhotoContent) ShareDialog.shown.get(0);
        // A width of 8 matches the 8x8 bitmap that writeImage saved, showing the photo was read
        // from that file.
        assertEquals(8, photo.getPhotos().get(0).getBitmap().getWidth());
        assertEquals(Uri.parse("https://game.example/level/3"), ((ShareLinkContent) ShareDialog.shown.get(1)).getContentUrl());
    }

    @Test
    public void systemShareSendsTextAndImageThroughChooser() throws Exception {
        // Without an image the send intent is plain text: the title, text and link joined by
        // single spaces.
        game.getAdHelper().share(0, "", "Beat", "my score", "https://game.example");
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Beat my score https://game.example", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        File image = writeImage();
        // With an image path and empty text parts, the file travels as a content URI on the app's
        // file provider, mapped under game/ and carrying a read grant.
        game.getAdHelper().share(0, image.getPath(), "Beat", "", "");
        send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(Uri.parse("content://" + game.getPackageName() + ".fileprovider/game/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A share target reads the image back through the link.
        Uri link = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("image/png", game.getContentResolver().getType(link));
        try (java.io.InputStream in = game.getContentResolver().openInputStream(link)) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(image.toPath()), in.readAllBytes());
        }
    }

    /** An 8x8 image in the game's writable folder, as the game saves a screenshot. */
    private File writeImage() throws Exception {
        File file = new File(game.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
