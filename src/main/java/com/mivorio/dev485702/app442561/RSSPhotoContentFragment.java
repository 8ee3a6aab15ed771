/*
 * Displays one zoomable photo with a title and summary panel, and saves the image or sets it as
 * wallpaper. newInstance packs all values into arguments that onCreate reads back. onCreateView
 * fills the texts and the caption panel, and onActivityCreated starts the Volley load, switching
 * between the loading, photo and error views. The save and wallpaper menu actions go through
 * runWithStoragePermission, which runs downloadImage or setAsWallpaper at once or after the
 * permission result that carries the same action code. imageLoader and captionsVisible are static,
 * so all instances share them and the latest write wins.
 */
package com.mivorio.dev485702.app442561;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

public class RSSPhotoContentFragment extends Fragment implements View.OnClickListener, SetWallpaperTask.Callback {

    private String title = "";
    private String imageUrl = "";
    private String link = "";
    private String summary = "";
    private String formattedDate = "";
    /**
     * Written by every newInstance call. While it is still null, onCreateView returns the bare
     * layout without wiring the photo view.
     */
    private static ImageLoader imageLoader;
    private PhotoView photo = null;
    private ImageView errorView = null;
    private DownloadManager downloadManager;
    /**
     * Id from the most recent enqueue call. It is passed to PhotoWallpaperReceiver and used as the
     * query filter in downloadReceiver.
     */
    private long downloadId = 0;
    int pageIndex = -1;
    /**
     * True when the title or the summary is non-empty. The caption panel is shown only when both
     * this and captionsVisible are true.
     */
    private boolean hasCaption = false;
    private int lastIndex = -1;
    private boolean openLinkInApp = false;
    /**
     * Static, so it is shared by every photo fragment and also written by the activity's
     * readExtras. Each onCreate overwrites it from that fragment's own arguments.
     */
    public static boolean captionsVisible = true;
    private MenuItem refreshItem;
    private boolean showRefresh = false;
    private int maxWidth = 1024;
    private int maxHeight = 1024;

    /**
     * The argument keys here must match the keys read in onCreate, because the arguments are what
     * survive when the fragment is recreated.
     */
    public static RSSPhotoContentFragment newInstance(String imageUrl, String title, String link, String summary, String formattedDate, boolean openLinkInApp, boolean captionsVisible, int maxWidth, int maxHeight, ImageLoader imageLoader) {
        RSSPhotoContentFragment fragment = new RSSPhotoContentFragment();

        Bundle args = new Bundle();
        args.putString("media_link", imageUrl);
        args.putString("title", title);
        args.putString("link", link);
        args.putString("summary", summary);
        args.putString("FORMATTED_DATE", formattedDate);
        args.putBoolean("OPEN_LINK_IN_APP", openLinkInApp);
        args.putBoolean("INITIAL_CAPTION_VISIBILITY", captionsVisible);
        args.putInt("PARAM_MAX_WIDTH", maxWidth);
        args.putInt("PARAM_MAX_HEIGHT", maxHeight);
        fragment.setArguments(args);

        //The image loader is shared by all photo fragments
        RSSPhotoContentFragment.imageLoader = imageLoader;

        return fragment;
    }

    @Override
    public void onClick(View v) {


    }

    /**
     * Static and null-tolerant, so a load callback that arrives after the fragment has lost its
     * view does nothing. Otherwise it shows the error image and hides the spinner and the photo.
     */
    public static void showErrorState(RSSPhotoContentFragment fragment) {
        if(fragment != null) {
            System.gc();
            View rootView = fragment.getView();
            if(rootView != null) {
                View errorView = rootView.findViewById(R.id.photo_error);
                if(errorView != null)
                    errorView.setVisibility(View.VISIBLE);
                View loadingView = rootView.findViewById(R.id.loading_progress);
                if(loadingView != null)
                    loadingView.setVisibility(View.GONE);
                View photoView = rootView.findViewById(R.id.photo);
                if(photoView != null)
                    photoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always hides the error view. loading=true shows the spinner and hides the photo, and false
     * does the reverse.
     */
    public static void setLoadingState(RSSPhotoContentFragment fragment, boolean loading) {
        if(fragment != null) {
            View rootView = fragment.getView();
            if(rootView != null) {
                View errorView = rootView.findViewById(R.id.photo_error);
                if(errorView != null)
                    errorView.setVisibility(View.GONE);
                View loadingView = rootView.findViewById(R.id.loading_progress);
                if(loadingView != null)
                    loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
                View photoView = rootView.findViewById(R.id.photo);
                if(photoView != null)
                    photoView.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        }
    }

    private static String getSaveDirectory() {
        String saveDir = null;
        File pictureDir = null;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
            pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Amma 4 U");
        else
            pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Amma 4 U");
        if (!pictureDir.exists())
            pictureDir.mkdirs();
        saveDir = "file://" + pictureDir.getAbsolutePath();
        return saveDir;
    }

//<editor-fold desc="Permissions
    private int pendingSaveAction;

    /**
     * With permission already granted, the action runs at once. Otherwise the action code becomes
     * the request code, so onRequestPermissionsResult can map the answer back. After a rationale,
     * the request is made only if the positive button is pressed.
     */
    private void runWithStoragePermission(final int action) {
        pendingSaveAction = action;
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){
            switch (action) {
                case 1: downloadImage(false);
                    break;
                case 2: setAsWallpaper();
                    break;
            }
        } else {
            if(shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSaveAction);
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
        // The same listener serves both buttons, and its which argument tells them apart.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults array, as for an interrupted request, or a denial leaves
                // the action undone without feedback.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadImage(false);
                }
            }
            break;
            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
//</editor-fold>

    private void setAsWallpaper() {
        // An empty URL does nothing. Below Gingerbread the bitmap is fetched through the
        // ImageLoader and handed to SetWallpaperTask; newer versions download the file through
        // DownloadManager with the wallpaper flag instead.
        if (imageUrl != null && !imageUrl.equals("")) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
                ImageLoader.ImageListener callBack = createWallpaperCallback(this);
                imageLoader.get(imageUrl, callBack);
            }
            else {
                downloadImage(true);
            }
        }
    }

    private void downloadImage(boolean isWallpaper) {
        Uri imageUri = Uri.parse(imageUrl);
        if(imageUri != null) {
            // Naming rule: for a wallpaper only the extension of the last path segment is kept,
            // e.g. ".../sunset.png" gives "wallpaper.png", and a segment with no dot such as
            // "photo" gives "wallpaper.jpg". A plain save keeps the segment, or uses "image.jpg"
            // when there is none.
            String fileName = imageUri.getLastPathSegment();
            if (isWallpaper) {
                if (fileName != null && !"".equals(fileName) && fileName.lastIndexOf(".") >= 0)
                    fileName = "wallpaper" + fileName.substring(fileName.lastIndexOf("."));
                else
                    fileName = "wallpaper.jpg";
            }
            else {
                if(fileName == null || "".equals(fileName))
                    fileName = "image.jpg";
            }
            String saveDirectory = getSaveDirectory();
            if(saveDirectory != null)
                saveDirectory += File.separator + fileName;
            //For a wallpaper, delete an existing file first.
            if (saveDirectory != null && isWallpaper) {
                Uri destUri = Uri.parse(saveDirectory);
                if (destUri != null) {
                    File wallPaperFile = new File(destUri.getPath());
                    if (wallPaperFile.exists()) {
                        wallPaperFile.delete();
                        // Every wallpaper download reuses the same fixed name, so the earlier file
                        // is deleted and the media scanner is asked to rescan that path.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri);
                        getActivity().sendBroadcast(intent);
                    }
                }
            }
            downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager != null) {
                DownloadManager.Request request = new DownloadManager.Request(imageUri);
                String title;
                if (isWallpaper)
                    title = getString(R.string.set_picture_as_download_manager_title, "Amma 4 U");
                else
                    title = getString(R.string.default_download_manager_title, fileName);
                request.setTitle(title);
                if (saveDirectory != null)
                    request.setDestinationUri(Uri.parse(saveDirectory));
                else
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileName);
                // enqueue returns the id that identifies this download. registerDownload stores it
                // together with the wallpaper flag for PhotoWallpaperReceiver.
                downloadId = downloadManager.enqueue(request);
                PhotoWallpaperReceiver.registerDownload(getActivity(), downloadId, isWallpaper);
            }
        }
    }

    /**
     * On a completed download it queries by the fragment's stored downloadId. When that download
     * succeeded, it offers the local file through an ACTION_ATTACH_DATA chooser with read and
     * write grants.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && context != null) {
                String action = intent.getAction();
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(RSSPhotoContentFragment.this.downloadId);
                    Cursor c = manager.query(query);
                    if(c != null) {
                        if(c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if(DownloadManager.STATUS_SUCCESSFUL == status) {
                                String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                Uri downloadUri = Uri.parse(uriString);
                                //Offer the downloaded image to other apps
                                Intent galleryIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                                galleryIntent.setDataAndType(downloadUri, "image/*");
                                galleryIntent.putExtra("mimeType", "image/*");
                                galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                context.startActivity(Intent.createChooser(galleryIntent, "Neither do I"));

                            }
                        }
                    }
                }

            }
        }
    };

    /**
     * Static, with the fragment passed in explicitly. Volley's get calls onResponse at once with a
     * null bitmap when the image is not cached, so responses without a bitmap are ignored. Errors
     * are ignored too.
     */
    private static ImageLoader.ImageListener createWallpaperCallback(final RSSPhotoContentFragment fragment) {
        return new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                if (response == null || response.getBitmap() == null || fragment == null)
                    return;
                new SetWallpaperTask(fragment.getActivity(), fragment).execute(response.getBitmap());
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        };
    }


    @Override
    public void onWallpaperSet(boolean success) {
        Toast.makeText(getActivity(), success ? R.string.wallpaper_set_successfully : R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
    }

    /**
     * Writing the static flag also changes the starting state of fragments created later. The
     * panel is shown only when visible and hasCaption are both true, e.g. visible=true with an
     * empty title and summary keeps it hidden.
     */
    public void setCaptionsVisible(boolean visible, boolean animate) {
        captionsVisible = visible;
        View rootView = getView();
        if(rootView != null) {
            SlidingPanel textHolder = (SlidingPanel) rootView.findViewById(R.id.textHolder);
            if (textHolder != null) {
                visible = visible ? hasCaption : visible;
                textHolder.setPanelVisible(visible, animate);
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reapplies the caption state now that the view exists, because the static flag may have
        // changed after onCreateView ran.
        setCaptionsVisible(captionsVisible, false);
        if(photo != null && imageUrl != null && !imageUrl.equals("")) {
            photo.setImageDrawable(null);
            photo.setBackgroundDrawable(null);
            setLoadingState(this, true);
            final int errorResId = 0;
            final PhotoView target = photo;
            // maxWidth and maxHeight, the screen size from the adapter, let Volley decode the
            // image down to roughly screen dimensions.
            imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showErrorState(RSSPhotoContentFragment.this);
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                    Bitmap image = response.getBitmap();

                    if (image != null) {
                        // A bitmap of 2048 px or more on either side is scaled with
                        // BitmapUtils.scaleDown and the original is recycled, e.g. 3000×1500
                        // qualifies because its width is at least 2048.
                        if (image != null && (image.getHeight() >= 2048 || image.getWidth() >= 2048)) {
                            Bitmap resized = BitmapUtils.scaleDown(image);
                            image.recycle();
                            image = resized;
                        }
                        target.setImageBitmap(image);
                        setLoadingState(RSSPhotoContentFragment.this, false);
                    } else if (errorResId != 0) {
                        target.setImageResource(errorResId);
                    } else {
                        // A null bitmap with immediate=true is Volley's first call for an uncached
                        // image, so the spinner stays. A null bitmap on a later call means the
                        // load failed.
                        if(!immediate) {
                            showErrorState(RSSPhotoContentFragment.this);
                        }
                    }
                }

            }, maxWidth, maxHeight);
        }
        else
            showErrorState(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing string arguments become "", so later equals checks and setText calls never see
        // null.
        Bundle args = getArguments();
        if(args != null) {
            imageUrl = args.getString("media_link");
            if(imageUrl == null)
                imageUrl = "";
            title = args.getString("title");
            if(title == null)
                title = "";
            link = args.getString("link");
            if(link == null)
                link = "";
            openLinkInApp = args.getBoolean("OPEN_LINK_IN_APP", false);
            captionsVisible = args.getBoolean("INITIAL_CAPTION_VISIBILITY", captionsVisible);
            summary = args.getString("summary");
            if(summary == null)
                summary = "";
            formattedDate = args.getString("FORMATTED_DATE");
            if(formattedDate == null)
                formattedDate = "";
            // Example: title "" and summary "Sunset" gives true, while both empty gives false.
            hasCaption = !title.equals("") || !summary.equals("");
            maxWidth = args.getInt("PARAM_MAX_WIDTH", 1024);
            maxHeight = args.getInt("PARAM_MAX_HEIGHT", 1024);
            // Only with this call does the framework route onCreateOptionsMenu and
            // onOptionsItemSelected to the fragment.
            setHasOptionsMenu(true);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        refreshItem = menu.findItem(R.id.refresh);
        if(showRefresh && refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.photo_feed_details_fragment, container, false);
        if(rootView != null && imageLoader != null) {
            photo = (PhotoView)rootView.findViewById(R.id.photo);
            errorView = (ImageView)rootView.findViewById(R.id.photo_error);

            // Only at scale 1 may the parent ViewPager take over drags at the image edge. Once
            // zoomed, drags pan the photo instead of changing the page.
            photo.setOnMatrixChangeListener(new com.github.chrisbanes.photoview.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged() {
                    if(photo != null) {
                        photo.setAllowParentInterceptOnEdge(photo.getScale() == 1);
                    }
                }
            });

            setLoadingState(this, true);
            TextView titleView = (TextView)rootView.findViewById(R.id.title);
            if(titleView != null)
                titleView.setText(title);
            TextView captionView = (TextView)rootView.findViewById(R.id.caption);
            if(captionView != null)
                captionView.setText(summary);
            SlidingPanel textHolder = (SlidingPanel)rootView.findViewById(R.id.textHolder);
            if(textHolder != null) {
                // Same rule as setCaptionsVisible, applied without animation while the view is
                // first built.
                boolean textVisible = captionsVisible ? hasCaption : captionsVisible;
                textHolder.setPanelVisible(textVisible, false);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the drawable references held by the view and nulls photo, so the matrix listener's
        // null check skips any late callback.
        if(photo != null) {
            photo.setImageDrawable(null);
            photo.setBackgroundDrawable(null);
            photo = null;
        }
        System.gc();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.set_as_wallpaper:
                // Codes 2 and 1 match the cases in runWithStoragePermission and
                // onRequestPermissionsResult.
                runWithStoragePermission(2);
                return true;
            case R.id.captions:
                return true;
            case R.id.save_to_gallery:
                runWithStoragePermission(1);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
