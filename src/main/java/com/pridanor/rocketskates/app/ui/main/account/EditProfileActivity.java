/*
 * Lets the signed-in Parse user edit their profile: weight, height, gender, birth date, photo, two
 * sharing switches and the distance unit. The weight, height, gender and birth-date rows each open
 * a dialog. Its OK button writes the value into AppState.me, the row label and the current
 * ParseUser, then starts a background save. The sharing switches only stage values on parseUser,
 * and the unit radio group only changes LocalUnitMi and AppState.useMile; the save button stores
 * the unit in shared preferences, saves parseUser and closes the screen. A new photo goes from the
 * userRow menu (gallery pick or camera capture into userPhoto) through onActivityResult to
 * beginCrop, which crops into userPicFile, then handleCrop, which shrinks it with compressImage
 * and uploads it as "photo". showProgress and cancelProgress share the one progressDialog field.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.permission.MPermission;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BasePortraitActivity;
import com.pridanor.rocketskates.app.utils.FileUtil;
import com.pridanor.rocketskates.app.utils.Utils;
import com.pridanor.rocketskates.app.utils.rxbus.RxBus;
import com.bumptech.glide.Glide;
import com.danh32.fontify.Switch;
import com.danh32.fontify.TextView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class EditProfileActivity extends BasePortraitActivity {
    private Resources resources;

    private String TAG = EditProfileActivity.class.getSimpleName();
    private Toolbar toolbar;
    private LinearLayout userRow;
    private ImageView userIcon;
    private TextView userNameText, prof_back;
    private RelativeLayout weightRow, heightRow, genderRow, birthDateRow;
    private TextView weightText, heightText, genderText, birthDateText;
    /**
     * The user captured in onCreate. The switch listener and the save button work on this
     * instance, while the dialog handlers fetch ParseUser.getCurrentUser() again each time.
     */
    private ParseUser parseUser;
    private SharedPreferences userPref;
    /**
     * Unit picked on this screen, true for miles. It is seeded from AppState.useMile in initViews,
     * changed by RgListener and written to the "USE_MILE" preference when the save button is
     * tapped.
     */
    private boolean LocalUnitMi = true;
    /**
     * Request code for the camera intent, matched again in onActivityResult to start cropping the
     * captured file.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    private View inputView;
    /**
     * userPhoto receives the camera capture. userPicFile receives the crop output, is overwritten
     * by compressImage and is what gets uploaded.
     */
    private File userPhoto, userPicFile;
    private InputMethodManager imm;
    /**
     * The progress dialog currently tracked, or null after cancelProgress.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a signed-in user the screen closes and returns before any layout or listeners
        // are set up, so nothing below ever runs with a null parseUser.
        if (ParseUser.getCurrentUser() != null) {
            parseUser = ParseUser.getCurrentUser();
        } else {
            Toast.makeText(this, "User IS NONE", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Private preferences file where the save button stores the "USE_MILE" flag.
        userPref = getSharedPreferences("com.pridanor.rocketskates.app.pref.user_pref", Context.MODE_PRIVATE);
        // The camera and the cropper write into these files; a screen recreated meanwhile gets them back.
        if (savedInstanceState != null) {
            userPhoto = (File) savedInstanceState.getSerializable("userPhoto");
            userPicFile = (File) savedInstanceState.getSerializable("userPicFile");
        }
        // Runs after the file fields are restored, so a camera or crop result delivered to a
        // recreated screen still finds its files.
        initViews(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Either field may be null here if no capture or crop has started yet; the Bundle then
        // stores null.
        outState.putSerializable("userPhoto", userPhoto);
        outState.putSerializable("userPicFile", userPicFile);
    }

    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_edit_profile);

        resources = getResources();
        toolbar = findViewById(R.id.edit_profile_tabbar);

        if (null != toolbar) {
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }

        userRow = findViewById(R.id.user_row);
        userIcon = findViewById(R.id.user_icon);
        userNameText = findViewById(R.id.user_name_text);
        weightRow = findViewById(R.id.weight_row);
        weightText = findViewById(R.id.weight_text);
        heightRow = findViewById(R.id.height_row);
        heightText = findViewById(R.id.height_text);
        genderRow = findViewById(R.id.gender_row);
        genderText = findViewById(R.id.gender_image);
        birthDateRow = findViewById(R.id.birth_date_row);
        birthDateText = findViewById(R.id.birth_date_text);

        prof_back = findViewById(R.id.prof_back);
        prof_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Switch sw_location = findViewById(R.id.sw_location);
        Switch sw_email = findViewById(R.id.sw_email);
        sw_location.setOnCheckedChangeListener(OnCheckedlistener);
        sw_email.setOnCheckedChangeListener(OnCheckedlistener);
        // With no AppState.me, location sharing shows off and email sharing shows on. The
        // listeners are attached first, so a setChecked that changes a switch's state also stages
        // that value onto parseUser.
        sw_location.setChecked(AppState.me == null ? false : AppState.me.shareLocation);
        sw_email.setChecked(AppState.me == null ? true : AppState.me.shareEmail == 1);

        RadioGroup rg_unit = findViewById(R.id.rg_unit);
        rg_unit.setOnCheckedChangeListener(RgListener);
        // The buttons are marked with setSelected rather than checked, so RgListener is not
        // triggered here. Child 0 carries the miles state and child 1 the km state, matching
        // RgListener.
        LocalUnitMi = AppState.useMile;
        if (AppState.useMile) {
            rg_unit.getChildAt(0).setSelected(true);
            rg_unit.getChildAt(1).setSelected(false);
        } else {
            rg_unit.getChildAt(0).setSelected(false);
            rg_unit.getChildAt(1).setSelected(true);
        }
        TextView tv_edit_save = findViewById(R.id.tv_edit_save);

        tv_edit_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgress("save");
                // The unit is stored and applied before the Parse save, so it persists even when
                // that save fails.
                userPref.edit().putBoolean("USE_MILE", LocalUnitMi).apply();
                AppState.useMile = LocalUnitMi;

                // This save sends whatever OnCheckedlistener staged on parseUser. AppState.me is
                // rebuilt only on success, a failure is shown, and the screen closes either way.
                parseUser.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        cancelProgress();
                        if (e == null) {
                            AppState.me = new User(parseUser);
                            Log.e(TAG, "done: ");
                        } else {
                            Log.e(TAG, "done: " + e.getMessage());
                            Toast.makeText(EditProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }
        });

        userNameText.setText(AppState.me.userName);
        // Weight is an int in pounds, shown with the pounds label appended, for example 150
        // followed by that label.
        weightText.setText(Integer.toString(AppState.me.weight) + getString(R.string.editprofileactivity_lbs));
        heightText.setText(Utils.heightToStr(AppState.me.height));
        // Gender is stored as a one-letter code, M, F or O. Any other value leaves the label as
        // the layout set it.
        if (AppState.me.gender.equals("M")) {
            genderText.setText(getString(R.string.male));
        } else if (AppState.me.gender.equals("F")) {
            genderText.setText(getString(R.string.female));
        } else if (AppState.me.gender.equals("O")) {
            genderText.setText(getString(R.string.other));
        }
        birthDateText.setText(Utils.dateToString(AppState.me.dob));
        // url gets a value only when the current user has a "photo" ParseFile; Glide shows the
        // placeholder while loading and skips the fade-in.
        String url = "";

        if (ParseUser.getCurrentUser().getParseFile("photo") != null)
            url = ParseUser.getCurrentUser().getParseFile("photo").getUrl();
        Glide.with(this)
                .load(url)
                .dontAnimate()
                .placeholder(R.drawable.alien_200)
                .into(userIcon);

        weightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is pre-filled with the current weight. Only the positive button
                // applies a change.
                final MyDialog myDialog = new MyDialog(EditProfileActivity.this, R.style.MyAlertDialogStyle);
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_weight, null);
                EditText weight_text = dialogView.findViewById(R.id.weight_text);
                weight_text.setText("" + AppState.me.weight);
                myDialog.setView(dialogView);
                myDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.editprofileactivity_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Empty or non-numeric input throws NumberFormatException,
                                    // which is caught at the end, so nothing is changed. Valid
                                    // input is clamped to 0..250, for example 300 becomes 250 and
                                    // -5 becomes 0.
                                    int weight = Integer.parseInt(
                                            ((EditText) dialogView.findViewById(R.id.weight_text))
                                                    .getText()
                                                    .toString()
                                    );

                                    if (weight < 0)
                                        weight = 0;
                                    if (weight > 250)
                                        weight = 250;

                                    AppState.me.weight = weight;
                                    weightText.setText(Integer.toString(weight) + getString(R.string.editprofileactivity_lbs));

                                    ParseUser parseUser = ParseUser.getCurrentUser();

                                    if (parseUser != null) {
                                        parseUser.put("weight", AppState.me.weight);
                                        parseUser.saveInBackground();
                                        // AppState.me is rebuilt from parseUser right after the
                                        // put, without waiting for the background save to finish.
                                        AppState.me = new User(parseUser);
                                    }

                                    // A connected skate gets the new clamped weight at once. With
                                    // no skate, or a disconnected one, the value only goes to
                                    // Parse.
                                    if (AppService.get().skate != null) {
                                        if (AppService.get().skate.isConnected())
                                            AppService.get().skate.setWeight(weight);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                );
                myDialog.show();
            }
        });
        heightRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Height is kept in whole inches and split for the dialog, for example 70 gives 5
                // feet and 10 inches.
                final View dialogView = (EditProfileActivity.this).getLayoutInflater().inflate(
                        R.layout.dialog_height,
                        null
                );
                ((EditText) dialogView.findViewById(R.id.feet_text))
                        .setText("" + (AppState.me.height / 12));
                ((EditText) dialogView.findViewById(R.id.inch_text))
                        .setText("" + (AppState.me.height % 12));
                MyDialog myDialog = new MyDialog(EditProfileActivity.this, R.style.MyAlertDialogStyle);
                myDialog.setView(dialogView);
                myDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE,
                        getString(R.string.editprofileactivity_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    int feet = Integer.parseInt(
                                            ((EditText) dialogView.findViewById(R.id.feet_text)).getText().toString()
                                    );
                                    int inch = Integer.parseInt(
                                            ((EditText) dialogView.findViewById(R.id.inch_text)).getText().toString()
                                    );
                                    // Both fields must parse, or the catch below skips the update.
                                    // Inches are not limited to 0..11, so 5 ft 14 in gives 74. The
                                    // total is clamped to 48..94, so 3 ft 0 in, which is 36,
                                    // becomes 48.
                                    int height = feet * 12 + inch;

                                    if (height < 48)
                                        height = 48;

                                    if (height > 94)
                                        height = 94;

                                    // Same pattern as weight: local state, then label, then the
                                    // Parse field, with a background save and a rebuilt
                                    // AppState.me. This value is not sent to the skate.
                                    AppState.me.height = height;
                                    heightText.setText(Utils.heightToStr(height));

                                    ParseUser parseUser = ParseUser.getCurrentUser();

                                    if (parseUser != null) {
                                        parseUser.put("height", AppState.me.height);
                                        parseUser.saveInBackground();

                                        AppState.me = new User(parseUser);
                                    }
                                } catch (NumberFormatException e) {

                                }
                            }
                        }
                );
                myDialog.show();
            }
        });

        genderRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View dialogView = (EditProfileActivity.this).getLayoutInflater().inflate(
                        R.layout.dialog_gender,
                        null);

                ((RadioButton) dialogView.findViewById(R.id.radio_male))
                        .setChecked(AppState.me.gender.equals("M"));
                ((RadioButton) dialogView.findViewById(R.id.radio_female))
                        .setChecked(AppState.me.gender.equals("F"));

                AlertDialog dialog = new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(
                                R.string.editprofileactivity_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (((RadioButton) dialogView.findViewById(R.id.radio_male)).isChecked())
                                            AppState.me.gender = "M";
                                        else if (((RadioButton) dialogView.findViewById(R.id.radio_female)).isChecked())
                                            AppState.me.gender = "F";

                                        // Refreshes the label with the same code-to-text mapping
                                        // used in initViews.
                                        if (AppState.me.gender.equals("M")) {
                                            genderText.setText(getString(R.string.male));
                                        } else if (AppState.me.gender.equals("F")) {
                                            genderText.setText(getString(R.string.female));
                                        } else if (AppState.me.gender.equals("O")) {
                                            genderText.setText(getString(R.string.other));
                                        }

                                        ParseUser parseUser = ParseUser.getCurrentUser();

                                        if (parseUser != null) {
                                            parseUser.put("gender", AppState.me.gender);
                                            parseUser.saveInBackground();
                                            AppState.me = new User(parseUser);
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.editprofileactivity_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                dialog.show();
            }
        });
        birthDateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View dialogView = EditProfileActivity.this.getLayoutInflater().inflate(
                        R.layout.dialog_dob,
                        null
                );
                final DatePicker dobPicker = dialogView.findViewById(R.id.dob_picker);
                // dobCal starts at the current time. With no stored dob the picker keeps its own
                // default date.
                final Calendar dobCal = Calendar.getInstance();

                if (AppState.me.dob != null) {
                    dobCal.setTime(AppState.me.dob);
                    // No date listener is attached; the picker is read only when OK is pressed.
                    dobPicker.init(dobCal.get(Calendar.YEAR), dobCal.get(Calendar.MONTH), dobCal.get(Calendar.DAY_OF_MONTH), null);
                }

                AlertDialog dialog = new AlertDialog.Builder(EditProfileActivity.this)
                        .setView(dialogView)
                        .setPositiveButton(
                                R.string.editprofileactivity_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // set(year, month, day) leaves the time-of-day fields
                                        // alone. The saved Date therefore keeps the time from the
                                        // stored dob, or the time the dialog opened if there was
                                        // none.
                                        dobCal.set(
                                                dobPicker.getYear(),
                                                dobPicker.getMonth(),
                                                dobPicker.getDayOfMonth()
                                        );
                                        AppState.me.dob = dobCal.getTime();
                                        birthDateText.setText(Utils.dateToString(AppState.me.dob));

                                        ParseUser parseUser = ParseUser.getCurrentUser();

                                        if (parseUser != null) {
                                            parseUser.put("dob", AppState.me.dob);
                                            parseUser.saveInBackground();

                                            AppState.me = new User(parseUser);
                                        }
                                    }
                                }
                        )
                        .setNegativeButton(
                                R.string.editprofileactivity_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .create();
                dialog.show();
            }
        });

        userRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "222222222");
                }
                // Asks for both storage permissions with request code 101. The picture menu below
                // is shown at once, without waiting for the answer.
                MPermission.with(EditProfileActivity.this)
                        .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                        .setRequestCode(101)
                        .request();
                AlertDialog dialog = new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(R.string.editprofileactivity_change_picture)
                        .setItems(
                                R.array.user_icon_menu_items,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // item 0: pick from gallery, item 1: take a photo
                                        if (which == 0) {
                                            Crop.pickImage(EditProfileActivity.this);
                                        } else if (which == 1) {
                                            try {
                                                // A new target file for each capture. Its parent
                                                // folder is created before FileProvider builds the
                                                // content URI handed to the camera app.
                                                userPhoto = FileUtil.createImageFile();

                                                if (!userPhoto.getParentFile().exists())
                                                    userPhoto.getParentFile().mkdirs();

                                                // The authority must match a FileProvider declared
                                                // for this app, or getUriForFile throws.
                                                Uri imageUri = FileProvider.getUriForFile(
                                                        EditProfileActivity.this,
                                                        "com.pridanor.rocketskates.app.fileprovider",
                                                        userPhoto
                                                );
                                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                                // If no app can handle image capture, nothing is
                                                // launched and no result will arrive.
                                                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                                }
                                            } catch (IOException e) {
                                                Toast.makeText(EditProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                        )
                        .create();
                dialog.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // A picked image is cropped from its content URI, and a captured one from userPhoto. Every
        // crop result goes to handleCrop whatever its code, and handleCrop sorts success, error
        // and cancel. A cancelled pick or capture does nothing.
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(result.getData());
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Relies on userPhoto still pointing at the capture target, which onSaveInstanceState
            // and onCreate keep across recreation.
            beginCrop(Uri.fromFile(userPhoto));
        } else if (requestCode == Crop.REQUEST_CROP) {
            handleCrop(resultCode, result);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Crops into a fresh file, which then becomes userPicFile for compressImage and the upload. If
     * the file cannot be created, no crop starts and the error is shown.
     */
    private void beginCrop(Uri source) {
        try {
            userPicFile = FileUtil.createImageFile();

            Uri outputUri = Uri.fromFile(userPicFile);

            // Requests a square crop, so the file that compressImage later reads normally has
            // equal width and height.
            new Crop(source)
                    .output(outputUri)
                    .asSquare()
                    .start(this);
        } catch (IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On success the cropped file is shrunk in place and uploaded as the user's "photo". On
     * Crop.RESULT_ERROR the crop error message is shown, and any other code, such as a cancelled
     * crop, is ignored.
     */
    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            compressImage();

            // The progress dialog stays up until the save callback runs, and cancelProgress is
            // called on both of its branches.
            showProgress(getString(R.string.editprofileactivity_uploading));

            final ParseUser parseUser = ParseUser.getCurrentUser();
            ParseFile parseFile = new ParseFile(userPicFile);
            parseUser.put("photo", parseFile);
            // Assigns the file to "photo" and saves the user with a callback. On failure only the
            // progress dialog is closed.
            parseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // These flags on AppState.me record that a picture now exists and has
                        // changed.
                        AppState.me.hasPic = true;
                        AppState.me.picUpdated = true;
                        try {
                            // The icon is redrawn from the uploaded file's data as a rounded
                            // bitmap, not from the local file. A read error is only printed, and
                            // the old icon stays.
                            InputStream photoStream = parseUser.getParseFile("photo").getDataStream();
                            userIcon.setImageBitmap(Utils.getRoundedCornerBitmap(
                                    BitmapFactory.decodeStream(
                                            photoStream
                                    )
                            ));
                            photoStream.close();
                        } catch (ParseException | IOException e1) {
                            e1.printStackTrace();
                        }
                        cancelProgress();
                    } else {
                        cancelProgress();
                    }
                }
            });
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void compressImage() {
        // A file that cannot be decoded gives null, and the file is left as it was.
        Bitmap image = BitmapFactory.decodeFile(userPicFile.getAbsolutePath());

        if (image != null) {
            float imageWidth = image.getWidth();
            float imageHeight = image.getHeight();

            // Fits the image inside 400x400 and keeps its aspect ratio. For example 1200x800
            // becomes 400x266.67, and 800x1600 becomes 400x800 after this step and then 200x400
            // after the next. Images already within 400 keep their size but are still re-encoded.
            if (imageWidth > 400.0f) {
                imageHeight *= 400.0f / imageWidth;
                imageWidth = 400.0f;
            }

            if (imageHeight > 400.0f) {
                imageWidth *= 400.0f / imageHeight;
                imageHeight = 400.0f;
            }

            // Float sizes are truncated, so 266.67 becomes 266.
            int width = (int) imageWidth;
            int height = (int) imageHeight;

            try {
                Bitmap compressedImage = Bitmap.createScaledBitmap(
                        image,
                        width,
                        height,
                        false
                );
                // Overwrites the same file that handleCrop uploads, as JPEG at quality 90. An
                // IOException is swallowed, leaving whatever had been written.
                FileOutputStream out = new FileOutputStream(userPicFile);
                compressedImage.compress(
                        Bitmap.CompressFormat.JPEG,
                        90,
                        out
                );
                out.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Only stages values on parseUser; they reach Parse when the save button saves that user.
     * shareEmail is stored as 1 or 0, which matches the == 1 check used to set the switch.
     */
    CompoundButton.OnCheckedChangeListener OnCheckedlistener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.sw_location:
                            parseUser.put("shareLocation", isChecked);
                            break;
                        case R.id.sw_email:
                            if (isChecked) {
                                parseUser.put("shareEmail", 1);
                            } else {
                                parseUser.put("shareEmail", 0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            };


    /**
     * Applies the unit at once: it sets LocalUnitMi, posts 1 for km or 0 for miles on RxBus, moves
     * the selected state to the matching child and sets AppState.useMile. Leaving the screen
     * without saving keeps AppState.useMile changed but does not write the preference.
     */
    RadioGroup.OnCheckedChangeListener RgListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_km:
                    LocalUnitMi = false;
                    RxBus.get().post(1);
                    group.getChildAt(0).setSelected(false);
                    group.getChildAt(1).setSelected(true);
                    break;
                case R.id.rb_mi:
                    LocalUnitMi = true;
                    RxBus.get().post(0);
                    group.getChildAt(0).setSelected(true);
                    group.getChildAt(1).setSelected(false);
                    break;
                default:
                    break;
            }
            // Also runs for unknown ids, and then it rewrites the unchanged value.
            AppState.useMile = LocalUnitMi;
        }
    };

    /**
     * Creates a new dialog on every call. A dialog still showing from an earlier call loses its
     * reference and is no longer cancelled by cancelProgress.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * Cancels and clears the tracked dialog. A second call, or one with nothing showing, does
     * nothing.
     */
    public void cancelProgress() {
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
