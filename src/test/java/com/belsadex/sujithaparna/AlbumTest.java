/*
 * Drives the album screen end to end in Robolectric. Before each test the album server starts on
 * the default data and Album.toAlbum walks through launch, storage permission and password until
 * the pager has an adapter. Tests then click views, advance the main looper's clock and read
 * shadows to check page count and label, slideshow timing, music, pinch zoom, the about page,
 * double back to exit, share and download. Helpers read private fields by reflection to compare
 * icons by resource id.
 */
package com.belsadex.sujithaparna;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belsadex.sujithaparna.activities.MainActivity;
import com.belsadex.sujithaparna.components.TouchImageView;
import com.belsadex.sujithaparna.fragments.AboutUsFragment;
import com.belsadex.sujithaparna.fragments.DownloadStoryFragment;
import com.belsadex.sujithaparna.fragments.HomeFragment;
import com.belsadex.sujithaparna.fragments.ImageViewerFragment;
import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** The album behind the password gate: pager, slideshow, music, photo and about pages, back press. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    HomeFragment home;
    ViewPager pager;

    /**
     * The fragment and pager are looked up again after toAlbum, because tests may relaunch the app
     * and replace them.
     */
    @Before public void toAlbum() throws Exception {
        Album.serve();
        home = Album.toAlbum();
        pager = (ViewPager) home.getView().findViewById(R.id.vp_home);
    }

    @After public void stop() {
        // Shutting the server down lets the next test's server open the same port.
        Album.stop();
    }

    View view(int id) {
        return home.getView().findViewById(id);
    }

    void show(int page) {
        // Without smooth scrolling the page changes at once, and idle then runs the posted work,
        // such as the count label update.
        pager.setCurrentItem(page, false);
        Album.idle();
    }

    static void idleFor(int seconds) {
        // Moves the main looper's clock forward and runs every delayed post that falls due, so
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int icon(FloatingActionButton fab) throws Exception {
        // The button keeps its icon in the private field mIcon, and the shadow tells which
        // drawable resource built it.
        java.lang.reflect.Field icon = FloatingActionButton.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return shadowOf((Drawable) icon.get(fab)).getCreatedFromResId();
    }

    <T extends Fragment> T page(Class<T> type) {
        // Returns the first child fragment of home of the given type, or null when there is none.
        for (Fragment f : home.getChildFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    @Test public void pagerHoldsEachPhotoThenTheAboutPageWhileMusicLoops() {
        // The label is one-based: page index 3 shows "4 / 4". The menu fam_home is hidden on that
        // last page and shown on page 1.
        assertEquals(4, pager.getAdapter().getCount());
        TextView count = (TextView) view(R.id.tv_count);
        assertEquals("1 / 4", count.getText().toString());
        assertTrue(HomeFragment.mediaPlayer.isPlaying());
        assertTrue(HomeFragment.mediaPlayer.isLooping());
        show(3);
        assertEquals("4 / 4", count.getText().toString());
        assertEquals(View.GONE, view(R.id.fam_home).getVisibility());
        show(1);
        assertEquals("2 / 4", count.getText().toString());
        assertEquals(View.VISIBLE, view(R.id.fam_home).getVisibility());
    }

    @Test public void slideshowMovesOnEveryTenSecondsWrapsAndStopsOnTap() throws Exception {
        // Ten seconds move page 0 to 1, and from the last page, index 3, the slideshow wraps to 0.
        idleFor(10);
        assertEquals(1, pager.getCurrentItem());
        show(3);
        idleFor(10);
        assertEquals(0, pager.getCurrentItem());
        FloatingActionButton fab = (FloatingActionButton) view(R.id.fab_auto_swipe);
        // The first tap stops the slideshow, and 20 seconds then pass with no move; the second tap
        // starts it again, and ten seconds later page 0 has become 1.
        fab.performClick();
        assertEquals(R.drawable.ic_action_swipe_enabled, icon(fab));
        idleFor(20);
        assertEquals(0, pager.getCurrentItem());
        fab.performClick();
        assertEquals(R.drawable.ic_action_swipe_disbled, icon(fab));
        idleFor(10);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test public void playButtonPausesAndRestartsTheMusicAndTheMenuFollowsThePlayer() throws Exception {
        FloatingActionButton play = (FloatingActionButton) view(R.id.fab_play);
        play.performClick();
        assertFalse(HomeFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_action_play, icon(play));
        assertEquals(home.getString(R.string.lbl_play), play.getLabelText());
        play.performClick();
        assertTrue(HomeFragment.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_action_pause, icon(play));
        assertEquals(home.getString(R.string.lbl_pause), play.getLabelText());
        // The player is paused behind the button's back, and opening the menu makes the button
        // show play again.
        HomeFragment.mediaPlayer.pause();
        view(R.id.fam_home).performClick();
        assertEquals(R.drawable.ic_action_play, icon(play));
        assertEquals(home.getString(R.string.lbl_play), play.getLabelText());
    }

    static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            // Two fingers sit on y 200, mirrored around x 200: a spread of 50 puts them at 150 and
            // 250, 100 apart, and a spread of 150 at 50 and 350, 300 apart.
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
        }
        // The spread also serves as the event time, so time moves forward as the fingers part;
        // DOWN and UP carry one pointer and every other action carries two.
        return MotionEvent.obtain(0, (long) spread, action, action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void photoPageShowsTheServersPhotoAndPinchZoomsIt() throws Exception {
        ImageViewerFragment photo = page(ImageViewerFragment.class);
        TouchImageView image = (TouchImageView) photo.getView().findViewById(R.id.imgDisplay);
        // The drawable is set asynchronously, so the test waits for the 120 by 80 bitmap it
        // expects.
        Album.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120);
        assertEquals(80, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        // Shifting 1 into the pointer-index bits marks the second finger, index 1, as the one
        // going down or up.
        int index = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (MotionEvent e : new MotionEvent[]{pinch(MotionEvent.ACTION_DOWN, 50), pinch(MotionEvent.ACTION_POINTER_DOWN | index, 50),
                pinch(MotionEvent.ACTION_MOVE, 100), pinch(MotionEvent.ACTION_MOVE, 150),
                pinch(MotionEvent.ACTION_POINTER_UP | index, 150), pinch(MotionEvent.ACTION_UP, 150)}) {
            // Events go through the pager, so its interception is part of what is tested: it must
            // stay on page 0 while the image grows past 1.2.
            pager.dispatchTouchEvent(e);
        }
        Album.idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(image.getScaleX() > 1.2f);
        assertTrue(image.isZoomed());
    }

    @Test public void aboutPageLoadsTheDeveloperSiteFollowsNoLinkAndUsesTheAppFont() {
        show(3);
        View about = page(AboutUsFragment.class).getView();
        WebView web = (WebView) about.findViewById(R.id.web_view);
        // The web client must refuse any other link by returning true, and the progress bar stays
        // up until onPageFinished.
        assertEquals("http://developer.example/", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://elsewhere.example/"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.progressBar).getVisibility());
        client.onPageFinished(web, "http://developer.example/");
        assertEquals(View.GONE, about.findViewById(R.id.progressBar).getVisibility());
        for (int id : new int[]{R.id.tv_developed, R.id.tv_belsadex}) {
            TextView text = (TextView) about.findViewById(id);
            // Both labels must be set from the Roboto-Regular font asset.
            assertEquals("fonts/Roboto-Regular.ttf", shadowOf(text.getTypeface()).getFontDescription().getFamilyName());
        }
    }

    @Test public void backTwiceWithinTwoSecondsLeavesTheAlbum() {
        MainActivity activity = (MainActivity) home.getActivity();
        // The first back press only shows the snackbar warning.
        activity.onBackPressed();
        Album.idle();
        TextView snack = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.msg_err_press_once_again_to_exit), snack.getText().toString());
        // After 2.1 seconds the first press has lapsed, so the next press only warns again and the
        // one right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    static boolean isJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG file starts with the bytes FF D8.
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareAsksTheMasterPasswordOnceThenSendsThePhotoWithTheAppLink() throws Exception {
        MainActivity activity = (MainActivity) home.getActivity();
        view(R.id.fab_share).performClick();
        Dialog dialog = Album.awaitDialog(activity.getString(R.string.lbl_enter_master_password));
        Album.enterPassword(dialog, "wedding");
        // The ordinary password "wedding" is refused at the master prompt, the field shows the
        // msg_password_empty text, and the dialog stays open.
        assertEquals(activity.getString(R.string.msg_password_empty), String.valueOf(((TextInputLayout) dialog.findViewById(R.id.til_password)).getError()));
        assertTrue(dialog.isShowing());
        Album.enterPassword(dialog, "master");
        assertFalse(dialog.isShowing());
        // The chooser starts only after the photo is saved off the main thread, so the test polls
        // for it.
        Album.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Our wedding album: http://api.example/WeddingService/", send.getStringExtra(Intent.EXTRA_TEXT));
        File photo = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The photo on page 0 is saved under WeddingAlbum/Photos in external storage, named
        // blue.jpg.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "WeddingAlbum/Photos/blue.jpg"), photo);
        assertTrue(isJpeg(photo));

        // not asked again in this process
        view(R.id.fab_share).performClick();
        // No new dialog is shown: the latest dialog is still the first one, and the chooser starts
        // right away.
        assertSame(dialog, Album.dialog());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadSavesThePhotoCountsToAHundredAndReturnsEachTime() throws Exception {
        MainActivity activity = (MainActivity) home.getActivity();
        // Page 1 holds the photo saved as green.jpg.
        show(1);
        view(R.id.fab_download).performClick();
        Album.enterPassword(Album.awaitDialog(activity.getString(R.string.lbl_enter_master_password)), "master");
        File photo = new File(Environment.getExternalStorageDirectory(), "WeddingAlbum/Photos/green.jpg");
        for (int round = 0; round < 2; round++) {
            DownloadStoryFragment download = (DownloadStoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body);
            activity.onBackPressed();
            // A back press during the count must leave the download screen in place.
            assertSame(download, activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
            View back = awaitBack(activity);
            assertEquals(R.drawable.ic_action_back, icon((FloatingActionButton) back));
            assertEquals("Processing 100%", ((TextView) download.getView().findViewById(R.id.tv_progress)).getText().toString());
            assertEquals(activity.getString(R.string.msg_downloaded_successfully), ShadowToast.getTextOfLatestToast());
            assertTrue(isJpeg(photo));
            assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
            // The first round returns with the screen's back button and the second with the system
            // back; both must come back to the same home fragment and a loaded pager.
            if (round == 0) back.performClick(); else activity.onBackPressed();
            Album.idle();
            assertSame(home, activity.getSupportFragmentManager().findFragmentById(R.id.container_body));
            Album.idleUntil(() -> home.getView() != null && ((ViewPager) view(R.id.vp_home)).getAdapter() != null);
            // This click starts a third download, which the activity teardown below interrupts;
            // the test passes when the late posts run without throwing.
            view(R.id.fab_download).performClick();
            Album.idle();
        }
        // the app is closed while it counts: the counter's later steps find no screen and show nothing
        Album.controller.pause().stop().destroy();
        Thread.sleep(300);
        Album.idle();
    }

    /** Waits until the download screen's count is done and its back button shows. */
    static View awaitBack(MainActivity activity) throws InterruptedException {
        // Idling first lets the fragment transaction commit, so findFragmentById returns the
        // download screen.
        Album.idle();
        View back = ((DownloadStoryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container_body)).getView().findViewById(R.id.fab_back);
        Album.idleUntil(() -> back.getVisibility() == View.VISIBLE);
        Thread.sleep(300); // a user's reaction time: the counter's last post arrives
        Album.idle();
        return back;
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadSaysWhenThePhotoCannotBeSavedAndSavesANameWithoutExtensionAsJpg() throws Exception {
        // The served data holds a single photo named pink with no extension, a copy of red.jpg.
        Path data = Files.createTempDirectory("album");
        Files.copy(Paths.get("stubs/album/settings.properties"), data.resolve("settings.properties"));
        Files.createDirectory(data.resolve("photos"));
        Files.copy(Paths.get("stubs/album/photos/red.jpg"), data.resolve("photos/pink"));
        Album.stop();
        Album.serve(data);
        // Revoking storage makes the relaunch ask again, so Album.allow in toAlbum has a
        // permission request to answer.
        shadowOf(home.getActivity().getApplication()).denyPermissions(Album.STORAGE); // a fresh start
        home = Album.toAlbum();
        MainActivity activity = (MainActivity) home.getActivity();
        File photos = new File(Environment.getExternalStorageDirectory(), "WeddingAlbum/Photos");
        photos.getParentFile().mkdirs();
        assertTrue(photos.createNewFile()); // a file where the folder belongs: nothing can be written
        view(R.id.fab_download).performClick();
        Album.enterPassword(Album.awaitDialog(activity.getString(R.string.lbl_enter_master_password)), "master");
        View back = awaitBack(activity);
        // With a plain file where the folder belongs, saving fails and the failure toast shows.
        assertEquals(activity.getString(R.string.msg_download_failed), ShadowToast.getTextOfLatestToast());
        back.performClick();
        assertTrue(photos.delete());
        Album.idleUntil(() -> home.getView() != null && ((ViewPager) view(R.id.vp_home)).getAdapter() != null);
        // No password is asked this time, since the master password was already given in this
        // process; with the file gone the save succeeds as pink.jpg.
        view(R.id.fab_download).performClick();
        awaitBack(activity);
        assertEquals(activity.getString(R.string.msg_downloaded_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(isJpeg(new File(photos, "pink.jpg")));
    }

    @Test public void leavingTheAppPausesTheMusic() {
        assertTrue(HomeFragment.mediaPlayer.isPlaying());
        // Pausing the activity must also pause the music.
        Album.controller.pause();
        assertFalse(HomeFragment.mediaPlayer.isPlaying());
    }
}
