package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.bignerdranch.android.view.BitmapScrollView;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.webservice.callbacks.LoginProcessCallback;

/**
 * Links on the student's Biology pages and the media viewers and players they open, against the
 * stub service; the device's media player is Robolectric's, which plays whatever it is given.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    private String assets;
    /** The data sources the app gave the device's media player, in order. */
    private final List<DataSource> played = new ArrayList<>();
    private MediaPlayerService player;

    @Before
    public void signIn() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        final Boolean[] done = { null };
        app.getDataStore().loginUser("student", StubServerRule.md5("reader1"), new LoginProcessCallback() {
            @Override
            public void loginProcessCompleted(boolean success) {
                done[0] = success;
            }
        }, null);
        waitFor(() -> done[0] != null);
        assertTrue(done[0]);
        assets = server.server().getBaseUrl() + "ebookassets/ebookBIO101";
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        player = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                player.onBind(null));
    }

    @After
    public void stopAudio() {
        player.stopAudio();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picture for real
    public void aProtectedPictureShowsInTheImageViewerWhichZoomsAndPans() throws Exception {
        ImageViewActivity viewer = start(ImageViewActivity.class, "Asset Location", assets + "/image/plantcell.png");
        BitmapScrollView image = viewer.findViewById(R.id.image_view);
        waitFor(() -> viewer.findViewById(R.id.image_loading_indicator).getVisibility() == View.INVISIBLE);
        Bitmap picture = ReflectionHelpers.getField(image, "bitmap");
        assertEquals(612, picture.getWidth()); // the page drawn at 72 dpi
        float fitted = ReflectionHelpers.getField(image, "scale");

        // Two fingers spread apart zoom in, then one finger drags the picture.
        long t = SystemClock.uptimeMillis();
        touch(viewer, t, MotionEvent.ACTION_DOWN, 100, 300);
        touch(viewer, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        for (int i = 1; i <= 5; i++)
            touch(viewer, t + 20 * i, MotionEvent.ACTION_MOVE, 100 - 20 * i, 300, 200 + 20 * i, 300);
        touch(viewer, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 300, 300, 300);
        touch(viewer, t + 140, MotionEvent.ACTION_UP, 0, 300);
        float zoomed = ReflectionHelpers.getField(image, "scale");
        assertTrue(zoomed > fitted * 1.5);
        int left = ((android.graphics.Rect) ReflectionHelpers.getField(image, "contentWindow")).left;

        touch(viewer, t + 200, MotionEvent.ACTION_DOWN, 200, 300);
        for (int i = 1; i <= 5; i++)
            touch(viewer, t + 200 + 20 * i, MotionEvent.ACTION_MOVE, 200 - 10 * i, 300);
        assertTrue(((android.graphics.Rect) ReflectionHelpers.getField(image, "contentWindow")).left > left);
    }

    @Test
    public void thePictureDialogShowsAProtectedPicture() throws Exception {
        ImageViewDialog dialog = start(ImageViewDialog.class, "Image URL", assets + "/image/plantcell.png");
        ImageView image = dialog.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aVideoStreamsWithTheSessionCookie() throws Exception {
        VideoViewActivity video = start(VideoViewActivity.class, "Asset Location", assets + "/h264/division.mp4");
        VideoView view = video.findViewById(R.id.video_view_activity_video);
        assertEquals(assets + "/h264/division.mp4", String.valueOf((Uri) ReflectionHelpers.getField(view, "mUri")));
        Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
        assertTrue(headers.get("Cookie").startsWith("ssosession=" + app.getWebService().getCookies().getCookies().get(0).getValue()));

        video.findViewById(R.id.video_view_activity_dismiss).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void aWebPageLoadsWithTheSessionCookies() throws Exception {
        WebViewActivity page = start(WebViewActivity.class, "Asset Location", assets + "/url/membrane.html");
        assertEquals(assets + "/url/membrane.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("ssosession="));
    }

    @Test
    public void theAudioPlayerPlaysPausesAndSeeksWithItsProgressShown() throws Exception {
        AudioPlayerDialog dialog = start(AudioPlayerDialog.class, "Asset Location", assets + "/mp3/cells.wav");
        waitFor(() -> player.isPlayingAudio());
        assertEquals(List.of(DataSource.toDataSource(assets + "/mp3/cells.wav")), played);
        assertEquals(app.getString(R.string.media_player_service_title),
                shadowOf(shadowOf(player).getLastForegroundNotification()).getContentTitle());

        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> text(dialog, R.id.audio_time_elapsed).equals("00:01"));
        assertEquals("00:04", text(dialog, R.id.audio_time_total));

        dialog.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(player.isPlayingAudio());
        SeekBar scrubber = dialog.findViewById(R.id.audio_scrubber);
        shadowOf(scrubber).getOnSeekBarChangeListener().onProgressChanged(scrubber, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, player.getCurrentPosition());
        dialog.findViewById(R.id.audio_play_pause).performClick();
        assertTrue(player.isPlayingAudio());
    }

    private <T extends Activity> T start(Class<T> type, String extra, String url) {
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra(extra, url)).setup().get();
    }

    private static void touch(Activity activity, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        activity.onTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }
}
