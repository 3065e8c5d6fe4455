package cherry.android.com.cherry;

import static Adapters.ProcedureServicesAdapter.LIBRARY_REQUEST;
import static Adapters.ProcedureServicesAdapter.PICTURE_REQUEST;
import static Adapters.ProcedureServicesAdapter.REQUEST_TYPE;
import static Adapters.ProcedureServicesAdapter.VIDEO_REQUEST;

import Models.ImageContainer;

import Networking.DownloadPictureTask;

import Utils.Utilities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Lets the user take a photo, record a video or pick either from the library, then shows a
 * preview. On Save it returns the last stored result with a REQUEST_TYPE extra. The media path
 * is shared through AppController.pictureImagePath. Request codes: PICTURE_REQUEST photo,
 * LIBRARY_REQUEST library or trimmer, VIDEO_REQUEST video.
 */
public class MediaSelectActivity extends AppCompatActivity implements View.OnClickListener {

    //last activity result
    private Intent _data;
    /**
     * This holds the remapped code (PICTURE_REQUEST or VIDEO_REQUEST for library picks), not
     * always the code the result arrived with.
     */
    private int _requestCode;
    private int _resultCode;

    //UI variables
    Button bSave, bCancel, bEdit;
    ImageButton ibLibrary, ibPhoto, ibVideo;
    TextView tvVideo;
    ImageView imgPreview;
    PlayerView vidPreview;
    ExoPlayer exoPlayer;
    private String path;
    Bitmap imageBpm;

    Boolean allowVideo = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_select);
        initViews();

        if(this.getIntent().hasExtra("allowVideo")){
            allowVideo = this.getIntent().getBooleanExtra("allowVideo", true);
        }

        if(allowVideo){
            ibVideo.setVisibility(View.VISIBLE);
            tvVideo.setVisibility(View.VISIBLE);
        }else{
            ibVideo.setVisibility(View.GONE);
            tvVideo.setVisibility(View.GONE);
        }

    }

    private void initViews(){
        //buttons
        ibLibrary = findViewById(R.id.ibLibrary);
        ibPhoto = findViewById(R.id.ibPhoto);
        ibVideo = findViewById(R.id.ibVideo);
        tvVideo = findViewById(R.id.tvVideo);
        bSave = findViewById(R.id.bSave);
        bCancel = findViewById(R.id.bCancel);
        bEdit = findViewById(R.id.bEdit);

        //UI variables
        imgPreview = findViewById(R.id.ivPreview);
        vidPreview = findViewById(R.id.vvPreview);

        ibLibrary.setOnClickListener(this);
        ibPhoto.setOnClickListener(this);
        ibVideo.setOnClickListener(this);
        bSave.setOnClickListener(this);
        bCancel.setOnClickListener(this);
        bEdit.setOnClickListener(this);

        imgPreview.setVisibility(View.GONE);
        vidPreview.setVisibility(View.GONE);
        bEdit.setVisibility(View.INVISIBLE);

        // Called last, so the container's media is shown in previews that were hidden just above.
        checkContainer();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ibLibrary:
                getMedia();
                break;
            case R.id.ibPhoto:
                takePicture();
                break;
            case R.id.ibVideo:
                getVideo();
                break;
            case R.id.bSave:
                // With no stored result, the activity finishes without setResult, so the caller
                // gets the default cancelled result.
                if(_data!=null) {
                    _data.putExtra(REQUEST_TYPE, _requestCode);
                    setResult(_resultCode, _data);
                }
                finish();
                break;
            case R.id.bCancel:
                finish();
                break;
            case R.id.bEdit:
                startActivity(new Intent(MediaSelectActivity.this, PreviewActivity.class));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppController.pictureImagePath!=null) {
            // Reloads the picture from the shared path on each resume, such as when returning from
            // PreviewActivity. Video paths are not reloaded here.
            if(!AppController.pictureImagePath.contains(".mp4")) {                
                loadPicture(Utilities.getBitmap(AppController.pictureImagePath));
            }

            // If a path exists but no result has been recorded yet, a photo result
            // (PICTURE_REQUEST, RESULT_OK) is recorded so Save still returns something.
            if (_data == null) {
                _data = new Intent();
                _requestCode = PICTURE_REQUEST;
                _resultCode = RESULT_OK;
            }
        }
    }

    //Listen for results from camera, library and trimmer
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int tempRequest = requestCode;
        // A null Intent is replaced by an empty one so the REQUEST_TYPE extra can always be added
        // on Save. Because of this, the data null checks below always pass.
        if(data==null) data = new Intent();
        // The existing player is prepared again so the preview keeps its video.
        if(resultCode== RESULT_CANCELED)
        {
            if(exoPlayer!=null && !exoPlayer.isPlaying())
            {
                exoPlayer.prepare();
            }
        }

        //Listen to grab from library
        if(requestCode == LIBRARY_REQUEST && resultCode == RESULT_OK && data!=null){
            Uri selectedUri = data.getData();
            Cursor c = getContentResolver().query(selectedUri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            // Get the cursor
            String filePath = null;
            // If the provider gives no row or no path, the URI's own path is used instead.
            if (c != null && c.moveToFirst()) {
                filePath = c.getString(c.getColumnIndex(MediaStore.Video.Media.DATA));
            }
            if (c != null) c.close();
            if (filePath == null) {
               filePath = selectedUri.getPath();
            }
            boolean photo;
            // This is the text after the last dot; for example "/x/clip.MP4" gives "MP4". With no
            // dot, the whole path is used. Only "jpg" counts as a photo, so other image extensions
            // match neither branch.
            String file_type = filePath.substring(filePath.lastIndexOf(".")+1);
            photo = file_type.equalsIgnoreCase("jpg");

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaStorageDir = getExternalCacheDir();
            if(photo) {
                String imageName= timeStamp + ".jpg";
                // From here on, the shared path points to a timestamp-named file in the external
                // cache, not to the picked file.
                AppController.pictureImagePath = mediaStorageDir.getAbsolutePath()  + "/" + imageName;
                Utilities.savefile(filePath, AppController.pictureImagePath);

                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // This first pass only fills outWidth and outHeight; no bitmap is returned.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(AppController.pictureImagePath, bmOptions);
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

                int photoW = bmOptions.outWidth;
                int photoH = bmOptions.outHeight;
                int targetW = imgPreview.getWidth();
                int targetH = imgPreview.getHeight();
                // The preview has no size until it has been laid out
                int scaleFactor = (targetW > 0 && targetH > 0) ? Math.min(photoW / targetW, photoH / targetH) : 1;
                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;

                loadPicture(BitmapFactory.decodeFile(AppController.pictureImagePath, bmOptions));
                // Remapped to PICTURE_REQUEST so the EXIF rotation step below also runs on library
                // photos.
                tempRequest = PICTURE_REQUEST;
            }else if(file_type.equalsIgnoreCase("mp4")){
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                metaRetriever.setDataSource(this, selectedUri);
                String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long videoduration = Long.parseLong(duration);
                try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); } // throws since API 29

                // The duration is in milliseconds, so 15000 matches the 15-second limit given to
                // the camera in getVideo. Longer clips go to the trimmer, whose result comes back
                // here as request LIBRARY_REQUEST.
                if(videoduration<=15000) {
                    String videoName = timeStamp + ".mp4";
                    AppController.pictureImagePath = mediaStorageDir.getAbsolutePath() + "/" + videoName;
                    Utilities.savefile(filePath, AppController.pictureImagePath);
                    loadVideo(Uri.fromFile(new File(AppController.pictureImagePath)));
                    // Remapped to VIDEO_REQUEST so the stored result reports a video.
                    tempRequest = VIDEO_REQUEST;
                }else{
                    trimVideo(filePath);
                }
            }
        }

        // This handles camera photos and jpg library picks.
        if(tempRequest == PICTURE_REQUEST && resultCode == RESULT_OK){
            //check if file exists
            File photo_file = new File(AppController.pictureImagePath);
            if (photo_file.exists())
            {
                //Decode the picture with its EXIF rotation applied
                Bitmap bitmap = getPictureRotateFixed(AppController.pictureImagePath, this);

                //now overwrite old image with fixed image
                try (FileOutputStream out = new FileOutputStream(photo_file)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                loadPicture(bitmap);
            }

        } else if(tempRequest == VIDEO_REQUEST && resultCode == RESULT_OK){
            File video_file = new File(AppController.pictureImagePath);
            if (video_file.exists())
            {
                loadVideo(Uri.fromFile(video_file));
            }
         }
        // Every result, cancelled ones included, replaces the stored one, so Save returns the
        // latest.
        _requestCode = tempRequest;
        _resultCode = resultCode;
        _data = data;
    }

    private void takePicture(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageName= timeStamp + ".jpg";
            File mediaStorageDir = getExternalCacheDir();
            // The path is set before launch so onActivityResult and onResume can find the camera's
            // output file.
            AppController.pictureImagePath = mediaStorageDir.getAbsolutePath() + "/" + imageName;
            File photo_file = new File(AppController.pictureImagePath);

            // The authority must match the FileProvider declared in the manifest, or getUriForFile
            // throws.
            Uri p_uri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider",
                    photo_file);

            intent.putExtra(MediaStore.EXTRA_OUTPUT,p_uri);

            //Now lets start this activity and let it tell us if we got back a photo or not
            this.startActivityForResult(intent, PICTURE_REQUEST);

        }else{
            Toast.makeText(this, "Camera error", Toast.LENGTH_LONG).show();
        }

        /* END TAKE PICTURE */
    }


    private void getMedia() {
        /* PICK FROM LIBRARY */
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/* video/*");

        if (intent.resolveActivity(getPackageManager()) != null) {
            this.startActivityForResult(intent, LIBRARY_REQUEST);
        }else{
            Toast.makeText(this, "library error", Toast.LENGTH_LONG).show();
        }
    }

    private void getVideo() {

        /* TAKE VIDEO */

        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the video should go
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String videoName = timeStamp + ".mp4";
            File mediaStorageDir = getExternalCacheDir();
            AppController.pictureImagePath = mediaStorageDir.getAbsolutePath() + "/" + videoName;
            File video_file = new File(AppController.pictureImagePath);

            Uri p_uri = FileProvider.getUriForFile(this,
                    getApplicationContext().getPackageName() + ".provider",
                    video_file);

            // This is in seconds and matches the 15000 ms check applied to library videos.
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 15);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0 = Low Quality, 1 = High Quality
            intent.putExtra(MediaStore.EXTRA_OUTPUT, p_uri);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);

            //Now lets start this activity and let it tell us if we got back a video or not
            this.startActivityForResult(intent, VIDEO_REQUEST);
        } else {
            Toast.makeText(this, "Camera error", Toast.LENGTH_LONG).show();
        }
        /* END TAKE VIDEO */
    }

    /**
     * This uses request LIBRARY_REQUEST, so the trimmer's result goes through the library branch
     * and its data must carry the trimmed file's URI.
     */
    public void trimVideo(String path){
        Intent trimmer = new Intent(this,TrimmerActivity.class);
        trimmer.putExtra(TrimmerActivity.EXTRA_VIDEO_PATH,path);
        startActivityForResult(trimmer,LIBRARY_REQUEST);

    }

    // Loads a video into the preview player
    private void loadVideo(Uri videoUri){
        showVideoViews();
        // One player is built and reused; later calls only swap the media item.
        if(exoPlayer == null){
            exoPlayer = new ExoPlayer.Builder(this).build();
            vidPreview.setPlayer(exoPlayer);
        }
        MediaItem mediaItem = MediaItem.fromUri(videoUri);
        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

    }
    private void loadPicture(Bitmap bitmap){
        showPictureViews();

        if(bitmap!=null) {
            imgPreview.setImageBitmap(bitmap);
        }
    }

    /**
     * Decodes the picture at full size and returns a copy rotated by its EXIF orientation. Other
     * orientation values get an identity matrix. When the EXIF data cannot be read, it returns the
     * picture as decoded, after a toast.
     */
    public static Bitmap getPictureRotateFixed(String picturePath, Context context){

        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(picturePath, new BitmapFactory.Options());
            ExifInterface exif = new ExifInterface(picturePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Log.d("EXIF", "Exif: " + orientation);
            Matrix matrix = new Matrix();

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            return bitmap;

        } catch (IOException e) {
            Toast.makeText(context, "Error fixing up the picure rotate", Toast.LENGTH_LONG ).show();
        }
        return bitmap;

    }

    @Override
    public void onDestroy() {
        // Clears the shared state so the next launch does not preview this media.
        AppController.setImageContainer(null);
        AppController.pictureImagePath = null;
        if (exoPlayer != null) {
            exoPlayer.release();
        }

        super.onDestroy();
    }

    /**
     * Preview source priority: remote URL first, then local photo, then local video.
     */
    private void checkContainer(){
        ImageContainer imgCont = AppController.getImageContainer();
        if(imgCont!=null){
            // check if the media has a remote url
            if (imgCont.getPhoto_url() != null) {
                String fileName = imgCont.getPhoto_url();
                String[] url = {fileName};


                // ".jpg" is tested first, so a URL containing both ".jpg" and ".png" goes to this
                // branch.
                if (url[0].contains(".jpg")) {
                    int position = url[0].indexOf(".jpg");
                    url[0] = url[0].substring(0, position + 4);
                    showPictureViews();
                    new DownloadPictureTask(this, imgPreview).execute(url);


                } else if(url[0].contains(".png")) {
                    // Cuts the URL just after the extension; for example "a/b.png?s=1" becomes
                    // "a/b.png".
                    int position = url[0].indexOf(".png");
                    url[0] = url[0].substring(0, position + 4);
                    showPictureViews();
                    new DownloadPictureTask(this, imgPreview).execute(url);

                }else if (url[0].contains(".mp4")){
                    int position = url[0].indexOf(".mp4");
                    fileName = url[0].substring(0, position + 4);
                    loadVideo(Uri.parse(fileName));
                }
            } else if (imgCont.getLocal_photo() != null) {
                imageBpm = imgCont.getLocal_photoBitmap();
                if(imageBpm!=null){Log.e("jake", " setting image as preview");}
                loadPicture(imageBpm);
            }else if(imgCont.getLocal_video()!=null){
                loadVideo(imgCont.getLocal_videoURI());
            }
        }
    }

    private void showVideoViews(){
        vidPreview.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.GONE);
        bEdit.setVisibility(View.INVISIBLE);
    }
    private void showPictureViews(){
        bEdit.setVisibility(View.VISIBLE);
        imgPreview.setVisibility(View.VISIBLE);
        vidPreview.setVisibility(View.GONE);
    }
}
