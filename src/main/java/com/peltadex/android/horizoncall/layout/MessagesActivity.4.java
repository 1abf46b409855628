package com.peltadex.android.horizoncall.layout;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.peltadex.android.horizoncall.AppStrings;
import com.peltadex.android.horizoncall.Preference;
import com.peltadex.android.horizoncall.Preferences;
import com.peltadex.android.horizoncall.R;
import com.peltadex.android.horizoncall.Session;
import com.peltadex.android.horizoncall.asynctaskmessaging.DataMessageUploaderMessaging;
import com.peltadex.android.horizoncall.messaging.DbMessage;
import com.peltadex.android.horizoncall.support.AbbeyContactFilter;
import com.peltadex.android.horizoncall.support.Convert;
import com.peltadex.android.horizoncall.support.EditTextWithDelete;
import com.peltadex.android.horizoncall.uploader.DataMessageUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * Conversation screen for one contact: it takes picture, video, file and location attachments and
 * writes each outgoing message to the database before its upload starts.
 */
public class MessagesActivity extends Activity implements
                                              LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener, GestureOverlayView.OnGestureListener {

    private static final        String  logTag                  = MessagesActivity.class.getName();


    /**
     * Static, so it always refers to the most recently created instance. The views and texts below
     * are shared by every instance in the same way.
     */
    protected static            MessagesActivity activity;
    protected static            ImageView        imageViewBackground;
    protected static            String           Text_Units;
    protected static            String           Text_Delete_Message;
    protected static            String           Text_Delete;
    protected static            String           Text_Cancel;
    protected static            String           Text_Forward;
    protected static            String           Text_No_Reply;
    protected static            String           Text_Copy_Text;
    protected static            String           Text_Video;
    protected static            String           Text_Image;
    protected static            String           Error_Not_Found;
    protected static            String           Text_Select_File;
    protected static            String           Text_Send_Credit_To;
    protected static            String           Text_Turn_Loudspeaker_On;
    protected static            String           Text_Turn_Loudspeaker_Off;
    protected                   GestureDetector  gestureDector;
    protected static            int              ColourWhite;
    protected static            int              ColourLightBlue;
    protected static            int              ColourLightGrey;
    protected static            int              ColourBlue;
    protected static            int              ColourBlack;
    protected static            int              ColourStatusGreen;
    protected static            int              ColourStatusGreenDark;
    protected static            int              ColourStatusGrey;
    protected static            int              ColourStatusGreyDark;


    protected static            EditTextWithDelete  editTextMessage;
    protected static            EditText            editTextFilterContact;
    protected static            AbbeyContactFilter  abbeyContactFilter;
    protected static            String              ContactUserext       = null;
    protected static            ImageView           imageViewSendPicture;
    protected static            ImageView           imageViewSendVideo;
    protected static            TextView            textViewSendAttachment;

    /**
     * These defaults hold only until onCreate replaces them with localized text.
     */
    protected static            String MENU_ITEM_ADD_TO_CONTACTS = "AddtoContacts";
    protected static            String MENU_ITEM_CLEAR_MESSAGES = "ClearMessages";

    String                      newImageSaveFileName        = null;



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The contact is held in a static field and can be null when the activity comes back from
        // another app. It is then read from preferences. If neither has a value, the result is
        // dropped before resultCode is checked, so a cancelled result shows the error too.
        if (ContactUserext == null) {
            String userext = Preferences.getString(Preference.ContactUserext);

            if (userext == null) {
                MainActivity.ShowMessageError(this, Error_Not_Found);
                return;
            }
            else {
                ContactUserext = userext;
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            editTextMessage.setBackgroundColor(ColourWhite);

            // Take location
            if (requestCode == 11003) {
                editTextMessage.setText("LOCA");
            }
            // Capture image
            else if (requestCode == 11001) {

                // The camera saved to the file named in newImageSaveFileName. onCreate restores
                // that name from saved state, so it is still known if the activity was recreated
                // while the camera was open.
                if (newImageSaveFileName == null) {
                    Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
                    return;
                }

                AddPictureToGallery(newImageSaveFileName);
            }
            // Select image
            else if (requestCode == 11002) {

                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String fileManagerString = selectedImageUri.getPath();
                    // Resolve the path in order: content resolver lookup, then the raw URI path,
                    // then on KitKat and later the media store path, which wins whenever it is
                    // found.
                    String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);

                    if (selectedImagePath == null)
                        selectedImagePath = fileManagerString;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)  {
                        String kitKatImagePath = GetKitKatPathFromURI(selectedImageUri);

                        if (kitKatImagePath != null)
                            selectedImagePath = kitKatImagePath;
                    }

                    Bitmap bitmap = DataMessageUploader.DecodeBitmap(selectedImagePath, 220);

                    SetUploadPicture(bitmap, selectedImagePath);
                }
            }
            // Capture video
            else if (requestCode == 11004) {
                if (data != null) {
                    Uri vid = data.getData();
                    String videoPath = Convert.GetFilePathFromURI(this, vid);

                    SetUploadVideo(videoPath);
                }
                else {
                    Toast.makeText(this, AppStrings.Error_Error, Toast.LENGTH_SHORT).show();
                }
            }
            // Select video
            else if (requestCode == 11005) {
                Uri selectedVideoUri = data.getData();
                String fileManagerString = selectedVideoUri.getPath();
                String videoPath = Convert.GetFilePathFromURI(this, selectedVideoUri);

                if (videoPath == null)
                    videoPath = fileManagerString;

                SetUploadVideo(videoPath);
            }
            // Select file
            else if (requestCode == 11006) {
                if (data != null) {
                    Uri file = data.getData();
                    String filePath = Convert.GetFilePathFromURI(this, file);

                    Session.logMessage(logTag, "FilePath: " + filePath);

                    if (filePath != null) {
                        SetUploadFile(filePath);
                    }
                    else {
                        String alternateFilePath = data.getData().getPath();
                        Session.logMessage(logTag, "AlternateFilePath: " + alternateFilePath);

                        if (alternateFilePath != null) {
                            SetUploadFile(alternateFilePath);
                        }
                        else {
                            Session.logMessage(logTag, "Bad filepath.");
                            Toast.makeText(this,  "Invalid File Name", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, AppStrings.Error_Error + 1, Toast.LENGTH_SHORT).show();
                }
            }
            // Select conversation background
            else if (requestCode == 11007) {
                if (data != null) {
                    Uri selectedImageUri = data.getData();
                    String fileManagerString = selectedImageUri.getPath();
                    String selectedImagePath = Convert.GetFilePathFromURI(this, selectedImageUri);

                    if (selectedImagePath == null)
                        selectedImagePath = fileManagerString;

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)  {
                        String kitKatImagePath = GetKitKatPathFromURI(selectedImageUri);

                        if (kitKatImagePath != null)
                            selectedImagePath = kitKatImagePath;
                    }

                    // The background is stored as a style for this contact only, keyed
                    // "ConversationBackground".
                    Session.AddStyle(ContactUserext, "ConversationBackground", selectedImagePath);
                }
            }
        }
    }



    public void AddPictureToGallery(String filename) {

        final String filePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM) + "/" + filename;

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        // Ask the media scanner to index the new photo so it shows in the gallery.
        this.sendBroadcast(mediaScanIntent);

        // Check the size before decoding, because the file is later read whole for upload.
        if (!CheckArrayFitsInMemory(f.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            Bitmap bitmap = DataMessageUploader.DecodeBitmap(filePath, 180);
            bitmap = CorrectRotatedBitmap(bitmap, filename);
            SetUploadPicture(bitmap, filePath);
        }
    }







    protected Bitmap CorrectRotatedBitmap(Bitmap bitmap, String filename) {

        int rotation = GetImageRotation(filename);

        Session.logMessage("MessagesActivity", "Rotation Value: " + rotation);

        // Only a positive rotation changes anything. The rotated bitmap overwrites the DCIM file
        // as a quality 100 JPEG, so the file that is later uploaded has the same orientation as
        // the preview. If the write fails, only a log entry is made and the rotated bitmap is
        // still returned.
        if (rotation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            final String filePath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM) + "/" + filename;

            try {
                FileOutputStream out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception ex) {
                Session.logMessage(logTag, "Saving Bitmap Error", ex);
            }
        }

        return bitmap;
    }


    @TargetApi(19)
    public String GetKitKatPathFromURI(Uri uri) {
        String result = null;

        try {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array
            String id = wholeID.split(":")[1];

            String[] column = { MediaStore.Images.Media.DATA };

            // where id is equal to
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                result = cursor.getString(columnIndex);
                cursor.close();
                return result;
            }
            else {
                return null;
            }
        }
        catch (Exception ex) {
            // Callers treat null as "no media store path" and keep their earlier path, so this
            // must not throw.
            return null;
        }
    }


    @SuppressLint("NewApi")
    protected void ApplyBackground(String filePath) {

        if(Build.VERSION.SDK_INT < 13) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        else {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
        }

        File source = new File(filePath);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, "Out of Memory");
            return;
        }

        int scale = 1;
        BitmapFactory.Options options;

        options = new BitmapFactory.Options();
        // First pass reads only the image bounds into options, so the full bitmap is not allocated
        // just to learn its size.
        options.inJustDecodeBounds = true;

        try {
            BitmapFactory.decodeStream(new FileInputStream(filePath), null, options);
        }
        catch (FileNotFoundException fnf) {
            return;
        }

        // Halve the sample size while both halved sides stay at least 320 pixels, so inSampleSize
        // is always a power of two. For 1600x1200, scale 1 gives 800x600 and scale 2 gives
        // 400x300, so the loop stops at scale 2 and the decode yields about 800x600.
        while (options.outWidth / scale / 2 >= 320 && options.outHeight / scale / 2 >= 320) {
            scale *= 2;
        }

        int imageWidth = options.outWidth / scale;
        int imageHeight = options.outHeight / scale;

        // Fresh options for the real decode, because inJustDecodeBounds from the first pass would
        // make decodeFile return no pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.outWidth = imageWidth;
        options.outHeight = imageHeight;

        Bitmap bitmap;

        bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);

        if (bitmap != null)
            imageViewBackground.setImageBitmap(bitmap);
    }


    /********************************
     *  Upload Picture/Video/File   *
     ********************************/

    protected void SetUploadPicture(Bitmap bitmap, String path) {

        File source = new File(path);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            imageViewSendPicture.setVisibility(View.VISIBLE);
            imageViewSendPicture.setImageBitmap(bitmap);
            // The tag holds the pending upload path. UploadPicture reads it, and a null tag means
            // nothing is pending.
            imageViewSendPicture.setTag(path);

            SetButtonIcon();
        }
    }

    protected void SetUploadVideo(String path) {
        File source = new File(path);

        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
        }
        else {
            Bitmap videoPreview = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            // The thumbnail is forced to 240x240 without keeping its aspect ratio and without
            // filtering.
            imageViewSendVideo.setImageBitmap(Bitmap.createScaledBitmap(videoPreview, 240, 240, false));
            imageViewSendVideo.setVisibility(View.VISIBLE);
            imageViewSendVideo.setTag(path);

            SetButtonIcon();
        }
    }

    /**
     * No size check happens here, unlike pictures and videos. The limit is checked in UploadFile
     * when the file is sent.
     */
    protected void SetUploadFile(String filePath) {
        File source = new File(filePath);

        textViewSendAttachment.setTag(filePath);
        textViewSendAttachment.setVisibility(View.VISIBLE);
        textViewSendAttachment.setText(source.getName());

        SetButtonIcon();
    }

    protected void UploadGPSMessage(double gpsX, double gpsY, int zoom, String description, boolean sendNow) {

        Calendar calendar = Calendar.getInstance();
        String gmtTime    = Convert.GetGMTString(calendar);

        byte   messageType = 19;
        String messageText = description;
        // Coordinates are joined with semicolons. For gpsX 51.5, gpsY -0.12 and zoom 15 this gives
        // "51.5;-0.12;15".
        String path        = gpsX + ";" + gpsY + ";" + zoom;


        // Sending now writes the row with status 5 and starts the uploader. Otherwise the row is
        // written with status 4 and is only stored.
        if (sendNow) {
            DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                    messageText, messageType, gmtTime, 5,
                    true, path, "");

            long rowid = Session.WriteMessageToDb(dbMessage);

            DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
            dataMessageUploaderMessaging.Execute();
        }
        else {
            DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                    messageText, messageType, gmtTime, 4,
                    true, path, "");

            Session.WriteMessageToDb(dbMessage);
        }

        HideKeyboard();
        UpdateScreen();
    }

    protected void UploadPicture() {

        if (imageViewSendPicture == null || imageViewSendPicture.getTag() == null)
            return;

        String path = (String)imageViewSendPicture.getTag();
        // Type is chosen from the text after the last dot, compared ignoring case: .jpg and .jpeg
        // give 3, .png gives 4, .mp4 gives 5, and anything else is refused.
        String imgExtension = path.substring(path.lastIndexOf('.'));

        String  messageText = "";
        byte    messageType = 0;

        if (imgExtension.equalsIgnoreCase(".jpg") ||
                imgExtension.equalsIgnoreCase(".jpeg")) {
            messageType = 3;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        }
        else if (imgExtension.equalsIgnoreCase(".png")) {
            messageType = 4;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_IMAGE);
        }
        else if (imgExtension.equalsIgnoreCase(".mp4")) {
            messageType = 5;
            messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);
        }
        else {
            MainActivity.ShowMessageError(this, AppStrings.Error_Not_Allowed);
            return;
        }

        Calendar calendar = Calendar.getInstance();
        String gmtTime    = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        // The row is written first so the uploader gets its row id.
        long rowid = Session.WriteMessageToDb(dbMessage);

        UpdateScreen();
        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        // Clearing the tag makes a repeated call return at the guard instead of sending the same
        // picture twice.
        ClearUploadImage();
    }

    protected void UploadVideo() {

        if (imageViewSendVideo == null || imageViewSendVideo.getTag() == null)
            return;

        String path = (String) imageViewSendVideo.getTag();
        byte messageType = 5;
        String messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_VIDEO);

        Calendar calendar = Calendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        long rowid = Session.WriteMessageToDb(dbMessage);

        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        UpdateScreen();

        // Clearing the tag makes a repeated call return at the guard instead of sending the same
        // video twice.
        ClearUploadVideo();
    }

    protected void UploadFile() {

        if (textViewSendAttachment == null || textViewSendAttachment.getTag() == null)
            return;

        String path = (String) textViewSendAttachment.getTag();

        File source = new File(path);

        // This is the only size check for attachments, because SetUploadFile accepts any path.
        if (!CheckArrayFitsInMemory(source.length())) {
            MainActivity.ShowMessageError(this, AppStrings.Error_Exceeded_Max_Upload_File_Size);
            return;
        }

        byte messageType = 9;
        String messageText = Convert.EncloseInSquareBrackets(AppStrings.TEXT_FILE);

        Calendar calendar = Calendar.getInstance();
        String gmtTime = Convert.GetGMTString(calendar);

        DbMessage dbMessage = new DbMessage(ContactUserext, 1,
                messageText, messageType, gmtTime, 5,
                true, path, "");

        long rowid = Session.WriteMessageToDb(dbMessage);

        DataMessageUploaderMessaging dataMessageUploaderMessaging = new DataMessageUploaderMessaging(this, rowid, dbMessage);
        dataMessageUploaderMessaging.Execute();

        // Clearing the tag makes a repeated call return at the guard instead of sending the same
        // file twice.
        ClearUploadFile();
    }

    protected void ClearUploadImage() {
        imageViewSendPicture.setTag(null);
        imageViewSendPicture.setImageBitmap(null);
        imageViewSendPicture.setVisibility(View.GONE);
    }

    protected void ClearUploadVideo() {
        imageViewSendVideo.setTag(null);
        imageViewSendVideo.setImageBitmap(null);
        imageViewSendVideo.setVisibility(View.GONE);
    }

    protected void ClearUploadFile() {
        textViewSendAttachment.setTag(null);
        textViewSendAttachment.setText("");
        textViewSendAttachment.setVisibility(View.GONE);
    }



    /**************************
     *   Layout management    *
     **************************/



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so static users see this instance at once.
        activity = this;

        setContentView(R.layout.messaging);
        View rootView = findViewById(android.R.id.content);

        CreateView(rootView);

        // Every callback returns false, so the detector never consumes a touch.
        gestureDector = new GestureDetector( this, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent event1, MotionEvent event2,
                                   float velocityX, float velocityY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                    float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

        });

        // Restore the contact and the pending camera file name that the camera result handler
        // depends on.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("EXTRA_CONTACT_USEREXT")) {
                String userext = savedInstanceState.getString("EXTRA_CONTACT_USEREXT");
                SetContactUserext(userext);
            }

            if (savedInstanceState.containsKey("SAVE_FILENAME")) {
                newImageSaveFileName = savedInstanceState.getString("SAVE_FILENAME");
            }
        }

        // Make volume key change default to call and not music
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        // Texts and colours are read from resources on each create, so they follow the current
        // locale and theme.
        Text_Units = getResources().getString(R.string.Text_Units);
        Text_Delete_Message = getResources().getString(R.string.Text_Message_Options);
        Text_Delete = getResources().getString(R.string.Text_Delete);
        Text_Cancel = getResources().getString(R.string.Text_Cancel);
        Text_Copy_Text = getResources().getString(R.string.Text_Copy_Text);
        Text_Forward = getResources().getString(R.string.Text_Forward);
        Text_No_Reply = getResources().getString(R.string.Text_No_Reply);
        Text_Image = getResources().getString(R.string.Text_Image);
        Text_Video = getResources().getString(R.string.Text_Video);

        Error_Not_Found = getResources().getString(R.string.Error_Not_Found);

        Text_Select_File = getResources().getString(R.string.Text_Select_File);
        Text_Send_Credit_To = getResources().getString(R.string.Text_Send_Credit_To);
        Text_Turn_Loudspeaker_On = getResources().getString(R.string.Text_Turn_Loudspeaker_On);
        Text_Turn_Loudspeaker_Off = getResources().getString(R.string.Text_Turn_Loudspeaker_Off);

        ColourWhite             = getResources().getColor(R.color.White);
        ColourLightBlue         = getResources().getColor(R.color.LightBlue);
        ColourLightGrey         = getResources().getColor(R.color.LightGrey);
        ColourBlue              = getResources().getColor(R.color.SettingHeader);
        ColourBlack             = getResources().getColor(R.color.Black);
        ColourStatusGreen       = getResources().getColor(R.color.StatusGreen);
        ColourStatusGreenDark   = getResources().getColor(R.color.StatusGreenDark);
        ColourStatusGrey        = getResources().getColor(R.color.StatusGrey);
        ColourStatusGreyDark    = getResources().getColor(R.color.StatusGreyDark);

        MENU_ITEM_ADD_TO_CONTACTS   = getResources().getString(R.string.Text_Add_To_Contacts);
        MENU_ITEM_CLEAR_MESSAGES    = getResources().getString(R.string.Text_Delete) + " " +
                getResources().getString(R.string.Text_Messages);

        editTextFilterContact.setTextSize(18);
        editTextFilterContact.setHint(getResources().getString(R.string.Text_Hint_Type_Name_Or_Number));
    }




    /****** Class Specific **********/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press clears the contact filter name before normal key handling.
        abbeyContactFilter.SetContactName("");

        return super.onKeyDown(keyCode, event);
    }



}
