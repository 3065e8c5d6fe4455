/*
 * Shows a captured or selected photo, or plays an .mp4 clip, and lets the user mark up the photo
 * with freehand strokes, an eraser and arrows, then saves the merged result. onCreate picks the
 * source from shared AppController state: a local path decoded to a bitmap, a video handed to
 * initializePlayer, or a container's local bitmap or remote URL downloaded into imgPreview.
 * Drawing goes onto a separate transparent bitmap shown in drawView over imgPreview, so the
 * photo's own bitmap is not drawn into while editing. A tool button must be pressed before touches
 * draw, which creates that bitmap and its paint; Save flattens both views into one bitmap, writes
 * it to pictureImagePath and closes the activity.
 */
package cherry.android.com.cherry;

import Models.ImageContainer;

import Networking.DownloadPictureTask;

import Utils.Utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    ImageView imgPreview, drawView, back;
    PlayerView vidPreview;
    ExoPlayer exoPlayer;
    /**
     * Decoded photo for local sources; it stays null when the image comes from a download.
     */
    Bitmap imageBpm;

    RelativeLayout rlVideoPreview, rlImagePreview;
    LinearLayout llEditControls;
    /**
     * Reused for every arrow: reset on each ACTION_DOWN, then filled with the shaft and head on
     * ACTION_UP.
     */
    private final Path mPath = new Path();
    /**
     * Both null until the first arrow touch-down; endPoint follows the finger so ACTION_UP can
     * build the head.
     */
    private PointF startPoint;
    private PointF endPoint;
    /**
     * Last touch position, shared by freehand strokes and the arrow shaft so each MOVE continues
     * from the previous point.
     */
    private float mX;
    private float mY;

    Button bDraw, bErase, bArrow, bClear, bSave;

    /**
     * Overlay drawing state, created together in checkBitmap; canvas stays null until a tool
     * button is first pressed.
     */
    Canvas canvas;
    Bitmap bitmap;
    Paint paint;

    Uri mOutputFileUri;
    String selectedImageURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        imgPreview=findViewById(R.id.imgPreview) ;
        drawView=findViewById(R.id.drawView) ;
        back=findViewById(R.id.back) ;

        vidPreview=findViewById(R.id. vidPreview) ;
        rlVideoPreview=findViewById(R.id. rlVideoPreview) ;

        rlImagePreview=findViewById(R.id.rlImagePreview) ;

        llEditControls=findViewById(R.id.llEditControls) ;

        bDraw=findViewById(R.id.bDraw) ;
        bErase=findViewById(R.id.bErase) ;
        bClear=findViewById(R.id.bClear) ;
        bArrow=findViewById(R.id.bArrow) ;
        bSave=findViewById(R.id.bSave) ;

        if (back != null) {
            back.setOnClickListener(this);
        }

        if(bDraw!=null){
            bDraw.setOnClickListener(this);
        }
        if(bErase!=null){
            bErase.setOnClickListener(this);
        }
        if(bClear!=null){
            bClear.setOnClickListener(this);
        }
        if(bArrow!=null){
            bArrow.setOnClickListener(this);
        }
        if(bSave!=null){
            bSave.setOnClickListener(this);
        }

        llEditControls.setVisibility(View.VISIBLE);

        rlImagePreview.setVisibility(View.VISIBLE);
        rlVideoPreview.setVisibility(View.GONE);

        // A local path takes priority over the container. The extension test is a substring match
        // anywhere in the path, and a path with none of the three extensions shows nothing.
        if(AppController.pictureImagePath!=null){

            if(AppController.pictureImagePath.contains(".jpg") ||
                    AppController.pictureImagePath.contains(".png")
            ){

                imageBpm=Utilities.getBitmap(AppController.pictureImagePath);

                if(imageBpm!=null){
                    Log.e("jake"," setting image as preview");
                }
                imgPreview.setImageBitmap(imageBpm);

            }else if(AppController.pictureImagePath.contains(".mp4")){

                initializePlayer(Uri.parse(AppController.pictureImagePath));

            }

        }
        else{

            if(AppController.getImageContainer()!=null){

                ImageContainer container=AppController.getImageContainer();

                if(container.getPhoto_url()!=null){
                    String[] selectedImageURL = new String[] { container.getPhoto_url() };

                    // Anything after the extension is cut off before downloading, e.g.
                    // "a.jpg?x=1": indexOf gives 1 and substring(0, 5) leaves "a.jpg". A URL with
                    // neither extension is not downloaded.
                    if(selectedImageURL[0].contains(".jpg")){
                        int index;
                        index=selectedImageURL[0].indexOf(".jpg");
                        selectedImageURL[0] = selectedImageURL[0].substring(0, index + 4);
                        new DownloadPictureTask(this, imgPreview).execute(selectedImageURL);
                    }else if(selectedImageURL[0].contains(".png")){
                        int index;
                        index=selectedImageURL[0].indexOf(".png");
                        selectedImageURL[0] = selectedImageURL[0].substring(0, index + 4);
                        new DownloadPictureTask(this, imgPreview).execute(selectedImageURL);
                    }

                }else if(container.getLocal_photo()!=null){

                    imageBpm=container.getLocal_photoBitmap();

                    if(imageBpm!=null){
                        Log.e("jake"," setting image as preview");
                    }

                    imgPreview.setImageBitmap(imageBpm);
                }
            }
        }

    }

    private void initViews(){
    }

    @Override
    protected void onDestroy() {
        // Released before super; exoPlayer is null when the source was an image.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Switches the layout from the image pane to the video pane, whose video takes none of the
     * image's edit controls, before attaching a new player to vidPreview.
     */
    private void initializePlayer(Uri mediaUri) {

        rlVideoPreview.setVisibility(View.VISIBLE);
        rlImagePreview.setVisibility(View.GONE);
        llEditControls.setVisibility(View.GONE);

        exoPlayer = new ExoPlayer.Builder(this).build();
        vidPreview.setPlayer(exoPlayer);

        // Media item
        MediaItem mediaItem = MediaItem.fromUri(mediaUri);

        exoPlayer.setMediaItem(mediaItem);
        // prepare loads the media but playWhenReady keeps its default of false, so playback waits
        // for the PlayerView controls.
        exoPlayer.prepare();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {

        // Every click first re-enables all tools and detaches touch drawing, so only the tool
        // chosen below becomes active and its button is greyed out; back, clear and save leave
        // drawing off until a tool is picked again.
        bDraw.setEnabled(true);
        bErase.setEnabled(true);
        bArrow.setEnabled(true);
        drawView.setOnTouchListener(stopTouch);

        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.bDraw:
                checkBitmap();
                drawView.setOnTouchListener(this);
                paint.setXfermode(null);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(Color.RED);
                paint.setStrokeWidth(15f);
                bDraw.setEnabled(false);
                break;
            case R.id.bErase:
                checkBitmap();
                drawView.setOnTouchListener(this);
                // CLEAR mode makes stroked overlay pixels transparent, so erasing reveals the
                // photo beneath and cannot remove photo pixels.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setColor(Color.TRANSPARENT);
                paint.setStrokeWidth(40f);
                bErase.setEnabled(false);
                break;
            case R.id.bClear:
                // Replaces the overlay with a fresh blank bitmap and a default paint, dropping all
                // strokes and the previous tool's colour and width.
                checkBitmap(true);
                break;
            case R.id.bArrow:
                checkBitmap();
                drawView.setOnTouchListener(this);
                paint.setXfermode(null);
                // MITER keeps the arrow head's corners sharp; the width set here is replaced by
                // one based on arrow length when the arrow is drawn.
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setColor(Color.RED);
                paint.setStrokeWidth(15f);
                bArrow.setEnabled(false);
                break;
            case R.id.bSave:
                saveEdited();
                break;
        }

    }

    private void checkBitmap() {
        checkBitmap(false);
    }

    /**
     * Builds the overlay at drawView's current size, so drawView must already be laid out with
     * non-zero width and height or createBitmap throws. Callers set colour, width and xfermode
     * afterwards, since a new Paint carries only the style, cap and smoothing set here.
     */
    private void checkBitmap(boolean newBitmap) {
        if (canvas == null || newBitmap) {
            canvas = new Canvas();
            bitmap = Bitmap.createBitmap(drawView.getWidth(), drawView.getHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setAntiAlias(true);
            paint.setDither(true);
            drawView.setImageBitmap(bitmap);
        }
    }

    private void saveEdited(){

        Bitmap bitmap= mergeBitmaps();
        saveBitmapToFile(bitmap);

        finish();

    }

    /**
     * Renders each view as it looks on screen, then stacks them: the photo view as the base and
     * the overlay on top at the origin. The result takes the photo view's size; setting the
     * overlay drawable as drawView's background makes getBitmapFromView paint the strokes in its
     * background step too.
     */
    private Bitmap mergeBitmaps() {

        drawView.setBackground(drawView.getDrawable());
        Bitmap drawBitmap = getBitmapFromView(drawView);
        Bitmap previewBitmap = getBitmapFromView(imgPreview);

        Bitmap merged = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), previewBitmap.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(previewBitmap, new Matrix(), null);
        canvas.drawBitmap(drawBitmap, 0, 0, null);
        return merged;

    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; the background is drawn
     * first, and view.draw then paints the background again along with the view's content.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }

        view.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Arrow mode is signalled only by bArrow being disabled, which onClick does for the arrow
        // tool; otherwise touches draw or erase depending on the paint's xfermode.
        if (!bArrow.isEnabled()) {
            arrowDraw(motionEvent);
        } else {
            touchDraw(motionEvent);
        }
        // Returning true consumes the gesture so MOVE and UP events keep arriving.
        return true;
    }

    private void touchDraw(MotionEvent motionEvent) {
        int[] location = new int[2];
        drawView.getLocationOnScreen(location);
        float touchX = motionEvent.getX();
        float touchY = motionEvent.getY();

        int eventAction = motionEvent.getAction();

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
                drawPoint(touchX, touchY);
                drawView.invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                drawLine(touchX, touchY);
                drawView.invalidate();
                break;

            default:
                break;
        }

        canvas.drawPoint(touchX, touchY, paint);
        drawView.invalidate();
    }

    /**
     * DOWN records the start point (the end point too, until a MOVE), MOVE tracks the latest end
     * point, and UP draws the shaft and the head in one path.
     */
    private void arrowDraw(MotionEvent event){
        final float x = event.getX();
        final float y = event.getY();
        float dx;
        float dy;
        float aPx;
        float aPy;
        float bPx;
        float bPy;
        double hypotenuse;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.reset();
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                startPoint = new PointF(event.getX(), event.getY());
                endPoint = new PointF(event.getX(), event.getY());
                drawView.invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                dx = Math.abs(x - mX);
                System.out.println("action move");
                dy = Math.abs(y - mY);
                mX = x;
                mY = y;
                endPoint.x = event.getX();
                endPoint.y = event.getY();
                drawView.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The shaft runs from the touch-down point to the last MOVE position; with no MOVE
                // the arrow collapses to a point.
                mPath.lineTo(mX, mY);
                // The head is built from the shaft vector: a and c lie 90% along it, pushed 10% of
                // its length to each side, and b is the tip. E.g. start (0,0), end (100,0) gives
                // dx=100, dy=0, a=(90,-10), b=(100,0), c=(90,10).
                dx = endPoint.x - startPoint.x;
                dy = endPoint.y - startPoint.y;
                aPx = startPoint.x + (0.9f * dx + 0.1f * dy);
                aPy = startPoint.y + (0.9f * dy - 0.1f * dx);
                bPx = endPoint.x;
                bPy = endPoint.y;
                float cPx = startPoint.x + (0.9f * dx - 0.1f * dy);
                float cPy = startPoint.y + (0.9f * dy + 0.1f * dx);
                mPath.moveTo(aPx, aPy);
                mPath.lineTo(bPx, bPy);
                mPath.lineTo(cPx, cPy);
                mPath.lineTo(aPx, aPy);
                mPath.lineTo(bPx, bPy);
                //Determine size of arrow:
                hypotenuse = Math.sqrt(
                        Math.pow(endPoint.x - startPoint.x, 2) +
                                Math.pow(endPoint.y - startPoint.y, 2));
                // Width scales with arrow length, e.g. a 100 px arrow gives about 6.7 px; a
                // zero-length arrow gets width 0, which Paint treats as a hairline.
                paint.setStrokeWidth((float) (hypotenuse / 15.0));
                //Now changing stroke width prior to drawPath():
                canvas.drawPath(mPath, paint);
                endPoint.x = event.getX();
                endPoint.y = event.getY();
                drawView.invalidate();
                // Each arrow is one gesture: the tool is turned off again, so the next arrow needs
                // another press of bArrow.
                bArrow.setEnabled(true);
                drawView.setOnTouchListener(stopTouch);
                break;
        }
    }

    /**
     * Returns false so events are not consumed; attached whenever drawing is switched off.
     */
    public final View.OnTouchListener stopTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };
    private void drawPoint(float touchX, float touchY) {
        canvas.drawPoint(touchX, touchY, paint);
        mX = touchX;
        mY = touchY;
    }

    /**
     * Joining from the last point keeps fast moves continuous instead of leaving gaps between
     * sampled touch points.
     */
    private void drawLine(float touchX, float touchY) {
        canvas.drawLine(mX, mY, touchX, touchY, paint);
        mX = touchX;
        mY = touchY;
    }

    private File saveBitmapToFile(Bitmap bitmap){

        // Remote images have no local path, so a timestamped name in the external cache dir is
        // built and written back to the shared AppController field. A local source is overwritten
        // in place.
        if(AppController.pictureImagePath==null){
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = timeStamp + ".jpg";
            AppController.pictureImagePath=getExternalCacheDir().getAbsolutePath()+ "/" + imageFileName;
        }

        File file=new File(AppController.pictureImagePath);

        try {
            if(file.exists()) file.delete();
            file.createNewFile();

            //Convert bitmap to byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Encoded as PNG, which keeps alpha; the quality argument does not apply to that
            // format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);

            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return file;

    }

}
