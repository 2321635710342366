/*
 * Shows the RTB MREC video view in a resumed activity and checks, through requests to a
 * MockWebServer, that its VAST trackers fire as the player page would call them, and that a
 * missing media file or broken XML fails. setUp queues 20 empty 200 responses, points ApiClient at
 * the server and gives the active network the internet capability the player checks.
 * showOnActivity loads the VAST, waits for the loaded event and calls show. The tests then drive
 * the WebView's client and the view's bridge methods by hand, reading each ping with nextPath in
 * arrival order.
 */
package tech.jalvalor.cracklertbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import tech.jalvalor.core_sdk.network.ApiClient;
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbMrecVideo;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbMrecListener;

/** The RTB MREC video on a resumed activity: its VAST's trackers reach a loopback server as the page plays. */
@RunWith(RobolectricTestRunner.class)
public class CrackleRtbMrecVideoTest {
    private MockWebServer server;
    private final List<String> events = new ArrayList<>();

    private final CrackleRtbMrecListener listener = new CrackleRtbMrecListener() {
        @Override public void onAdLoadSucceeded() { events.add("loaded"); }
        @Override public void onAdLoadFailed() { events.add("loadFailed"); }
        @Override public void onAdDisplayed() { events.add("displayed"); }
        @Override public void onAdFailedToDisplay(String errMsg) { events.add("displayFailed " + errMsg); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdImpression() { events.add("impression"); }
        @Override public void onAdViewabilityGenerated() { events.add("viewable"); }
        @Override public void onAdFirstQuartileGenerated() { }
        @Override public void onAdSecondQuartileGenerated() { }
        @Override public void onAdThirdQuartileGenerated() { }
        @Override public void onAdFourthQuartileGenerated() { }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // A fixed queue of empty 200s serves the requests in order, one each for the video, the
        // trackers and the end card.
        for (int i = 0; i < 20; i++) server.enqueue(new MockResponse());
        server.start();
        ApiClient.INSTANCE.setBaseUrl(server.url("/").toString());
        // The player checks for an internet connection before it streams the video
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
    }

    @After
    public void tearDown() throws Exception {
        ApiClient.INSTANCE.setBaseUrl(null);
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Each event's tracker URL is the server path "/" + event, so nextPath returns the event name
     * with a leading slash.
     */
    private String tracking(String event) {
        return "<Tracking event=\"" + event + "\"><![CDATA[" + url("/" + event) + "]]></Tracking>";
    }

    /**
     * With withMedia false the MediaFiles element is empty, which the error test expects to be
     * reported through the Error URL as code 401. The second Creative holds a 300x250 PNG
     * companion, which becomes the end card after complete.
     */
    private String vast(boolean withMedia) {
        return "<VAST version=\"4.0\"><Ad id=\"m1\"><InLine><AdTitle>t</AdTitle>"
                + "<Impression id=\"i\"><![CDATA[" + url("/impression") + "]]></Impression>"
                + "<Error><![CDATA[" + url("/error?c=[ERRORCODE]") + "]]></Error>"
                + "<Creatives><Creative><Linear><Duration>00:00:20</Duration><TrackingEvents>"
                + tracking("start") + tracking("firstQuartile") + tracking("midpoint") + tracking("thirdQuartile")
                + tracking("complete") + tracking("closeLinear")
                + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[https://advertiser.example/]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + url("/click") + "]]></ClickTracking></VideoClicks>"
                // An ogg, a type the player does not list, comes before the mp4 it plays
                + (withMedia ? "<MediaFiles><MediaFile type=\"video/ogg\" bitrate=\"800\"><![CDATA[" + url("/video.ogg")
                        + "]]></MediaFile><MediaFile type=\"video/mp4\" bitrate=\"800\"><![CDATA[" + url("/video.mp4")
                        + "]]></MediaFile></MediaFiles>" : "<MediaFiles></MediaFiles>")
                + "</Linear></Creative><Creative><CompanionAds><Companion id=\"c\" width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\"><![CDATA[" + url("/endcard.png") + "]]></StaticResource>"
                + "<CompanionClickThrough><![CDATA[https://advertiser.example/card]]></CompanionClickThrough>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * Idles and sleeps 50 ms up to 100 times, about 5 seconds, then asserts, so a missing event
     * fails the test with the events recorded so far.
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private String nextPath() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        return request == null ? null : request.getPath();
    }

    /** Loads the VAST into an MREC on a resumed activity and shows it. */
    private CrackleRtbMrecVideo showOnActivity(String adm) throws InterruptedException {
        // setup() resumes the activity before the MREC is attached and shown.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CrackleRtbMrecVideo mrec = new CrackleRtbMrecVideo(activity);
        mrec.setListener(listener);
        activity.setContentView(mrec);
        mrec.load(adm, true);
        await("loaded");
        mrec.show();
        // Gives the main looper 100 ms so that display work posted by show can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return mrec;
    }

    @Test
    public void vastVideoPlaysAndItsTrackersReachTheServer() throws Exception {
        CrackleRtbMrecVideo mrec = showOnActivity(vast(true));
        // The view's first child is the WebView that holds the player page.
        WebView webView = (WebView) mrec.getChildAt(0);
        // The page is loaded on the first draw of the visible view
        mrec.getViewTreeObserver().dispatchOnPreDraw();
        ShadowWebView page = shadowOf(webView);
        // The page HTML comes from the last loadDataWithBaseURL call and must embed the mp4 rather
        // than the ogg listed before it, along with the MREC stylesheet.
        String html = page.getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(url("/video.mp4")));
        assertTrue(html.contains("style_mrec.css"));
        // Robolectric's WebView does not load pages, so the client's onPageFinished is called
        // directly with the asset base URL.
        page.getWebViewClient().onPageFinished(webView, "file:///android_asset/");

        // What the player page calls through its "android" bridge as the video plays
        mrec.trackStart(20.0);
        assertEquals("/start", nextPath());
        mrec.trackImpression();
        assertEquals("/impression", nextPath());
        mrec.trackFirstQuartile();
        assertEquals("/firstQuartile", nextPath());
        mrec.trackMidPoint();
        assertEquals("/midpoint", nextPath());
        mrec.trackThirdQuartile();
        assertEquals("/thirdQuartile", nextPath());
        // Here the click comes before complete, and the pings still arrive in call order.
        mrec.handleClickVideo();
        assertEquals("/click", nextPath());
        mrec.trackCompleteVideo();
        assertEquals("/complete", nextPath());
        // The end card replaces the video
        ShadowLooper.idleMainLooper();
        // After complete, the page data is replaced with HTML whose src is the companion PNG.
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("src=\"" + url("/endcard.png") + "\""));
        // Destroying the view sends the closeLinear ping.
        mrec.destroy();
        assertEquals("/closeLinear", nextPath());
        // The quartile callbacks are empty in this listener, so events holds only load, display,
        // impression and click.
        assertEquals(List.of("loaded", "displayed", "impression", "clicked"), events);
    }

    @Test
    public void vastWithoutMediaFilesFailsWithItsErrorCode() throws Exception {
        showOnActivity(vast(false));
        // The missing media is reported through the Error URL with [ERRORCODE] replaced by 401,
        // and the listener gets displayFailed after loaded.
        assertEquals("/error?c=401", nextPath());
        assertEquals(List.of("loaded", "displayFailed Media File Absent Error"), events);

        // Broken XML fails the load instead of throwing on the loading thread.
        events.clear();
        // Built on the application context rather than an activity, since it is only loaded and
        // never shown.
        CrackleRtbMrecVideo broken = new CrackleRtbMrecVideo(RuntimeEnvironment.getApplication());
        broken.setListener(listener);
        broken.load("<VAST version=\"4.0\"><Ad><InLine><Impression>", true);
        // await fails the test if loadFailed never arrives.
        await("loadFailed");
    }
}
