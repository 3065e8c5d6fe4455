/*
 * Robolectric tests drive the app's media flow from start to finish. A service, tire or brake row
 * opens the media screen, a simulated camera or gallery answers it, and each test checks that the
 * saved photo or video reaches the stub server and stays with the inspection. Before each test,
 * device registers camera, video and picker apps and sets up a fresh FileProvider. The helpers
 * play the system's part: request finds the next start, answer hands a result back to a waiting
 * screen, screen builds a started activity and records it in opened, and back returns that
 * finished activity's result to its caller. Because uploads are awaited by polling with waitUntil,
 * each upload check waits before it reads the server.
 */
package cherry.android.com.cherry;

import static cherry.android.com.cherry.InspectionTest.pressed;
import static cherry.stub.CherryApiServer.str;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Models.InspectionViewModels.InspectionButtonImage;
import Models.Service.ServiceAux;
import Models.Service.Service;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

// native graphics: the strokes of an annotation are drawn into the pictures
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest extends AppTest {
    /**
     * Drives the lifecycle callbacks of activities that no ActivityController owns here, such as a
     * caller that waits on a result.
     */
    private static final Instrumentation SYSTEM = InstrumentationRegistry.getInstrumentation();
    // each screen the test opened: its caller, the start request and its controller
    private final Map<Activity, Object[]> opened = new HashMap<>();
    /**
     * The fixed content written as every video; files and downloads are compared with it byte for
     * byte, and a video's duration comes from metadata registered per URI, never from these bytes.
     */
    private static final byte[] MP4 = {0, 0, 0, 8, 'f', 't', 'y', 'p'};

    // the device: its camera, video camera and gallery apps, and the app's file provider
    @Before
    public void device() throws Exception {
        // Without these entries the app's implicit camera, video and pick intents would resolve to
        // no activity.
        ShadowPackageManager apps = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Each row holds an action first, then the MIME types its filter accepts; only the pick
        // row has types.
        String[][] filters = {{MediaStore.ACTION_IMAGE_CAPTURE}, {MediaStore.ACTION_VIDEO_CAPTURE}, {Intent.ACTION_PICK, "image/*", "video/*"}};
        for (String[] actions : filters) {
            // The component name is built from the action, so the three rows give three distinct
            // apps.
            ComponentName app = new ComponentName("device." + actions[0], "App");
            apps.addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(actions[0]);
            // Implicit intents started as activities are matched only by filters with the default
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The loop starts at 1 because index 0 is the action.
            for (int i = 1; i < actions.length; i++) {
                filter.addDataType(actions[i]);
            }
            apps.addIntentFilterForActivity(app, filter);
        }
        // FileProvider keeps its roots per process: here they are this test's directories
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The provider is created after the cache is emptied, so camera() can open the app's
        // output URIs through the content resolver.
        Robolectric.setupContentProvider(FileProvider.class);
    }

    @Test
    public void aPhotoOfAServiceIsUploadedAndKeptUnderTheInspection() throws Exception {
        InspectionActivity inspection = tester();
        // Position 1 is tapped OK before its camera, so the row has a result when the media screen
        // opens.
        MediaSelectActivity media = mediaOf(inspection, 1);
        media.findViewById(R.id.ibPhoto).performClick();
        // An 8 by 6 picture, so a preview width of 8 shows this capture is what is displayed.
        camera(media, MediaStore.ACTION_IMAGE_CAPTURE, jpeg(8, 6));
        ImageView preview = media.findViewById(R.id.ivPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(8, bitmap(preview).getWidth());
        media.findViewById(R.id.bSave).performClick();
        // The media screen's result goes back to the inspection, which starts the upload.
        back(media);

        Service oil = services().get(1);
        // The upload ends asynchronously, so the URL is polled instead of read at once.
        waitUntil(() -> oil.getPhoto_url() != null);
        JsonObject row = serviceRow(oil);
        assertEquals(202, row.get("service_id").getAsInt());
        assertEquals("ok", str(row, "item_type"));
        assertEquals(oil.getPhoto_url(), str(row, "image_url"));
        // The first media record on the server has id "1" and the photo's content type.
        assertEquals("image/*", server.find("media", "1").get("content_type").getAsString());
        // The server holds the same bytes as the local file the camera wrote.
        assertArrayEquals(Files.readAllBytes(Paths.get(oil.getLocal_photo())), download(oil.getPhoto_url()));
        // the row's camera button shows that it has media
        View camera = row(inspection, 1).findViewById(R.id.takePhoto);
        assertEquals(inspection.getColor(InspectionButtonImage.getPressedColor(inspection, R.id.takePhoto)),
                ((ColorDrawable) camera.getBackground()).getColor());
        // the row, bound again after the photo, still moves its status with a tap
        tap(inspection, 1, R.id.notApplicable);
        assertEquals(List.of("N/A"), pressed(inspection, 1));
        tap(inspection, 1, R.id.ok);
        // a second photo replaces the first on that row, which the inspection saved afterwards keeps
        String first = oil.getPhoto_url();
        tap(inspection, 1, R.id.takePhoto);
        // screen() takes the next start of the media screen, skipping the earlier starts that were
        // already handled.
        photo(screen(inspection, MediaSelectActivity.class));
        waitUntil(() -> !first.equals(oil.getPhoto_url()));
        saveOnExit(inspection);
        JsonArray rows = lastInspection().getAsJsonArray("inspections_services");
        // A single row proves the second photo replaced the first rather than adding a row.
        assertEquals(1, rows.size());
        assertEquals(oil.getPhoto_url(), str(rows.get(0).getAsJsonObject(), "image_url"));
    }

    @Test
    public void aVideoIsPreviewedAndUploadedAsVideo() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 2);
        // Row 2's procedure allows video, unlike row 0 in the test that checks the button is
        // hidden.
        assertEquals(View.VISIBLE, media.findViewById(R.id.ibVideo).getVisibility());
        media.findViewById(R.id.ibVideo).performClick();
        camera(media, MediaStore.ACTION_VIDEO_CAPTURE, MP4);
        // A video hides the image preview; its bytes are then checked through the player's URI.
        assertEquals(View.GONE, media.findViewById(R.id.ivPreview).getVisibility());
        assertArrayEquals(MP4, Files.readAllBytes(Paths.get(played(media).getPath())));
        // The playback thread is taken while the screen lives, since the player is released when
        // the screen is destroyed.
        Thread playback = playback(media.findViewById(R.id.vvPreview));
        media.findViewById(R.id.bSave).performClick();
        back(media);
        // the screen gone, its player is released
        waitUntil(() -> !playback.isAlive());

        Service lights = services().get(2);
        waitUntil(() -> lights.getPhoto_url() != null);
        assertEquals(lights.getPhoto_url(), str(serviceRow(lights), "image_url"));
        assertEquals("video/mp4", server.find("media", "1").get("content_type").getAsString());
        assertArrayEquals(MP4, download(lights.getPhoto_url()));
    }

    @Test
    public void aCapturedVideoIsPreviewedWithoutThePictureToolsAndItsPlayerIsReleased() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 2);
        media.findViewById(R.id.ibVideo).performClick();
        camera(media, MediaStore.ACTION_VIDEO_CAPTURE, MP4);
        // The path is read right after capture; it is checked once the preview is destroyed,
        // showing the file survives that.
        String path = AppController.pictureImagePath;
        // The preview is built directly, not through screen(), so it is not in opened and back()
        // cannot close it; its lifecycle ends by hand below.
        ActivityController<PreviewActivity> controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        PreviewActivity preview = controller.get();
        assertEquals(View.VISIBLE, preview.findViewById(R.id.rlVideoPreview).getVisibility());
        // no picture to draw on or to save over the video
        assertFalse(preview.findViewById(R.id.bDraw).isShown());
        assertFalse(preview.findViewById(R.id.bSave).isShown());
        assertTrue(preview.findViewById(R.id.back).isShown());
        Thread playback = playback(preview.findViewById(R.id.vidPreview));
        // Pause, stop and destroy in the order the system uses, after which the playback thread
        // must end.
        controller.pause().stop().destroy();
        waitUntil(() -> !playback.isAlive());
        assertArrayEquals(MP4, Files.readAllBytes(Paths.get(path)));
    }

    /**
     * The player's playback looper thread stays alive until the ExoPlayer is released, so callers
     * poll it to see the release; a player that is not an ExoPlayer throws ClassCastException
     * here.
     */
    static Thread playback(PlayerView view) {
        return ((ExoPlayer) view.getPlayer()).getPlaybackLooper().getThread();
    }

    @Test
    public void aLongLibraryVideoGoesThroughTheTrimmerAndItsClipIsUploaded() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 1);
        // 20000 ms is over 15000, so pick() waits for and returns the trimmer.
        TrimmerActivity trimmer = pick(media, "clip.mp4", MP4, 20000);
        // Save returns the clip, whose duration is registered as 10000 ms so the media screen
        // takes it as short enough.
        Uri clip = trim(trimmer, "Save", 10000).getData();
        // The trimmer must report RESULT_OK before back() passes its result to the media screen.
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        back(trimmer);
        // the clip is copied to a file of the app's own, and played from there
        assertNotEquals(clip, played(media));
        assertArrayEquals(MP4, Files.readAllBytes(Paths.get(played(media).getPath())));
        media.findViewById(R.id.bSave).performClick();
        back(media);
        Service oil = services().get(1);
        waitUntil(() -> oil.getPhoto_url() != null);
        assertEquals("video/mp4", server.find("media", "1").get("content_type").getAsString());
        assertArrayEquals(MP4, download(oil.getPhoto_url()));
    }

    @Test
    public void anAnnotatedPhotoIsSavedOverItsFileAndReturned() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 1);
        media.findViewById(R.id.ibPhoto).performClick();
        // A 40 by 30 picture, so the later width checks tell the merged size apart from the
        // photo's own.
        camera(media, MediaStore.ACTION_IMAGE_CAPTURE, jpeg(40, 30));
        String path = AppController.pictureImagePath;
        media.findViewById(R.id.bEdit).performClick();
        PreviewActivity preview = screen(media, PreviewActivity.class);
        assertEquals(40, bitmap(preview.findViewById(R.id.imgPreview)).getWidth());
        ImageView overlay = preview.findViewById(R.id.drawView);

        preview.findViewById(R.id.bDraw).performClick();
        // The diagonal from (10,10) to (60,60) passes through (30,30), the pixel checked.
        stroke(overlay, 10, 10, 60, 60);
        assertEquals(Color.RED, bitmap(overlay).getPixel(30, 30));
        preview.findViewById(R.id.bErase).performClick();
        // The eraser over the same path makes that pixel transparent again.
        stroke(overlay, 10, 10, 60, 60);
        assertEquals(Color.TRANSPARENT, bitmap(overlay).getPixel(30, 30));
        preview.findViewById(R.id.bArrow).performClick();
        // A horizontal line at y 150 from x 20 to 200, so (110,150) lies on it.
        stroke(overlay, 20, 150, 200, 150);
        assertEquals(Color.RED, bitmap(overlay).getPixel(110, 150));
        // one arrow per choice of the tool
        assertTrue(preview.findViewById(R.id.bArrow).isEnabled());
        // Clear wipes the whole overlay, including the arrow.
        preview.findViewById(R.id.bClear).performClick();
        assertEquals(Color.TRANSPARENT, bitmap(overlay).getPixel(110, 150));
        // a tap with the arrow tool draws no arrow towards the corner
        preview.findViewById(R.id.bArrow).performClick();
        // Down and up at the same point, with no move between them.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 150, 150, 0));
        assertEquals(Color.TRANSPARENT, bitmap(overlay).getPixel(3, 15));
        preview.findViewById(R.id.bDraw).performClick();
        // A line at y 100 from x 100 to 150, whose middle (125,100) is checked in the saved file.
        stroke(overlay, 100, 100, 150, 100);
        preview.findViewById(R.id.bSave).performClick();
        back(preview);

        // the merged picture, at the size of the preview, is the photo now
        Bitmap merged = BitmapFactory.decodeFile(path);
        // The merged picture has the overlay's width, not the photo's 40.
        assertEquals(overlay.getWidth(), merged.getWidth());
        assertEquals(Color.RED, merged.getPixel(125, 100));
        assertEquals(overlay.getWidth(), bitmap(media.findViewById(R.id.ivPreview)).getWidth());
        media.findViewById(R.id.bSave).performClick();
        back(media);
        Service oil = services().get(1);
        waitUntil(() -> oil.getPhoto_url() != null);
        byte[] uploaded = download(oil.getPhoto_url());
        int red = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length).getPixel(125, 100);
        // The uploaded picture is checked for a red-dominant pixel by channel thresholds, not for
        // an exact colour.
        assertTrue(Color.red(red) > 200 && Color.green(red) < 60);
    }

    /**
     * Precondition: the view holds a BitmapDrawable, or this throws ClassCastException; pictures
     * loaded later are first awaited until one is set.
     */
    static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    // a finger down at one point, moved and lifted at another
    static void stroke(View view, float x0, float y0, float x1, float y1) {
        // Events at times 0, 10, 20 and 30 ms, with a move through the midpoint;
        // stroke(10,10,60,60) moves to (35,35) and then to (60,60).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aTirePhotoStaysWithItsMeasurementAndShowsWhenTheMediaScreenOpensAgain() throws Exception {
        InspectionActivity inspection = tester();
        // OK on row 5 opens the tires modal, found by its tag.
        tap(inspection, 5, R.id.ok);
        TiresModal tires = modal(inspection, "tires");
        // The first fragment of the pager, whose measurement has position 0.
        TireFragment front = ((TiresModal.ViewPagerAdapter) tires.viewPager.getAdapter()).mFragmentList.get(0);
        front.getView().findViewById(R.id.bDotNumImage).performClick();
        photo(screen(inspection, MediaSelectActivity.class));

        ServiceAux.TireMeasurement tire = front.getmTire();
        waitUntil(() -> tire.getPhoto_url() != null);
        assertEquals(0, tire.getPosition());
        // The tire photo is uploaded as a row of the tire_measurements table, matched here by id.
        JsonObject uploaded = server.table("tire_measurements").get(0).getAsJsonObject();
        assertEquals(tire.getId(), uploaded.get("id").getAsInt());
        assertEquals(tire.getPhoto_url(), str(uploaded, "image_url"));

        front.getView().findViewById(R.id.bDotNumImage).performClick();
        MediaSelectActivity media = screen(inspection, MediaSelectActivity.class);
        ImageView preview = media.findViewById(R.id.ivPreview);
        // The reopened media screen loads the stored picture from its URL asynchronously.
        waitUntil(() -> preview.getDrawable() instanceof BitmapDrawable);
        // Width 8 shows this is the earlier 8 by 6 photo.
        assertEquals(8, bitmap(preview).getWidth());
        media.findViewById(R.id.bCancel).performClick();
        back(media);

        // saved with the inspection, the measurement keeps its id and picture
        tires.bSave.performClick();
        saveOnExit(inspection);
        JsonObject kept = lastInspection().getAsJsonArray("inspections_services").get(0).getAsJsonObject()
                .getAsJsonArray("tire_measurements_attributes").get(0).getAsJsonObject();
        assertEquals(tire.getId(), kept.get("id").getAsInt());
        assertEquals(tire.getPhoto_url(), str(kept, "image_url"));
        // After the inspection is saved, the tire table is empty, while the measurement and its
        // picture stay in the inspection's payload.
        assertEquals(0, server.table("tire_measurements").size());
    }

    @Test
    public void aBrakePhotoIsUploadedForItsWheelAndKeptWithTheInspection() throws Exception {
        InspectionActivity inspection = tester();
        tap(inspection, 4, R.id.ok);
        BrakesModal brakes = modal(inspection, "brakes");
        // The second brake image button belongs to the wheel at position 2.
        brakes.getDialog().findViewById(R.id.brakeImage2).performClick();
        photo(screen(inspection, MediaSelectActivity.class));

        // The row's first brake measurement gets the photo.
        ServiceAux.BrakeMeasurement rearLeft = services().get(4).getBrakes().get(0);
        waitUntil(() -> rearLeft.getPhoto_url() != null);
        assertEquals(2, rearLeft.getPosition());
        save(brakes);
        saveOnExit(inspection);
        JsonObject kept = lastInspection().getAsJsonArray("inspections_services").get(0).getAsJsonObject()
                .getAsJsonArray("brake_measurements_attributes").get(0).getAsJsonObject();
        assertEquals(rearLeft.getId(), kept.get("id").getAsInt());
        assertEquals(2, kept.get("position").getAsInt());
        assertEquals(rearLeft.getPhoto_url(), str(kept, "image_url"));
    }

    @Test
    public void videoIsOfferedOnlyWhereTheProcedureAllowsItAndSavingNoMediaUploadsNothing() {
        // Unlike tester(), this opens with second argument 1.
        InspectionActivity inspection = open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 1);
        // Row 0's procedure offers no video.
        MediaSelectActivity media = mediaOf(inspection, 0);
        // the first row's camera button is kept with its service
        assertSame(row(inspection, 0).findViewById(R.id.takePhoto), services().get(0).camera_button.getImageView());
        assertEquals(View.GONE, media.findViewById(R.id.ibVideo).getVisibility());
        assertEquals(View.GONE, media.findViewById(R.id.tvVideo).getVisibility());
        media.findViewById(R.id.bSave).performClick();
        back(media);
        // Saving without capture leaves the service with no media and the server with no media
        // records.
        assertFalse(services().get(0).hasMedia());
        assertEquals(0, server.table("media").size());
    }

    @Test
    public void aPickedPhotoIsUsedAsACopyAndAVideoOfFifteenSecondsAsItIs() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 1);
        // A duration of 0 keeps the photo out of the trimmer, so pick() returns null.
        pick(media, "shot.jpg", jpeg(8, 6), 0);
        assertEquals(8, bitmap(media.findViewById(R.id.ivPreview)).getWidth());
        assertEquals(View.VISIBLE, media.findViewById(R.id.bEdit).getVisibility());
        // The picked photo is used as a copy in the external cache directory, not at its gallery
        // path.
        assertEquals(media.getExternalCacheDir(), new File(AppController.pictureImagePath).getParentFile());

        // 15000 ms is not over the 15000 limit, so no trimmer opens and the video is played as
        // picked.
        assertNull(pick(media, "clip.mp4", MP4, 15000));
        assertArrayEquals(MP4, Files.readAllBytes(Paths.get(played(media).getPath())));
        media.findViewById(R.id.bSave).performClick();
        back(media);
        waitUntil(() -> services().get(1).getPhoto_url() != null);
        assertEquals("video/mp4", server.find("media", "1").get("content_type").getAsString());
    }

    @Test
    public void aPickedPhotoThatTheLibraryGivesNoPathForIsReadAtItsUri() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 1);
        File file = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
        Files.write(file.toPath(), jpeg(8, 6));
        // A content URI whose rows come from the cursor set on the shadow resolver, not from a
        // registered provider.
        Uri uri = new Uri.Builder().scheme("content").authority("device.library").path(file.getPath()).build();
        // the library has the item's row, with no path in its DATA column
        RoboCursor row = new RoboCursor();
        row.setColumnNames(List.of(MediaStore.Video.Media.DATA));
        // A single row with a null DATA value.
        row.setResults(new Object[][] {{null}});
        shadowOf(media.getContentResolver()).setCursor(uri, row);
        media.findViewById(R.id.ibLibrary).performClick();
        // Answered directly rather than through pick(), since no duration metadata is needed for a
        // photo.
        answer(media, request(media, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(8, bitmap(media.findViewById(R.id.ivPreview)).getWidth());
    }

    @Test
    public void aPhotoWhoseUrlHasAQueryIsEditedFromTheUrlWithoutIt() throws Exception {
        InspectionActivity inspection = tester();
        photo(mediaOf(inspection, 1));
        Service oil = services().get(1);
        waitUntil(() -> oil.getPhoto_url() != null);
        String url = oil.getPhoto_url();
        // The stored URL gets a query, while the download log is expected to show the URL without
        // it.
        oil.setPhoto_url(url + "?size=full");
        tap(inspection, 1, R.id.takePhoto);
        MediaSelectActivity media = screen(inspection, MediaSelectActivity.class);
        media.findViewById(R.id.bEdit).performClick();
        ImageView picture = screen(media, PreviewActivity.class).findViewById(R.id.imgPreview);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        // The last entry logged under this tag is the URL the edit screen loaded.
        List<ShadowLog.LogItem> downloads = ShadowLog.getLogsForTag("Url_forpicture");
        assertEquals(url, downloads.get(downloads.size() - 1).msg);
    }

    @Test
    public void aCancelledTrimLeavesTheServiceWithoutMedia() throws Exception {
        MediaSelectActivity media = mediaOf(tester(), 1);
        // 16000 ms is over 15000, so the trimmer opens.
        TrimmerActivity trimmer = pick(media, "long.mp4", MP4, 16000);
        // Cancel returns no data, so the 0 duration is never registered.
        trim(trimmer, "Cancel", 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());
        back(trimmer);
        // After the cancel the player stays hidden and nothing is selected to save.
        assertEquals(View.GONE, media.findViewById(R.id.vvPreview).getVisibility());
        media.findViewById(R.id.bSave).performClick();
        back(media);
        assertFalse(services().get(1).hasMedia());
        assertEquals(0, server.table("media").size());
    }

    @Test
    public void aTirePhotoAnnotatedAgainReplacesThePictureOfItsMeasurement() throws Exception {
        // the single-page tires view of the tech user's store
        InspectionActivity inspection = open(login("tech@example.com", "tech-pass"), 0);
        // OK on row 5 opens the tires modal, here in its single-page form.
        tap(inspection, 5, R.id.ok);
        TiresModalV2 tires = modal(inspection, "tires");
        // The fourth image button is for the tire at position 3.
        tires.getDialog().findViewById(R.id.tireImage3).performClick();
        photo(screen(inspection, MediaSelectActivity.class));
        ServiceAux.TireMeasurement tire = services().get(5).getTires().get(0);
        waitUntil(() -> tire.getPhoto_url() != null);
        String first = tire.getPhoto_url();
        int id = tire.getId();

        tires.getDialog().findViewById(R.id.tireImage3).performClick();
        MediaSelectActivity media = screen(inspection, MediaSelectActivity.class);
        media.findViewById(R.id.bEdit).performClick();
        PreviewActivity edit = screen(media, PreviewActivity.class);
        ImageView picture = edit.findViewById(R.id.imgPreview);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(8, bitmap(picture).getWidth());
        edit.findViewById(R.id.bDraw).performClick();
        stroke(edit.findViewById(R.id.drawView), 100, 100, 150, 100);
        edit.findViewById(R.id.bSave).performClick();
        back(edit);
        media.findViewById(R.id.bSave).performClick();
        back(media);
        waitUntil(() -> !first.equals(tire.getPhoto_url()));
        // the same measurement on the server has the new picture
        assertEquals(3, tire.getPosition());
        assertEquals(id, tire.getId());
        // One row shows the second picture updated the same measurement rather than adding
        // another.
        assertEquals(1, server.table("tire_measurements").size());
        assertEquals(tire.getPhoto_url(), str(server.table("tire_measurements").get(0).getAsJsonObject(), "image_url"));
    }

    // ---- the device and the screens ----

    // the user takes a photo in the media screen and saves it
    void photo(MediaSelectActivity media) throws Exception {
        // The 8 by 6 capture is what later width checks of 8 rely on.
        media.findViewById(R.id.ibPhoto).performClick();
        camera(media, MediaStore.ACTION_IMAGE_CAPTURE, jpeg(8, 6));
        media.findViewById(R.id.bSave).performClick();
        back(media);
    }

    // the media screen of a service row with a result, once the new inspection has its id
    MediaSelectActivity mediaOf(InspectionActivity inspection, int position) {
        // OK is tapped before the camera, so the row has a result; the media screen is then
        // awaited once the inspection has an id.
        tap(inspection, position, R.id.ok);
        tap(inspection, position, R.id.takePhoto);
        waitUntil(() -> AppController.getSelectedInspection().getId() != null);
        return screen(inspection, MediaSelectActivity.class);
    }

    // the user picks a file from the gallery (a video of that duration in ms); returns the trimmer if it opens
    TrimmerActivity pick(MediaSelectActivity media, String name, byte[] content, int duration) throws Exception {
        // The file is written to external storage and offered to the app by its file URI.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), content);
        Uri uri = Uri.fromFile(file);
        // MediaMetadataRetriever returns this duration for the URI, since the bytes carry no real
        // video data.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(media, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        media.findViewById(R.id.ibLibrary).performClick();
        answer(media, request(media, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Over 15000 ms the trimmer is awaited; otherwise null is returned and the media screen
        // keeps the pick.
        return duration > 15000 ? screen(media, TrimmerActivity.class) : null;
    }

    // taps Save or Cancel in the trimmer; the clip it returns lasts that long (ms) on the device
    static Intent trim(TrimmerActivity trimmer, String button, int duration) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its text inside the trimmer view; get(0) throws if no view has
        // that text.
        trimmer.findViewById(R.id.videoTrimmer).findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent result = shadowOf(trimmer).getResultIntent();
        // A cancel gives no data URI, so metadata is registered only for a returned clip.
        if (result != null && result.getData() != null) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(trimmer, result.getData()), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        }
        return result;
    }

    /**
     * Logs in as the tester user and opens with second argument 0.
     */
    static InspectionActivity tester() {
        return open(login("tester@example.com", "PASSWORD_PLACEHOLDER"), 0);
    }

    // what the media screen's player shows
    static Uri played(MediaSelectActivity media) {
        PlayerView player = media.findViewById(R.id.vvPreview);
        // The player must be visible, or the assertion fails before its media is read.
        assertEquals(View.VISIBLE, player.getVisibility());
        // The URI of the player's current media item; with no item set, this throws
        // NullPointerException.
        return player.getPlayer().getCurrentMediaItem().localConfiguration.uri;
    }

    List<Service> services() {
        // The services of the selected inspection's procedure, in row order, so index n matches
        // row n.
        return AppController.getSelectedInspection().getCustomer().getProcedure().getServices();
    }

    // the inspection's row on the server that the service's upload made
    JsonObject serviceRow(Service service) {
        JsonObject inspection = server.find("inspections", AppController.getSelectedInspection().getId());
        for (JsonElement row : inspection.getAsJsonArray("inspections_services")) {
            // Rows are matched by comparing their "id", read as a string, with the service's
            // inspection id.
            if (str(row.getAsJsonObject(), "id").equals(service.getService_inspection_id())) {
                return row.getAsJsonObject();
            }
        }
        // Fails the test when the inspection has no row for the service.
        throw new AssertionError("No row " + service.getService_inspection_id());
    }

    static byte[] jpeg(int width, int height) throws Exception {
        // The picture is black except one pixel; its width and height are what the width checks
        // see after decoding, such as 8 for jpeg(8, 6).
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0x3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static byte[] download(String url) throws Exception {
        // Reads the whole body at the URL the server gave the upload.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    // the camera app the screen started writes the file at the output the app gave, answers RESULT_OK
    static void camera(Activity screen, String action, byte[] file) throws Exception {
        IntentForResult request = request(screen, action);
        // The app passes its own output URI in EXTRA_OUTPUT; the bytes are written there through
        // the content resolver, as a camera app does.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            out.write(file);
        }
        // No data intent is returned, since the capture is already in the output file.
        answer(screen, request.intent, Activity.RESULT_OK, null);
    }

    // the next start for a result of that action or screen (the starts before it are passed over)
    static IntentForResult request(Activity from, String actionOrScreen) {
        // A one-element array lets the lambda keep the request it matched.
        IntentForResult[] request = new IntentForResult[1];
        // Each poll takes one started activity off the queue, so starts that match neither the
        // action nor the class name are dropped for good.
        waitUntil(() -> (request[0] = shadowOf(from).getNextStartedActivityForResult()) != null
                && (actionOrScreen.equals(request[0].intent.getAction()) || request[0].intent.getComponent() != null
                && actionOrScreen.equals(request[0].intent.getComponent().getClassName())));
        return request[0];
    }

    // the screen comes back to the foreground with the answer to its request
    static void answer(Activity screen, Intent request, int resultCode, Intent data) {
        // The screen is paused and stopped before it receives the result, then restarted, which is
        // the order the system uses when another app returns.
        SYSTEM.callActivityOnPause(screen);
        SYSTEM.callActivityOnStop(screen);
        shadowOf(screen).receiveResult(request, resultCode, data);
        resume(screen);
    }

    static void resume(Activity screen) {
        // Restart, start and resume: the order in which a stopped activity comes back to the
        // foreground.
        SYSTEM.callActivityOnRestart(screen);
        SYSTEM.callActivityOnStart(screen);
        SYSTEM.callActivityOnResume(screen);
    }

    // the screen the caller started (for a result or not), built as the system would
    <T extends Activity> T screen(Activity caller, Class<T> type) {
        // The caller is paused, the new screen is created through resume, and only then is the
        // caller stopped, matching the system's order of switching activities.
        IntentForResult request = request(caller, type.getName());
        SYSTEM.callActivityOnPause(caller);
        ActivityController<T> controller = Robolectric.buildActivity(type, request.intent).setup();
        SYSTEM.callActivityOnStop(caller);
        // Stores the caller, request and controller, which back() needs to return the result and
        // end the screen.
        opened.put(controller.get(), new Object[]{caller, request, controller});
        return controller.get();
    }

    // the screen has finished: its caller gets its result if it asked for one and comes back,
    // then the screen is destroyed
    void back(Activity screen) {
        // Only a screen that called finish is taken back.
        assertTrue(screen.isFinishing());
        Object[] open = opened.get(screen);
        ActivityController<?> controller = (ActivityController<?>) open[2];
        // The finished screen is paused before its caller resumes.
        controller.pause();
        Activity caller = (Activity) open[0];
        IntentForResult request = (IntentForResult) open[1];
        // A plain start records a negative request code, so its caller gets no result.
        if (request.requestCode >= 0) {
            shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        }
        resume(caller);
        // The screen is stopped and destroyed only after its caller is back in the foreground.
        controller.stop().destroy();
    }
}
