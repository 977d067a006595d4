/*
 * Each test signs in, opens the Biology book from a freshly built home screen, and finds a link by
 * scanning the annotation view's own hit test, then taps it with synthesized touches at window
 * coordinates. Setup makes the shadow media player report every data source into the played list,
 * and binds both media services so the app's bindService calls reach the same instances the tests
 * query. The started helper takes each intent the app asks to start, in order. waitFor polls by
 * sleeping and idling the main looper, which is how background loads and delayed UI work get to
 * finish.
 */
package com.melvivik.android.etext.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.bignerdranch.android.view.BitmapScrollView;
import com.melvivik.android.etext.R;
import com.melvivik.android.etext.StubServerRule;
import com.melvivik.android.etext.datastore.DataStore;
import com.melvivik.android.etext.model.ActiveBook;
import com.melvivik.android.etext.model.Region;
import com.melvivik.android.etext.service.MediaPlayerService;
import com.melvivik.android.etext.service.MediaPlayerService1;
import com.melvivik.android.etext.view.MultipageAnnotatedScrollView;

/**
 * Links on the student's Biology pages, tapped in the reader, and the media viewers and players they
 * open, against the stub service; the device's media player is Robolectric's, which plays whatever it
 * is given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pages and pictures drawn and decoded for real
public class LinksTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private PearsonApplication app;
    /**
     * Root of the book's asset URLs on the stub server; every expected asset address below is
     * built from it plus a kind folder such as image, h264, mp3 or url.
     */
    private String assets;
    /** The data sources the app gave the device's media player, in order. */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * The service behind the audio player dialog, which web pages and the second page's sound link
     * use.
     */
    private MediaPlayerService player;
    /**
     * The service behind the reader's inline audio panel.
     */
    private MediaPlayerService1 inline;
    private BookActivity reader;

    @Before
    public void signIn() throws Exception {
        app = (PearsonApplication) RuntimeEnvironment.getApplication();
        server.signIn("student", "reader1");
        assets = server.server().getBaseUrl() + "ebookassets/ebookBIO101";
        // Called for each source the shadow player is given; it records the source and reports
        // 4000 ms of length with no preparation delay, which is why the players show a total of
        // 00:04.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(4000, 0);
        });
        player = Robolectric.setupService(MediaPlayerService.class);
        inline = Robolectric.setupService(MediaPlayerService1.class);
        // Binding with this intent now hands back this service's binder, so the app and the test
        // talk to one object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
                new ComponentName(app, MediaPlayerService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService1.class),
                new ComponentName(app, MediaPlayerService1.class), inline.onBind(null));
    }

    @After
    public void stopAudio() {
        // Stops any sound either service was left playing when the test ended.
        player.stopAudio();
        inline.stopAudio();
    }

    @Test
    public void mediaLinksShowTheBooksIconForTheirKind() throws Exception {
        openBiology(bookshelf());
        View screen = reader.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The page renders in the background, so the window is redrawn into the bitmap on every
        // poll until all three links show.
        waitFor(() -> {
            screen.draw(new Canvas(shot));
            // The pixel just inside each link must match the icon colour expected for its kind:
            // picture, audio and video.
            return shown(shot, "A plant cell") == 0xFF2E7D32 && shown(shot, "Cells explained") == 0xFF1565C0
                    && shown(shot, "A cell dividing") == 0xFFEF6C00;
        });
    }

    @Test
    public void aPageLinkJumpsToThatPageWhereAGlossaryLinkOpensItsTerm() throws Exception {
        openBiology(bookshelf());
        tap("See the nucleus");
        waitFor(() -> link("nucleus") != null);
        // The page link leads to page 3, whose label the reader shows.
        assertEquals("3", ((TextView) reader.getWindow().getDecorView().findViewById(R.id.page_label_text_view))
                .getText().toString());

        tap("nucleus");
        Intent glossary = started();
        assertEquals(GlossaryActivity.class.getName(), glossary.getComponent().getClassName());
        // The glossary screen is built from the started intent so the term it opens with can be
        // checked.
        GlossaryActivity terms = Robolectric.buildActivity(GlossaryActivity.class, glossary).setup().get();
        waitFor(() -> text(terms, R.id.glossary_term_textView).equals("nucleus"));
    }

    @Test
    public void pictureVideoAndWebPageLinksOpenTheirViewersOrTheBrowserWithTheSessionCookies() throws Exception {
        openBiology(bookshelf());
        tap("A plant cell");
        Intent picture = started();
        assertEquals(ImageViewActivity.class.getName(), picture.getComponent().getClassName());
        // Picture and video links pass the full asset URL in the Asset Location extra, under the
        // image and h264 folders.
        assertEquals(assets + "/image/plantcell.png", picture.getStringExtra("Asset Location"));
        tap("A cell dividing");
        Intent video = started();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(assets + "/h264/division.mp4", video.getStringExtra("Asset Location"));

        // The web page, quiz, document and tool links sit on the next page, so it is turned first.
        turnPage("The cell membrane");
        tap("The cell membrane");
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(assets + "/url/membrane.html", page.getStringExtra("Asset Location"));
        tap("Membrane quiz");
        Intent browser = started();
        // The chromeless quiz page goes to a browser through a view intent rather than to the
        // app's web viewer.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(assets + "/chromelessurl/quiz.html", browser.getDataString());
        // The web view cookie store must hold the session cookie for the stub host.
        assertTrue(CookieManager.getInstance().getCookie("127.0.0.1").contains("ssosession="));
    }

    @Test
    public void aWebPagesSoundPlaysInTheAudioPlayerAndItsVideoAndPictureOpenTheirViewers() throws Exception {
        openBiology(bookshelf());
        turnPage("The cell membrane");
        tap("The cell membrane");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started()).setup().get();
        WebView view = page.findViewById(R.id.webView);
        // The links in the page, as the web view resolves them against its address.
        URI address = URI.create(shadowOf(view).getLastLoadedUrl());
        HttpURLConnection get = (HttpURLConnection) address.toURL().openConnection();
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(address.getHost()));
        List<String> links = new ArrayList<>();
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(get.getInputStream().readAllBytes(), "UTF-8"));
        while (href.find())
            links.add(address.resolve(href.group(1)).toString());
        // The three links in page order: picture, sound and video.
        assertEquals(List.of(assets + "/image/plantcell.png", assets + "/mp3/cells.wav", assets + "/h264/division.mp4"), links);

        WebViewClient client = shadowOf(view).getWebViewClient();
        // True means the client handles the URL itself, starting a screen, instead of letting the
        // page load it.
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(0)));
        assertEquals(ImageViewActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(1)));
        Intent sound = started();
        assertEquals(AudioPlayerDialog.class.getName(), sound.getComponent().getClassName());
        // Building the dialog binds it to the player service, which starts playing.
        Robolectric.buildActivity(AudioPlayerDialog.class, sound).setup();
        waitFor(() -> player.isPlayingAudio());
        // Protected, so fetched with the session into the app's own files, and played from there.
        assertEquals(List.of(DataSource.toDataSource(protectedCopy().getPath())), played);
        assertTrue(client.shouldOverrideUrlLoading(view, links.get(2)));
        assertEquals(VideoViewActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void audioLinksPlayTheirProtectedSoundInTheInlinePlayerOrWithoutOne() throws Exception {
        openBiology(bookshelf());
        tap("Cells explained");
        waitFor(() -> inline.isPlayingAudio());
        // The inline panel is the parent of its title view.
        View panel = (View) reader.findViewById(R.id.audio_player_title1).getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Protected, so fetched with the session into the app's own files, and played from there.
        assertEquals(List.of(DataSource.toDataSource(protectedCopy().getPath())), played);
        // The foreground notification's title identifies the inline service as the one playing.
        assertEquals(app.getString(R.string.media_player1_service_title),
                shadowOf(shadowOf(inline).getLastForegroundNotification()).getContentTitle());
        // Moves the main looper's clock on 1.5 s, so the player's position passes 1000 ms and the
        // elapsed label, in minutes and seconds, reads 00:01.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> text(panel, R.id.audio_time_elapsed).equals("00:01"));
        assertEquals("00:04", text(panel, R.id.audio_time_total));
        panel.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(inline.isPlayingAudio());
        SeekBar scrubber = panel.findViewById(R.id.audio_scrubber);
        // The listener is called directly with fromUser true, as a drag would; progress is in
        // milliseconds, so 3000 seeks the player to 3000.
        shadowOf(scrubber).getOnSeekBarChangeListener().onProgressChanged(scrubber, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, inline.getCurrentPosition());

        // This sound link plays through the dialog's service, so the inline panel hides.
        turnPage("Membrane sounds");
        tap("Membrane sounds");
        waitFor(() -> player.isPlayingAudio());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // protectedCopy still finds exactly one .wav file, and the second source played is that
        // file.
        assertEquals(DataSource.toDataSource(protectedCopy().getPath()), played.get(1));
    }

    @Test
    public void documentMailAndToolLinksHandTheirIntentsOn() throws Exception {
        // Registers the app's file provider under its authority so the document's content URI can
        // be opened at the end of this test.
        Robolectric.setupContentProvider(FileContentProvider.class, app.getString(R.string.file_content_provider_authorities1));
        openBiology(bookshelf());
        // The mail link is wrapped in a chooser whose inner send intent carries the teacher's
        // address.
        tap("Ask your teacher");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(List.of("tess.teacher@example.com"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

        turnPage("Worksheet");
        tap("Worksheet");
        Intent document = started();
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals("application/pdf", document.getType());
        // The read grant lets whichever app views the document open the provider's URI.
        assertTrue((document.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(document.getData())) {
            // Every PDF file begins with these four bytes.
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
        tap("Cell lab");
        Intent tool = started();
        assertEquals(Intent.ACTION_VIEW, tool.getAction());
        // The tool opens toolLaunch.do on the server, with the current book's course id in
        // contextid.
        assertEquals(server.server().getBaseUrl() + "ebook/toolLaunch.do?json=celllab&contextid="
                + app.getCurrentBook().getActiveCourse().getCourseId() + "&role=2&userlogin=1001", tool.getDataString());
    }

    @Test
    public void offlineOnlyMediaDownloadedForOfflineUseOpens() throws Exception {
        GridView shelf = bookshelf();
        DataStore data = app.getDataStore();
        // Loads book 5001's chapter list, then downloads chapter 1011 and its media while the
        // server is still up.
        ActiveBook book = data.getActiveBook(5001);
        data.getChapterList(book.getUserBook());
        assertTrue(data.downloadChapter(book, 1011, null, false));
        assertTrue(data.downloadMediaForChapter(book, 1011, null, () -> false));
        // Waits until the task pool is idle and no PDF-saving thread is left, so the downloads
        // have finished writing before the server stops.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> pool.getActiveCount() == 0 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getSimpleName().equals("SavePDFStreamThread")));
        server.server().stop();
        // With the server stopped and no active network, the app must open the book offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        openBiology(shelf);
        // Mail links are not shown offline.
        assertNull(link("Ask your teacher"));
        assertNull(link("See the nucleus")); // its page was not downloaded
        tap("A plant cell");
        // The offline picture is read from the offlinemedia folder, under the book id, then the
        // chapter id.
        assertEquals(new File(app.getDir("offlinemedia", 0), "5001/1011/101001.png").getPath(),
                started().getStringExtra("Asset Location"));

        turnPage("The cell membrane");
        assertNull(link("Worksheet")); // not offered for download
        tap("The cell membrane");
        Intent page = started();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(new File(app.getDir("offlinemedia", 0), "5001/1011/101002/membrane.html").getPath(),
                page.getStringExtra("Asset Location"));
        tap("Cell lab");
        ShadowLooper.idleMainLooper();
        // Tool links cannot work offline, so a toast explains and nothing starts.
        assertEquals(app.getString(R.string.info_ltilink_not_supported_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProtectedPictureShowsInTheImageViewerWhichZoomsAndPans() throws Exception {
        // The viewer is given the protected picture's URL and loads it in the background, hiding
        // its loading indicator when done.
        ImageViewActivity viewer = start(ImageViewActivity.class, "Asset Location", assets + "/image/plantcell.png");
        BitmapScrollView image = viewer.findViewById(R.id.image_view);
        waitFor(() -> viewer.findViewById(R.id.image_loading_indicator).getVisibility() == View.INVISIBLE);
        // The scroll view's bitmap, scale and content window are private, so they are read by
        // reflection.
        Bitmap picture = ReflectionHelpers.getField(image, "bitmap");
        assertEquals(612, picture.getWidth()); // the page drawn at 72 dpi
        float fitted = ReflectionHelpers.getField(image, "scale");

        // Two fingers spread apart zoom in, then one finger drags the picture.
        long t = SystemClock.uptimeMillis();
        touch(viewer, t, MotionEvent.ACTION_DOWN, 100, 300);
        // The pointer index shifted into the action marks the second finger going down.
        touch(viewer, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 200, 300);
        for (int i = 1; i <= 5; i++)
            touch(viewer, t + 20 * i, MotionEvent.ACTION_MOVE, 100 - 20 * i, 300, 200 + 20 * i, 300);
        touch(viewer, t + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 300, 300, 300);
        touch(viewer, t + 140, MotionEvent.ACTION_UP, 0, 300);
        float zoomed = ReflectionHelpers.getField(image, "scale");
        assertTrue(zoomed > fitted * 1.5);
        int left = ((Rect) ReflectionHelpers.getField(image, "contentWindow")).left;

        // One finger dragged left 50 px in 10 px steps must move the content window's left edge
        // right.
        touch(viewer, t + 200, MotionEvent.ACTION_DOWN, 200, 300);
        for (int i = 1; i <= 5; i++)
            touch(viewer, t + 200 + 20 * i, MotionEvent.ACTION_MOVE, 200 - 10 * i, 300);
        assertTrue(((Rect) ReflectionHelpers.getField(image, "contentWindow")).left > left);
    }

    @Test
    public void thePictureDialogShowsAProtectedPicture() throws Exception {
        // The dialog takes its picture from the Image URL extra and waits for a decoded bitmap to
        // be set.
        ImageViewDialog dialog = start(ImageViewDialog.class, "Image URL", assets + "/image/plantcell.png");
        ImageView image = dialog.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aVideoStreamsWithTheSessionCookie() throws Exception {
        VideoViewActivity video = start(VideoViewActivity.class, "Asset Location", assets + "/h264/division.mp4");
        VideoView view = video.findViewById(R.id.video_view_activity_video);
        // VideoView keeps its URI and request headers private, so they are read by reflection.
        assertEquals(assets + "/h264/division.mp4", String.valueOf((Uri) ReflectionHelpers.getField(view, "mUri")));
        Map<String, String> headers = ReflectionHelpers.getField(view, "mHeaders");
        // The Cookie header must begin with the session cookie whose value the web service holds.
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
        // Here the dialog plays the asset URL itself, whereas the sounds reached through the
        // reader and the web page were played from a local copy.
        assertEquals(List.of(DataSource.toDataSource(assets + "/mp3/cells.wav")), played);
        assertEquals(app.getString(R.string.media_player_service_title),
                shadowOf(shadowOf(player).getLastForegroundNotification()).getContentTitle());

        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        waitFor(() -> text(dialog, R.id.audio_time_elapsed).equals("00:01"));
        assertEquals("00:04", text(dialog, R.id.audio_time_total));

        dialog.findViewById(R.id.audio_play_pause).performClick();
        assertFalse(player.isPlayingAudio());
        SeekBar scrubber = dialog.findViewById(R.id.audio_scrubber);
        shadowOf(scrubber).getOnSeekBarChangeListener().onProgressChanged(scrubber, 3000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, player.getCurrentPosition());
        // A second click resumes playback.
        dialog.findViewById(R.id.audio_play_pause).performClick();
        assertTrue(player.isPlayingAudio());
    }

    @Test
    public void theAudioPlayerTakesAScrubBeforeItsServiceConnectsAndThenPlays() throws Exception {
        // Only created, not started, so the scrub arrives before the service connects; playback
        // must start once it does.
        AudioPlayerDialog dialog = Robolectric.buildActivity(AudioPlayerDialog.class,
                new Intent(app, AudioPlayerDialog.class).putExtra("Asset Location", assets + "/mp3/cells.wav")).create().get();
        SeekBar scrubber = dialog.findViewById(R.id.audio_scrubber);
        shadowOf(scrubber).getOnSeekBarChangeListener().onProgressChanged(scrubber, 3000, true);
        waitFor(() -> player.isPlayingAudio());
    }

    private <T extends Activity> T start(Class<T> type, String extra, String url) {
        // Builds the screen through its full setup with one string extra holding the asset URL.
        return Robolectric.buildActivity(type, new Intent(app, type).putExtra(extra, url)).setup().get();
    }

    private GridView bookshelf() throws Exception {
        GridView shelf = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.bookshelf_grid);
        // The grid has children once the shelf's books have loaded.
        waitFor(() -> shelf.getChildCount() > 0);
        return shelf;
    }

    /** Opens Biology from the bookshelf, past its cover to page 1, and waits for that page's links. */
    private void openBiology(GridView shelf) throws Exception {
        // Clicks the cover image of the cell titled Introduction to Biology, which asks the app to
        // start the reader.
        for (int i = 0; i < shelf.getChildCount(); i++)
            if (text(shelf.getChildAt(i), R.id.bookshelf_book_cell_title).equals("Introduction to Biology"))
                shelf.getChildAt(i).findViewById(R.id.bookshelf_book_cell_image).performClick();
        // The reader is built from the intent that click produced.
        reader = Robolectric.buildActivity(BookActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        waitFor(() -> reader.findViewById(R.id.book_cover_pdfView) != null);
        // Clicking the cover moves the reader on to page 1.
        reader.findViewById(R.id.book_cover_pdfView).performClick();
        waitFor(() -> link("A plant cell") != null);
    }

    private void turnPage(String toLink) throws Exception {
        // The right page button turns forward one page.
        reader.findViewById(R.id.book_page_right).performClick();
        waitFor(() -> link(toLink) != null);
    }

    /** Where the link of that name lies on the page the reader shows, as the reader's hit test finds it. */
    private Point link(String name) {
        MultipageAnnotatedScrollView page = reader.findViewById(R.id.book_annotations);
        // Scans the annotation view in a 4 px grid and returns the first point its hit test names;
        // adding 8 px and the frame top turns it into a window point, so a hit at (40, 100) under
        // a frame top of 24 gives (48, 132).
        for (int y = 0; y < page.getHeight(); y += 4)
            for (int x = 0; x < page.getWidth(); x += 4) {
                Region region = page.getLink(x, y);
                if (region != null && region.getName().equals(name))
                    return new Point(x + 8, y + frameTop() + 8);
            }
        return null;
    }

    /** The colour shown inside the link of that name. */
    private int shown(Bitmap shot, String name) {
        Point at = link(name);
        // The point includes the frame top, which matches the window-sized screenshot.
        return shot.getPixel(at.x, at.y);
    }

    /** Taps the link of that name as a finger would, a while after any earlier tap (else it is a double tap). */
    private void tap(String name) {
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        Point at = link(name);
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, dispatched through the activity as a real tap
        // would be.
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
    }

    /** The top of the window's visible frame, which the reader takes off each touch. */
    private int frameTop() {
        Rect frame = new Rect();
        reader.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /** The next screen the app starts, once it asks for one. */
    private Intent started() throws Exception {
        Intent[] next = { null };
        // The array lets the lambda keep what it found; the shadow hands out each started intent
        // once, so every call yields the next one, and polling stops as soon as one is held.
        waitFor(() -> next[0] != null || (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The one sound fetched into the app's files for protected assets. */
    private File protectedCopy() throws Exception {
        // The protected copies live in the app's protected_assets folder; only the .wav files are
        // counted.
        File[] copies = app.getDir("protected_assets", 0).listFiles((dir, name) -> name.endsWith(".wav"));
        assertEquals(1, copies.length);
        try (InputStream in = new FileInputStream(copies[0])) {
            // Every WAV file begins with these four bytes.
            assertEquals("RIFF", new String(in.readNBytes(4), "US-ASCII"));
        }
        return copies[0];
    }

    private static void touch(Activity activity, long time, int action, float... xy) {
        // The coordinates come in x, y pairs, one per finger, and each finger's pointer id is its
        // index.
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
        // The event is handed straight to the activity's onTouchEvent, with no meta state,
        // buttons, device or flags and a precision of 1 on both axes.
        activity.onTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String text(Object in, int id) {
        // Accepts a screen or a view, so both dialogs and the inline panel can be read.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 polls of 20 ms each, about six seconds, idling the main looper after each
        // sleep so posted work runs.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is checked once more, so a wait that ran out fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
