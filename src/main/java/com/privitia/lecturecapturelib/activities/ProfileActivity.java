/*
 * Shows one user's profile, with their name, a circular picture and a posts tab, plus a karma tab
 * when the profile belongs to the signed-in user, and lets that user replace or remove their
 * picture. onCreate compares the intent's user id with the profile stored in the local DB: a match
 * is shown straight from the DB, anything else is fetched from the server through getProfile.
 * Replacing a picture follows a fixed chain: changePic checks permissions, startCamera captures
 * into picUri, onActivityResult calls performCrop, the crop result is decoded and uploaded, and
 * volleyResponseHandler writes the new URL to the DB. progressDialog is a shared field, reassigned
 * by whichever request last showed it and dismissed by that request's callbacks.
 */
package com.privitia.lecturecapturelib.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.ProfileKarmaFragment;
import com.privitia.lecturecapturelib.fragments.ProfilePostsFragment;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;
import com.privitia.lecturecapturelib.utils.StorageUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;
import com.yalantis.ucrop.UCrop;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    private final static String TAG = "ProfileAct";
    /**
     * Request code for the camera capture; onActivityResult tells it apart from
     * UCrop.REQUEST_CROP.
     */
    private final static int SELECT_PICTURE = 1;
    public final static String USERID_KEY = "userId";
    FirebaseAnalytics mFirebaseAnalytics;
    private Bitmap picToUpload;
    private int userType;
    private Toolbar mToolbar;
    private ProgressDialog progressDialog;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    private int userId;
    /**
     * Set only in onCreate and only before setupViewPager runs, which reads it to decide whether
     * the karma tab exists.
     */
    private boolean sameUser = false;
    private Uri picUri;
    private Uri croppedUri;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TabLayout tabLayout;
    private CircleImageView coverpic;
    private CoordinatorLayout coordinatorLayout;
    MenuItem mnuChangePhoto;
    MenuItem mnuRemovePhoto;


    /**
     * Handles the multipart upload started in upload(); it dismisses the dialog created there.
     */
    private VolleyResponseHandler volleyResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String strResp) {
            // Clears the whole app cache so the old picture is not served from cache on the next
            // load.
            AppController.getInstance().getCache().evictAll();
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            viewPager.getAdapter().notifyDataSetChanged();
            // When the response has no "profilePicUrl" or is not JSON, the exception is only
            // logged and the DB keeps the previous URL.
            try {
                JSONObject jsonObject = new JSONObject(strResp);
                //Update profilePic URL in DB.
                DBAdapter dbAdapter = new DBAdapter();
                dbAdapter.createDb();
                dbAdapter.updateProfilePic(jsonObject.getString("profilePicUrl"));
                dbAdapter.closeDb();
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
            }
        }

        @Override
        public void onError(VolleyError error) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            if (error != null && error.getMessage() != null)
                Log.e(TAG, error.getMessage());
            else
                Log.e(TAG, error.toString());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            picUri = savedInstanceState.getParcelable("picUri");
        }

        // Installs a VM policy built with no detections enabled, replacing any earlier VM policy
        // for the whole process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is missing; with no intent at all the field stays 0.
            userId = intent.getIntExtra(USERID_KEY, -1);
        }
        setContentView(R.layout.activity_profile);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        viewPager = findViewById(R.id.viewpager);
        mToolbar = findViewById(R.id.toolbar);
        coverpic = findViewById(R.id.coverpic);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.customfont);
        collapsingToolbarLayout.setCollapsedTitleTypeface(typeface);
        collapsingToolbarLayout.setExpandedTitleTypeface(typeface);
        DBAdapter db = new DBAdapter();
        db.createDb();
        UserProfile up = db.getUserProfile();
        db.closeDb();
        // With no stored profile, neither branch runs: nothing is loaded, sameUser stays false and
        // only the posts tab is added.
        if (up != null) {
            if (up.getUserId() != userId) {
                // Asynchronous, so setupViewPager below runs before the fetched profile arrives;
                // another user's profile never gets the karma tab.
                getProfile(userId);
            } else {
                sameUser = true;
                setData(up);
            }
        }
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorHeight(2);
        coverpic = findViewById(R.id.coverpic);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
    }

    /**
     * Tab order is fixed: posts first, then karma only for the signed-in user's own profile.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        ProfilePostsFragment postsFragment = ProfilePostsFragment.newInstance(userId);
        adapter.addFragment(postsFragment, getString(R.string.posts));
        if (sameUser) {
            ProfileKarmaFragment karmaFragment = ProfileKarmaFragment.newInstance();
            adapter.addFragment(karmaFragment, getString(R.string.karma));
        }
        viewPager.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Forces the pager to refresh its pages each time the activity returns to the foreground,
        // for example after the camera or crop screens close.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // progressDialog is only created once a request starts, so it can still be null here.
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        super.onDestroy();
    }

    private void setData(UserProfile profile) {
        userType = profile.getUserType();
        collapsingToolbarLayout.setTitle(profile.getFullname());
        // The picture URL is the stored server address joined with the profile's relative path.
        // The default drawable is shown both while loading and on failure.
        AppController.getInstance().getImageLoader().get(
                SharedPrefsUtils.getIP(AppController.getInstance()) + profile.getPic(),
                ImageLoader.getImageListener(
                        coverpic, R.drawable.defaultstudent,
                        R.drawable.defaultstudent));

        Bundle params = new Bundle();
        params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
        params.putString("SelfProfile", String.valueOf(sameUser));
        // Joins id, full name and type with dashes; user 42 named "Sam Lee" of type 3 gives
        // "42-Sam Lee-3".
        params.putString("Profile", String.valueOf(profile.getUserId()) + "-" + profile.getFullname() + "-" + String.valueOf(profile.getUserType()));
        mFirebaseAnalytics.logEvent("ProfileViewed", params);
    }

    private void getProfile(int userId) {

        // Replaces any earlier dialog in the shared field; both callbacks below dismiss this
        // instance.
        progressDialog = ProgressUtils.createProgressDialog(getString(R.string.refreshing), this);
        progressDialog.show();
        NetworkUtils.getInstance().getProfile(userId, new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Gson needs the TypeToken's reflected Type to map the JSON response onto
                // UserProfile.
                Type type = new TypeToken<UserProfile>() {
                }.getType();
                UserProfile userProfile = new Gson().fromJson(response, type);
                setData(userProfile);
            }

            @Override
            public void onError(VolleyError error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // The error goes in a snackbar on the coordinator layout, and no profile data is
                // set.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), coordinatorLayout, false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_menu, menu);
        mnuChangePhoto = menu.findItem(R.id.action_change_pic);
        mnuRemovePhoto = menu.findItem(R.id.action_remove_pic);
        // Rereads the stored profile rather than using sameUser; if none is stored, both photo
        // items stay visible.
        DBAdapter db = new DBAdapter();
        db.createDb();
        UserProfile up = db.getUserProfile();
        db.closeDb();
        if (up != null) {
            if (up.getUserId() != userId) {
                mnuChangePhoto.setVisible(false);
                mnuRemovePhoto.setVisible(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every branch still reaches super, so the base class also sees each selected item.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_change_pic) {
            changePic();
        } else if (id == R.id.action_remove_pic) {
            removePic();
        }

        return super.onOptionsItemSelected(item);
    }

    private void removePic() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.please_confirm))
                .setMessage("Do you really want to remove your profile picture?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The delete runs only after the positive button; the negative button has
                        // a null listener and just closes the dialog.
                        NetworkUtils.getInstance().deleteProfilePic(new JSONObjectResponseHandler() {
                            @Override
                            public void onResponseHeader(Map<String, String> headers) {

                            }

                            @Override
                            public void onResponse(JSONObject response) {
                                // The view is reset locally and not reloaded from the server.
                                coverpic.setImageResource(R.drawable.defaultstudent);
                                SnackbarUtils.showSnackbar("Profile picture removed successfully", coordinatorLayout, true);
                                try {
                                    //Update profilePic URL in DB.
                                    DBAdapter dbAdapter = new DBAdapter();
                                    dbAdapter.createDb();
                                    // Points the stored picture at the server's default image
                                    // path, so later screens reading the DB show the default
                                    // picture.
                                    dbAdapter.updateProfilePic("/download1/images/users/default.png");
                                    dbAdapter.closeDb();
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage());
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                SnackbarUtils.showSnackbar("An error occurred", coordinatorLayout, false);
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.no, null).show();
    }

    private void changePic() {
        // Below API 23 (M), permissions are granted at install time, so the camera starts without
        // a runtime check.
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startCamera();
        } else {
            // Request code 100 must match the check in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // Indexes follow the order of the request array: 0 is CAMERA, 1 is
            // WRITE_EXTERNAL_STORAGE. Both must be granted.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera and storage permissions are mandatory", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If no app can handle image capture, or no temp file could be made, the method
            // returns without any message.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                File file = StorageUtils.createTempImageFile(this);
                if (file != null) {
                    // The authority must match the FileProvider declared for the package; the
                    // camera app gets a content URI rather than a raw file path.
                    picUri = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", file);
                    // With EXTRA_OUTPUT set, the camera writes the full image to picUri, so the
                    // returned Intent data is never read.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                    startActivityForResult(cameraIntent, SELECT_PICTURE);
                }
            }
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, getString(R.string.image_capture_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a capture, the photo is read from picUri rather than from data. A cancelled
        // capture or crop matches no branch and is ignored.
        if (requestCode == SELECT_PICTURE && resultCode == RESULT_OK) {
            performCrop();
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            // UCrop returns the cropped file's URI, which is croppedUri from performCrop.
            Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                // A null bitmap, when the file cannot be opened, makes upload() return at once.
                picToUpload = decodeUriAsBitmap(resultUri);
                coverpic.setImageBitmap(picToUpload);
                upload();
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            Toast.makeText(this, "An error occurred", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the URI cannot be opened; a stream that does not hold an image also
     * decodes to null.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;
    }

    private void performCrop() {
        // Each crop writes to a fresh temp file; if none can be made, no crop starts and the
        // captured photo is dropped.
        File croppedFile = StorageUtils.createTempImageFile(this);
        if (croppedFile != null) {
            croppedUri = Uri.fromFile(croppedFile);
            // The crop is fixed to a square of at most 512×512 pixels. The result returns to
            // onActivityResult under UCrop.REQUEST_CROP.
            UCrop.of(picUri, croppedUri)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(512, 512)
                    .start(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the capture target under the "picUri" key across activity recreation.
        savedInstanceState.putParcelable("picUri", picUri);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Re-encodes the cropped bitmap, writes it to a new temp file and sends it to the server as a
     * multipart upload.
     */
    public void upload() {
        if (picToUpload == null) return;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Re-encodes as JPEG at quality 75, whatever format the cropped file had.
        picToUpload.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] b = bos.toByteArray();
        File outputFile = StorageUtils.createTempImageFile(this);
        if (outputFile != null) {
            try {
                // If writing fails, the error is only printed and the upload still goes ahead with
                // that temp file.
                FileOutputStream fos = new FileOutputStream(outputFile);
                fos.write(b);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The dialog stays on screen until volleyResponseHandler gets a success or an error.
            progressDialog = ProgressUtils.createProgressDialog("Fetching Data", this);
            progressDialog.show();
            String url = SharedPrefsUtils.getIP(AppController.getInstance())
                    + AppController.getInstance().getString(R.string.upload_profilepic);

            Map<String, String> header = new HashMap<>();
            // The stored user token is sent as a Bearer token with the upload.
            header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
            header.put("appVersion", String.valueOf(95));

            // The MIME type is looked up from the temp file's name extension and sent along with
            // the file.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(StringUtils.FileExt(outputFile.getName()));

            // The file goes under the form field "profilePic"; no extra form parameters are
            // passed.
            Volley.getMultipartResponseFromServer(url, header, null, outputFile, outputFile.getName(), mimeType,
                    "profilePic", volleyResponseHandler);
        }
    }
}
