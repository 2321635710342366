/*
 * Loads interstitial and rewarded RTB ads against a MockWebServer that serves a JSON bid at
 * /rtb/bid and an empty 200 on every other path, then drives the full-screen video player and
 * checks which tracker paths reach the server and in what order. serveBid sets the bid body that
 * the dispatcher reads on the server's thread, load and awaitBidRequest start a load and wait for
 * the first listener event and the bid request, and startPlayer builds ShowFullScreenVideo from
 * the intent the ad started. Listener callbacks append short strings to events, and the rewarded
 * listener forwards every callback except the reward to the interstitial one, so both ad types
 * record into the same list. setUp points ApiClient at the server and initializes the SDK, and
 * tearDown resets the base URL.
 */
package tech.jalvalor.cracklertbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import tech.jalvalor.core_sdk.network.ApiClient;
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbInterstitialAd;
import tech.jalvalor.cracklertbsdk.ads.CrackleRtbRewardedAd;
import tech.jalvalor.cracklertbsdk.data.AdDataFullScreen;
import tech.jalvalor.cracklertbsdk.data.CrackleReward;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbInterstitialAdListener;
import tech.jalvalor.cracklertbsdk.listeners.CrackleRtbRewardedAdListener;
import tech.jalvalor.cracklertbsdk.vast.AdExtension;
import tech.jalvalor.cracklertbsdk.vast.NamedValue;
import tech.jalvalor.cracklertbsdk.vast.ShowFullScreenVideo;
import tech.jalvalor.cracklertbsdk.vast.VastAd;
import tech.jalvalor.cracklertbsdk.vast.VastParser;

/** The RTB interstitial and rewarded ads: a bid served on loopback, its VAST parsed, the player's tracking pings. */
@RunWith(RobolectricTestRunner.class)
public class CrackleRtbInterstitialAdTest {
    private MockWebServer server;
    /**
     * Marked volatile because the test thread writes it and the server's dispatcher thread reads
     * it; null makes the bid endpoint answer 204.
     */
    private volatile String bid;
    /**
     * Each entry is one listener callback, such as "loaded 2.5" for a bid priced 2.5 or "failed
     * 204" when there is no bid.
     */
    private final List<String> events = new ArrayList<>();

    private final CrackleRtbInterstitialAdListener listener = new CrackleRtbInterstitialAdListener() {
        @Override public void onAdLoadSucceeded(AdDataFullScreen adData) { events.add("loaded " + adData.getPrice()); }
        @Override public void onAdLoadFailed(AdError error) { events.add("failed " + error.getCode()); }
        @Override public void onAdDisplayed() { events.add("displayed"); }
        @Override public void onAdFailedToDisplay(String error) { events.add("displayFailed"); }
        @Override public void onAdImpression() { events.add("impression"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdDismissed() { events.add("dismissed"); }
    };

    /**
     * Forwards every callback except the reward to the interstitial listener, so rewarded tests
     * can compare the same event strings plus "rewarded <amount>".
     */
    private final CrackleRtbRewardedAdListener rewardedListener = new CrackleRtbRewardedAdListener() {
        @Override public void onAdLoadSucceeded(AdDataFullScreen adData) { listener.onAdLoadSucceeded(adData); }
        @Override public void onAdLoadFailed(AdError error) { listener.onAdLoadFailed(error); }
        @Override public void onAdDisplayed() { listener.onAdDisplayed(); }
        @Override public void onAdFailedToDisplay(String error) { listener.onAdFailedToDisplay(error); }
        @Override public void onAdImpression() { listener.onAdImpression(); }
        @Override public void onAdClicked() { listener.onAdClicked(); }
        @Override public void onAdDismissed() { listener.onAdDismissed(); }
        @Override public void onUserRewarded(CrackleReward reward) { events.add("rewarded " + reward.getAmount()); }
    };

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // The bid endpoint answers the served bid (204: no bid); trackers and assets answer 200
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // Any path other than /rtb/bid, whether a tracker, the video file or the reward
                // URL, gets an empty 200.
                if (!"/rtb/bid".equals(request.getPath())) return new MockResponse();
                return bid == null ? new MockResponse().setResponseCode(204) : new MockResponse().setBody(bid);
            }
        });
        server.start();
        // ApiClient is a singleton shared between tests, so it is pointed at this server here and
        // set back to null in tearDown.
        ApiClient.INSTANCE.setBaseUrl(server.url("/").toString());
        Application app = RuntimeEnvironment.getApplication();
        // The empty callback ignores whatever init reports.
        CrackleRtbSdk.INSTANCE.init(app, () -> { });
    }

    @After
    public void tearDown() throws Exception {
        ApiClient.INSTANCE.setBaseUrl(null);
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private String vast() {
        // Builds one InLine VAST 4.0 ad whose tracker, click and media URLs all point at the
        // loopback server, so each ping can be identified by its path; the skipoffset of 00:00:05
        // is the 5 seconds that startPlayer expects as offsetTime. [ERRORCODE] is the VAST macro
        // for the error code.
        return "<VAST version=\"4.0\"><Ad id=\"a1\"><InLine><AdTitle>t</AdTitle>"
                + "<Impression id=\"i\"><![CDATA[" + url("/impression") + "]]></Impression>"
                + "<Error><![CDATA[" + url("/error?c=[ERRORCODE]") + "]]></Error>"
                + "<Creatives><Creative><Linear skipoffset=\"00:00:05\"><Duration>00:00:20</Duration>"
                + "<TrackingEvents>"
                + "<Tracking event=\"start\"><![CDATA[" + url("/start") + "]]></Tracking>"
                + "<Tracking event=\"firstQuartile\"><![CDATA[" + url("/firstQuartile") + "]]></Tracking>"
                + "<Tracking event=\"midpoint\"><![CDATA[" + url("/midpoint") + "]]></Tracking>"
                + "<Tracking event=\"thirdQuartile\"><![CDATA[" + url("/thirdQuartile") + "]]></Tracking>"
                + "<Tracking event=\"complete\"><![CDATA[" + url("/complete") + "]]></Tracking>"
                + "</TrackingEvents>"
                + "<VideoClicks><ClickThrough><![CDATA[https://advertiser.example/]]></ClickThrough>"
                + "<ClickTracking><![CDATA[" + url("/click") + "]]></ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile type=\"video/mp4\" bitrate=\"800\"><![CDATA[" + url("/video.mp4")
                + "]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    private void serveBid(String adm) throws Exception {
        // The bid carries the VAST as adm, a price of 2.5 that the listener reports as "loaded
        // 2.5", and a rewardedUrl on the server, which is requested as /reward when a rewarded ad
        // pays out.
        JSONObject bid = new JSONObject().put("adm", adm).put("price", 2.5).put("cur", "USD")
                .put("rewardedUrl", url("/reward"));
        this.bid = bid.toString();
    }

    /**
     * Idles the main looper and sleeps 50 ms, up to 100 times, until at least count events are
     * recorded; on timeout it returns without failing and leaves the failure to the assertions
     * that follow.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 100 && events.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /**
     * Always uses unit-1, and returns once the first event is recorded and the bid request has
     * been checked.
     */
    private CrackleRtbInterstitialAd load() throws Exception {
        CrackleRtbInterstitialAd ad = new CrackleRtbInterstitialAd("unit-1");
        ad.setListener(listener);
        ad.load(RuntimeEnvironment.getApplication(), 0.5, 3000L);
        awaitBidRequest("unit-1");
        return ad;
    }

    /**
     * The await comes first so the bid has been requested before takeRequest runs; the request
     * body is expected to be JSON that names the ad unit.
     */
    private void awaitBidRequest(String adUnitId) throws Exception {
        await(1);
        RecordedRequest bidRequest = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/rtb/bid", bidRequest.getPath());
        assertTrue(bidRequest.getBody().readUtf8().contains("\"adUnitId\":\"" + adUnitId + "\""));
    }

    /**
     * show starts the player through an intent, which is picked up here after idling; the intent
     * must carry the mp4 URL and an offset of 5 taken from skipoffset 00:00:05. Only create runs
     * on the built activity.
     */
    private ShowFullScreenVideo startPlayer(Activity host) {
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(url("/video.mp4"), intent.getStringExtra("videoUrl"));
        assertEquals(5, intent.getIntExtra("offsetTime", 0));
        return Robolectric.buildActivity(ShowFullScreenVideo.class, intent).create().get();
    }

    /**
     * Returns the path of the next request in arrival order, without host, or null if nothing
     * arrives within 5 seconds.
     */
    private String nextPath() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        return request == null ? null : request.getPath();
    }

    @Test
    public void servedVastBidLoadsAndThePlayerPingsItsTrackersInOrder() throws Exception {
        serveBid(vast());
        CrackleRtbInterstitialAd ad = load();
        assertEquals("loaded 2.5", events.get(0));
        assertTrue(ad.isReady());
        // After the load the ad fetches the video file, so /video.mp4 is the request that follows
        // the bid.
        assertEquals("/video.mp4", nextPath());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(host);
        ShowFullScreenVideo player = startPlayer(host);

        // What the player page calls through its "android" bridge as the video plays
        player.trackStart(20.0);
        assertEquals("/start", nextPath());
        player.trackImpression();
        assertEquals("/impression", nextPath());
        player.trackFirstQuartile();
        assertEquals("/firstQuartile", nextPath());
        player.trackMidPoint();
        assertEquals("/midpoint", nextPath());
        player.trackThirdQuartile();
        assertEquals("/thirdQuartile", nextPath());
        player.trackCompleteVideo();
        assertEquals("/complete", nextPath());
        player.handleClickVideo();
        assertEquals("/click", nextPath());
        // Tracker pings add no events; of the player's calls only display, impression and click
        // reach the listener, and complete reports nothing to it.
        assertEquals(List.of("loaded 2.5", "displayed", "impression", "clicked"), events);
    }

    @Test
    public void rewardedVastBidRewardsWhenThePlayerIsLeftAfterTheVideo() throws Exception {
        serveBid(vast());
        CrackleRtbRewardedAd ad = new CrackleRtbRewardedAd("unit-2");
        ad.setListener(rewardedListener);
        ad.load(RuntimeEnvironment.getApplication(), 0.5, 3000L);
        awaitBidRequest("unit-2");
        assertEquals("loaded 2.5", events.get(0));
        assertTrue(ad.isReady());
        assertEquals("/video.mp4", nextPath());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(host);
        ShowFullScreenVideo player = startPlayer(host);
        player.trackStart(20.0);
        assertEquals("/start", nextPath());
        player.trackImpression();
        assertEquals("/impression", nextPath());
        player.trackCompleteVideo();
        assertEquals("/complete", nextPath());
        // The page leaves the player through the skip control once the video ends (no end card)
        player.handleClickSkip();
        // Leaving after completion requests the bid's rewardedUrl, and the listener then gets a
        // reward amount of 1 followed by the dismiss.
        assertEquals("/reward", nextPath());
        assertEquals(List.of("loaded 2.5", "displayed", "impression", "rewarded 1", "dismissed"), events);
        // Once shown, a rewarded ad is no longer ready.
        assertEquals(false, ad.isReady());
    }

    @Test
    public void noBidAndBadVastFailTheLoad() throws Exception {
        // bid is still null, so the server answers 204 and the load fails with that same code.
        load();
        assertEquals(List.of("failed 204"), events);

        events.clear();
        // A Wrapper with no InLine ad fails with code 401, the code the MREC test sees for a VAST
        // without media files.
        serveBid("<VAST version=\"4.0\"><Ad id=\"w\"><Wrapper></Wrapper></Ad></VAST>");
        load();
        assertEquals(List.of("failed 401"), events);

        // Broken XML fails the interstitial and the rewarded load, and nothing is thrown past them.
        List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            events.clear();
            serveBid("<VAST version=\"4.0\"><Ad><InLine><Impression>");
            load();
            // Unparseable XML fails the load with code 100.
            assertEquals(List.of("failed 100"), events);

            events.clear();
            CrackleRtbRewardedAd rewarded = new CrackleRtbRewardedAd("unit-3");
            rewarded.setListener(rewardedListener);
            rewarded.load(RuntimeEnvironment.getApplication(), 0.5, 3000L);
            awaitBidRequest("unit-3");
            // The rewarded load gets extra time after the bid request, so that a late failure or a
            // thrown exception has time to arrive before the checks.
            Thread.sleep(200);
            assertEquals(List.of("failed 100"), events);
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void rewardedVastBidPlaysTheMp4OverAHigherBitrateUnsupportedFile() throws Exception {
        // The ogg is listed first and has the higher bitrate, yet the player is still expected to
        // get the mp4.
        serveBid(vast().replace("<MediaFiles>", "<MediaFiles><MediaFile type=\"video/ogg\" bitrate=\"2000\"><![CDATA["
                + url("/video.ogg") + "]]></MediaFile>"));
        CrackleRtbRewardedAd ad = new CrackleRtbRewardedAd("unit-4");
        ad.setListener(rewardedListener);
        ad.load(RuntimeEnvironment.getApplication(), 0.5, 3000L);
        awaitBidRequest("unit-4");
        // Only the mp4 is fetched after the bid.
        assertEquals("/video.mp4", nextPath());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(host);
        startPlayer(host); // asserts the player is given the mp4
    }

    @Test
    public void vastParserReadsOnlyTheFirstInLineAd() {
        // %1$s takes the ad id, so every URL carries the id of its Ad and shows which ad was
        // parsed.
        String inLine = "<InLine><Impression><![CDATA[https://t.example/%1$s]]></Impression><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile type=\"video/mp4\"><![CDATA[https://t.example/%1$s.mp4]]></MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine>";
        String a1 = "<Ad id=\"a1\">" + String.format(inLine, "a1") + "</Ad>";
        VastAd ad = VastParser.INSTANCE.parse(
                "<VAST version=\"4.0\">" + a1 + "<Ad id=\"a2\">" + String.format(inLine, "a2") + "</Ad></VAST>");
        assertEquals("a1", ad.getId());
        // Only a1's impression is present, so the second Ad is not read.
        assertEquals(List.of(new NamedValue(null, "https://t.example/a1")), ad.getImpressionUrls());
        assertEquals(List.of(new AdExtension("https://t.example/a1.mp4", "video/mp4", 0)), ad.getLinear().getMediaFiles());

        // A Wrapper ad before the InLine one adds nothing to it
        ad = VastParser.INSTANCE.parse("<VAST version=\"4.0\"><Ad id=\"w\"><Wrapper>"
                + "<Impression><![CDATA[https://t.example/w]]></Impression></Wrapper></Ad>" + a1 + "</VAST>");
        assertEquals("a1", ad.getId());
        assertEquals(List.of(new NamedValue(null, "https://t.example/a1")), ad.getImpressionUrls());
        // The Wrapper's impression is not merged in, and a1 keeps its single media file.
        assertEquals(1, ad.getLinear().getMediaFiles().size());
    }

    @Test
    public void playerPingsNoResumeWhenShownAndOnePauseForAFocusLossAndAPause() throws Exception {
        // Adds pause and resume trackers to the usual VAST so that these two pings can be counted.
        serveBid(vast().replace("</TrackingEvents>", "<Tracking event=\"pause\"><![CDATA[" + url("/pause") + "]]></Tracking>"
                + "<Tracking event=\"resume\"><![CDATA[" + url("/resume") + "]]></Tracking></TrackingEvents>"));
        CrackleRtbInterstitialAd ad = load();
        assertEquals("/video.mp4", nextPath());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ad.show(host);
        ShadowLooper.idleMainLooper();
        // setup() creates, starts and resumes the player, and that first resume must not send
        // /resume.
        ActivityController<ShowFullScreenVideo> player =
                Robolectric.buildActivity(ShowFullScreenVideo.class, shadowOf(host).getNextStartedActivity()).setup();
        List<String> hits = new ArrayList<>();
        // Drains requests until one second passes with none, so the list holds every ping sent so
        // far.
        for (RecordedRequest r; (r = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) hits.add(r.getPath());
        assertFalse(hits.toString(), hits.contains("/resume"));

        // A focus loss followed by onPause must together send a single /pause.
        player.get().onWindowFocusChanged(false);
        player.pause();
        hits.clear();
        for (RecordedRequest r; (r = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) hits.add(r.getPath());
        assertEquals(hits.toString(), 1, hits.stream().filter("/pause"::equals).count());
    }
}
